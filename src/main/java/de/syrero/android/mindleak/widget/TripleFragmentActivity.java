/*
 * Hosts three fragments in the triple_fragment_activity layout, each built by reflection from a
 * class named in the launching intent as a Class extra or a class name, with
 * getAlternativeFragment as the last fallback. On a fresh start onCreate creates each fragment and
 * adds it under its own tag; after recreation it finds the restored ones by tag instead. Fragments
 * that implement DialogCreator are remembered per slot and refreshed whenever the back stack
 * changes. onCreateDialog asks the slots in order.
 */
package de.syrero.android.mindleak.widget;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.syrero.android.core.widget.DialogCreator;
import de.syrero.android.mindleak.R;

public class TripleFragmentActivity extends AppCompatActivity {

  public static final String KEY_CLASS1 = "class1";

  public static final String KEY_CLASS_NAME1 = "className1";

  public static final String KEY_CLASS2 = "class2";

  public static final String KEY_CLASS_NAME2 = "className2";

  public static final String KEY_CLASS3 = "class3";

  public static final String KEY_CLASS_NAME3 = "className3";

  protected Fragment main1;

  protected Fragment main2;

  protected Fragment main3;

  Class originalClass1;

  Class originalClass2;

  Class originalClass3;

  DialogCreator dialogCreator1;

  DialogCreator dialogCreator2;

  DialogCreator dialogCreator3;

  /**
   * Fallback class for any slot whose intent names no usable class; the null returned here leaves
   * that slot empty, and a subclass can override it.
   */
  public Class getAlternativeFragment() {
    return null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.triple_fragment_activity);

    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    final Intent intent = getIntent();
    final FragmentManager fragmentManager = getSupportFragmentManager();

    FragmentTransaction fragmentTransaction;

    // The restored fragment is looked up by tag first so a recreation does not add a second copy
    // to the same container.
    main1 = fragmentManager.findFragmentByTag("Main1");
    if (main1 == null) {
      originalClass1 = null;
      // The Class extra wins; the class name is used only when that extra is absent or null.
      if (intent.hasExtra(KEY_CLASS1)) {
        originalClass1 = (Class)intent.getSerializableExtra(KEY_CLASS1);
      }
      if (originalClass1 == null && intent.hasExtra(KEY_CLASS_NAME1)) {
        try {
          // An unknown name or a missing string is swallowed here, so the lookup falls through to
          // getAlternativeFragment.
          originalClass1 = Class.forName(intent.getStringExtra(KEY_CLASS_NAME1));
        } catch (Exception e) {
        }
      }
      if (originalClass1 == null) {
        originalClass1 = getAlternativeFragment();
      }
      if (originalClass1 != null) {
        try {
          // A failed construction, such as no public no-argument constructor or a class that is
          // not a Fragment, becomes an IllegalStateException labelled with the slot.
          main1 = (Fragment)originalClass1.newInstance();
        } catch (Exception e) {
          throw new IllegalStateException("class1", e);
        }
        if (main1 instanceof DialogCreator)
          dialogCreator1 = (DialogCreator)main1;
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragmentActivity1, main1, "Main1");
        fragmentTransaction.commit();
      }
    } else {
      // The DialogCreator fields are null in each new activity instance, so a restored fragment
      // must be linked again.
      if (main1 instanceof DialogCreator)
        dialogCreator1 = (DialogCreator)main1;
    }

    // The second slot follows the same steps with its own extras, tag and container.
    main2 = fragmentManager.findFragmentByTag("Main2");
    if (main2 == null) {
      originalClass2 = null;
      if (intent.hasExtra(KEY_CLASS2)) {
        originalClass2 = (Class)intent.getSerializableExtra(KEY_CLASS2);
      }
      if (originalClass2 == null && intent.hasExtra(KEY_CLASS_NAME2)) {
        try {
          originalClass2 = Class.forName(intent.getStringExtra(KEY_CLASS_NAME2));
        } catch (Exception e) {
        }
      }
      if (originalClass2 == null) {
        originalClass2 = getAlternativeFragment();
      }
      if (originalClass2 != null) {
        try {
          main2 = (Fragment)originalClass2.newInstance();
        } catch (Exception e) {
          throw new IllegalStateException("class2", e);
        }
        if (main2 instanceof DialogCreator)
          dialogCreator2 = (DialogCreator)main2;
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragmentActivity2, main2, "Main2");
        fragmentTransaction.commit();
      }
    } else {
      if (main2 instanceof DialogCreator)
        dialogCreator2 = (DialogCreator)main2;
    }

    // The third slot follows the same steps, using KEY_CLASS3, KEY_CLASS_NAME3, the tag "Main3"
    // and the third container.
    main3 = fragmentManager.findFragmentByTag("Main3");
    if (main3 == null) {
      originalClass3 = null;
      if (intent.hasExtra(KEY_CLASS3)) {
        originalClass3 = (Class)intent.getSerializableExtra(KEY_CLASS3);
      }
      if (originalClass3 == null && intent.hasExtra(KEY_CLASS_NAME3)) {
        try {
          originalClass3 = Class.forName(intent.getStringExtra(KEY_CLASS_NAME3));
        } catch (Exception e) {
        }
      }
      if (originalClass3 == null) {
        originalClass3 = getAlternativeFragment();
      }
      if (originalClass3 != null) {
        try {
          main3 = (Fragment)originalClass3.newInstance();
        } catch (Exception e) {
          throw new IllegalStateException("class3", e);
        }
        if (main3 instanceof DialogCreator)
          dialogCreator3 = (DialogCreator)main3;
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragmentActivity3, main3, "Main3");
        fragmentTransaction.commit();
      }
    } else {
      if (main3 instanceof DialogCreator)
        dialogCreator3 = (DialogCreator)main3;
    }

    // After a back stack change each container may show another fragment; only a DialogCreator
    // replaces the stored reference, otherwise the previous one stays.
    fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
      @Override
      public void onBackStackChanged() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentActivity1);
        if (fragment instanceof DialogCreator)
          dialogCreator1 = (DialogCreator)fragment;
        fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentActivity2);
        if (fragment instanceof DialogCreator)
          dialogCreator2 = (DialogCreator)fragment;
        fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentActivity3);
        if (fragment instanceof DialogCreator)
          dialogCreator3 = (DialogCreator)fragment;
      }
    });
  }

  @Override
  public Dialog onCreateDialog(int id) {
    // The first creator that returns a dialog wins: for id 7, slot 2 is asked only when slot 1
    // returns null, slot 3 only when both do, and null comes back if none builds one.
    Dialog dialog = null;
    if (dialogCreator1 != null)
      dialog = dialogCreator1.createDialog(id);
    if (dialog == null && dialogCreator2 != null)
      dialog = dialogCreator2.createDialog(id);
    if (dialog == null && dialogCreator3 != null)
      dialog = dialogCreator3.createDialog(id);

    return dialog;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home: {
      final FragmentManager fragmentManager = getSupportFragmentManager();
      // Up navigation pops one back stack entry when there is any and otherwise closes the
      // activity; returning true marks the item as handled.
      if (fragmentManager.getBackStackEntryCount() > 0)
        fragmentManager.popBackStack();
      else
        finish();
      return true;
    }
    default: {
      return super.onOptionsItemSelected(item);
    }
    }
  }
}

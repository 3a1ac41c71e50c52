/*
 * Hosts two fragments in the double_fragment_activity layout, each built by reflection from a
 * class named in the launching intent, given either as a Class extra or as a class name, with
 * getAlternativeFragment as the last fallback. On a fresh start onCreate creates each fragment and
 * adds it under a fixed tag; after recreation it finds the restored ones by tag instead. Fragments
 * that implement DialogCreator are remembered per slot, refreshed when the back stack changes, and
 * asked in slot order in onCreateDialog. restartFragment clears the back stack and puts fresh
 * instances of the remembered classes in both slots.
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

public class DoubleFragmentActivity extends AppCompatActivity {

  public static final String KEY_CLASS1 = "class1";

  public static final String KEY_CLASS_NAME1 = "className1";

  public static final String KEY_CLASS2 = "class2";

  public static final String KEY_CLASS_NAME2 = "className2";

  protected Fragment main1;

  protected Fragment main2;

  Class originalClass1;

  Class originalClass2;

  DialogCreator dialogCreator1;

  DialogCreator dialogCreator2;

  /**
   * Fallback class for any slot whose intent names no usable class; the null returned here leaves
   * that slot empty, and since the method is public and non-final a subclass can override it.
   */
  public Class getAlternativeFragment() {
    return null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.double_fragment_activity);

    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    final Intent intent = getIntent();
    final FragmentManager fragmentManager = getSupportFragmentManager();

    FragmentTransaction fragmentTransaction;

    // After recreation the FragmentManager has already restored the fragment under this tag, so
    // looking it up first keeps a second copy from being added to the same container.
    main1 = fragmentManager.findFragmentByTag("Main1");
    if (main1 == null) {
      originalClass1 = null;
      // The Class extra wins; the class name is consulted only when that extra is absent or null.
      if (intent.hasExtra(KEY_CLASS1)) {
        originalClass1 = (Class)intent.getSerializableExtra(KEY_CLASS1);
      }
      if (originalClass1 == null && intent.hasExtra(KEY_CLASS_NAME1)) {
        // Any failure here, an unknown name or a missing string, is swallowed so the lookup falls
        // through to getAlternativeFragment.
        try {
          originalClass1 = Class.forName(intent.getStringExtra(KEY_CLASS_NAME1));
        } catch (Exception e) {
        }
      }
      if (originalClass1 == null) {
        originalClass1 = getAlternativeFragment();
      }
      if (originalClass1 != null) {
        try {
          // The class needs a public no-argument constructor; a failed construction or a class
          // that is not a Fragment surfaces as an IllegalStateException labelled with the slot.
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
      // The DialogCreator fields start null in every new activity instance, so a restored fragment
      // must be linked again here.
      if (main1 instanceof DialogCreator)
        dialogCreator1 = (DialogCreator)main1;
    }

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

    // When the back stack changes a container may show a different fragment; only a DialogCreator
    // replaces the stored reference, otherwise the previous one is kept.
    fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
      @Override
      public void onBackStackChanged() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentActivity1);
        if (fragment instanceof DialogCreator)
          dialogCreator1 = (DialogCreator)fragment;
        fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentActivity2);
        if (fragment instanceof DialogCreator)
          dialogCreator2 = (DialogCreator)fragment;
      }
    });
  }

  @Override
  public Dialog onCreateDialog(int id) {
    // The first creator that returns a dialog wins: if slot 1 returns null for id 5, slot 2 is
    // asked, and null is returned when neither builds one.
    Dialog dialog = null;
    if (dialogCreator1 != null)
      dialog = dialogCreator1.createDialog(id);
    if (dialog == null && dialogCreator2 != null)
      dialog = dialogCreator2.createDialog(id);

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

  /**
   * Only slots whose class was resolved in this instance's onCreate are rebuilt; a slot restored
   * by tag keeps a null class and is skipped.
   */
  public void restartFragment() {
    FragmentManager fragmentManager;
    int i;
    FragmentTransaction fragmentTransaction;
    if (originalClass1 != null) {
      fragmentManager = getSupportFragmentManager();
      // The count is read once and that many pops are queued, so a stack of three entries gets
      // three popBackStack calls.
      final int count = fragmentManager.getBackStackEntryCount();
      for (i = 0; i < count; i++) {
        fragmentManager.popBackStack();
      }

      if (main1 != null) {
        fragmentTransaction = fragmentManager.beginTransaction();
        // The current fragment is removed before its replacement is added, so the container ends
        // up holding only the new instance.
        fragmentTransaction.remove(main1);
        fragmentTransaction.commit();
      }
      try {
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

    if (originalClass2 != null) {
      fragmentManager = getSupportFragmentManager();
      final int count = fragmentManager.getBackStackEntryCount();
      for (i = 0; i < count; i++) {
        fragmentManager.popBackStack();
      }

      if (main2 != null) {
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(main2);
        fragmentTransaction.commit();
      }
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
  }
}

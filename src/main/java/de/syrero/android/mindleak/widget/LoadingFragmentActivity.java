/*
 * Shows a LoadingFragment while a main fragment loads through the Loadable interface, then swaps
 * the main fragment into the single container. The main class comes from the intent as a Class
 * extra or class name, or from getAlternativeFragment, and the activity finishes when none is
 * found. onCreate builds the main fragment, puts the loading fragment under the tag "Main", and
 * starts loading with this activity as callback; loadingDone commits the swap only while resumed,
 * and onResume retries it. Activity results go first to a registered listener, and dialog requests
 * go to the fragment that implements DialogCreator.
 */
package de.syrero.android.mindleak.widget;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.applist.LoadingFragment;
import app.premise.ResultCallbackHost;
import de.syrero.android.core.widget.DialogCreator;
import de.syrero.android.mindleak.R;

public class LoadingFragmentActivity extends AppCompatActivity implements ResultCallbackHost, WidgetLoadCallback {

  public static final String KEY_CLASS = "class";

  public static final String KEY_CLASS_NAME = "className";

  protected Fragment main;

  protected Fragment loading;

  Class originalClass;

  DialogCreator dialogCreator;

  ActivityResultListener alternativeActivityResult;

  Loadable loadable;

  boolean resumed = false;

  boolean loaded = false;

  /**
   * Fallback class used when the intent names none; the null returned here makes onCreate finish
   * the activity.
   */
  public Class getAlternativeFragment() {
    return null;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.fragment_activity);

    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    final Intent intent = getIntent();
    final FragmentManager fragmentManager = getSupportFragmentManager();

    main = fragmentManager.findFragmentByTag("Main");
    FragmentTransaction fragmentTransaction;
    boolean replacing = false;
    // After recreation the tagged fragment is either the loading fragment, which is reused, or a
    // finished main fragment, which is dropped so a new instance loads again while the loading
    // fragment replaces it.
    if (main != null && main instanceof LoadingFragment) {
      loading = main;
      main = null;
    }
    else if (main != null) {
      main = null;
      replacing = true;
    }
    if (main == null) {
      originalClass = null;
      if (intent.hasExtra(KEY_CLASS)) {
        originalClass = (Class)intent.getSerializableExtra(KEY_CLASS);
      }
      if (originalClass == null && intent.hasExtra(KEY_CLASS_NAME)) {
        try {
          originalClass = Class.forName(intent.getStringExtra(KEY_CLASS_NAME));
        } catch (Exception e) {
        }
      }
      if (originalClass == null) {
        originalClass = getAlternativeFragment();
      }
      if (originalClass != null) {
        try {
          main = (Fragment)originalClass.newInstance();
        } catch (Exception e) {
          throw new IllegalStateException("class", e);
        }
        // init receives the saved state before start is called, and the same state was written by
        // saveState in onSaveInstanceState.
        if (main instanceof Loadable)
          ((Loadable)main).init(savedInstanceState);
        if (main instanceof DialogCreator)
          dialogCreator = (DialogCreator)main;
      }
      else {
        // Returning right away leaves loadable null, which onSaveInstanceState checks.
        finish();
        return;
      }
    }

    if (loading == null) {
      loading = new LoadingFragment();

      fragmentTransaction = fragmentManager.beginTransaction();
      // When an old main fragment still fills the container, replace removes it; adding would
      // leave both in the container.
      if (replacing == false)
        fragmentTransaction.add(R.id.fragmentActivity, loading, "Main");
      else
        fragmentTransaction.replace(R.id.fragmentActivity, loading, "Main");
      fragmentTransaction.commit();
    }

    // The main class must implement Loadable, otherwise this cast throws ClassCastException.
    loadable = (Loadable)main;
    loadable.start(this, getIntent(), this);

    fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
      @Override
      public void onBackStackChanged() {
        // The container holds one fragment, so whatever is shown after a back stack change becomes
        // the dialog source if it implements DialogCreator.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentActivity);
        if (fragment instanceof DialogCreator)
          dialogCreator = (DialogCreator)fragment;
      }
    });
  }

  @Override
  public Dialog onCreateDialog(int id) {
    if (dialogCreator != null)
      return dialogCreator.createDialog(id);

    return null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home: {
      final FragmentManager fragmentManager = getSupportFragmentManager();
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

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The listener gets the result first; when there is none or it returns false, the default
    // handling runs.
    if (alternativeActivityResult == null || !alternativeActivityResult.onActivityResult(requestCode, resultCode, data))
      super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void setActivityResultListener(ActivityResultListener activityResult) {
    // Only one listener is kept; a later call replaces the earlier one.
    alternativeActivityResult = activityResult;
  }

  @Override
  public void loadingDone() {
    final FragmentManager fragmentManager = getSupportFragmentManager();
    // Runs only while resumed, since committing a transaction after onSaveInstanceState throws
    // IllegalStateException; onResume then swaps in a load that finished meanwhile. The identity
    // check keeps an already shown main fragment from being replaced again.
    loaded = true;
    if (resumed && fragmentManager.findFragmentByTag("Main") != main) {
      final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      // Replace removes the loading fragment and hands the "Main" tag to the loaded fragment, so a
      // recreation then finds the loaded fragment.
      fragmentTransaction.replace(R.id.fragmentActivity, main, "Main");
      fragmentTransaction.commit();
    }
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);

    if (loadable != null)
      loadable.saveState(outState);
  }

  @Override
  public void onResume() {
    super.onResume();

    // The flag is set before loadingDone runs because loadingDone checks it; loaded stays true, so
    // later resumes reach only the identity check.
    resumed = true;
    if (loaded)
      loadingDone();
  }

  @Override
  public void onPause() {
    super.onPause();

    // While paused, loadingDone just records the finished load and leaves the swap to the next
    // onResume.
    resumed = false;
  }
}

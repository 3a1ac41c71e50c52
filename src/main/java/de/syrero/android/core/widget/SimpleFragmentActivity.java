package de.syrero.android.core.widget;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.premise.ResultCallbackHost;
import de.syrero.android.mindleak.R;

/**
 * Hosts one fragment in the container fragmentActivity, tagged "Main". Its class comes from the
 * intent extras "class" or "className"; without either the activity closes.
 */
public class SimpleFragmentActivity extends AppCompatActivity implements ResultCallbackHost {

  public static final String KEY_CLASS = "class";

  public static final String KEY_CLASS_NAME = "className";

  protected Fragment main;

  Class originalClass;

  DialogCreator dialogCreator;

  ActivityResultListener alternativeActivityResult;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.fragment_activity);

    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    final Intent intent = getIntent();
    final FragmentManager fragmentManager = getSupportFragmentManager();

    // After recreation, the fragment manager restores the tagged fragment, so it is reused instead
    // of adding a second copy.
    main = fragmentManager.findFragmentByTag("Main");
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
        finish();
        return;
      }
      try {
        main = (Fragment)originalClass.newInstance();
      } catch (Exception e) {
        throw new IllegalStateException("class", e);
      }
      final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.add(R.id.fragmentActivity, main, "Main");
      fragmentTransaction.commit();
    }
    if (main instanceof DialogCreator)
      dialogCreator = (DialogCreator)main;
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
    // The registered listener gets the result first. super, which passes it on to the fragments,
    // is called only when no listener is set or the listener returns false.
    if (alternativeActivityResult == null || !alternativeActivityResult.onActivityResult(requestCode, resultCode, data))
      super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void setActivityResultListener(ActivityResultListener activityResult) {
    alternativeActivityResult = activityResult;
  }
}

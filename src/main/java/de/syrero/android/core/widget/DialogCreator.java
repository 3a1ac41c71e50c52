package de.syrero.android.core.widget;

import android.app.Dialog;

/**
 * A fragment that builds the managed dialogs of its host activity. The hosts forward
 * onCreateDialog(int) here; null means the id is not this creator's.
 */
public interface DialogCreator {

  Dialog createDialog(int id);
}

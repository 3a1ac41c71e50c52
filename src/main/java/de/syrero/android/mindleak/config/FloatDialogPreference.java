package de.syrero.android.mindleak.config;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.preference.DialogPreference;

import de.syrero.android.mindleak.R;

/**
 * A float preference edited in a dialog whose layout holds the NumberPicker "picker". The dialog
 * changes the value with setValue; persistValue stores it once the change listener accepts it.
 */
public class FloatDialogPreference extends DialogPreference {

	/**
	 * 5 minutes until a stored value is read, the same default the app reads "_minutesF" with.
	 */
	public float value = 5f;

	public FloatDialogPreference(Context context) {
		super(context);

		setDialogLayoutResource(R.layout.float_dialog_preference);
	}

	/**
	 * The stored value, so a value set but never persisted is dropped when the dialog reads it.
	 */
	public float getValue() {
		value = getPersistedFloat(5f);
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	/**
	 * Offers the value to the change listener as a Float and stores it with persistFloat when the
	 * listener accepts it.
	 */
	public void persistValue() {
		if (callChangeListener(value)) {
			persistFloat(value);
			notifyChanged();
		}
	}

	@Override
	protected void onSetInitialValue(@Nullable Object defaultValue) {
		value = getPersistedFloat(value);
	}
}

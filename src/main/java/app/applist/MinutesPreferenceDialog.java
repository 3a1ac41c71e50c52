/*
 * Lets the user pick an app's minutes from ten fixed values in a NumberPicker bound to a
 * FloatDialogPreference. onCreateDialogView finds the picker. onBindDialogView labels it and
 * selects the option nearest the stored value. Each scroll writes the chosen option into the
 * preference, and only a positive close calls persistValue.
 */
package app.applist;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import de.syrero.android.mindleak.ExcludedApps;
import de.syrero.android.mindleak.R;
import de.syrero.android.mindleak.config.FloatDialogPreference;

import java.text.DecimalFormat;

/**
 * A preference dialog for picking a minutes value for an app from a fixed list.
 */
public class MinutesPreferenceDialog extends PreferenceDialogFragmentCompat implements ExcludedApps {

	public NumberPicker picker;

	/**
	 * Ascending option values; picker index i maps to minuteOptions[i].
	 */
	public float[] minuteOptions = new float[]{5, 7.5f, 10, 15, 20, 25, 30, 45, 60, 90};
	
	/**
	 * Filled in onBindDialogView, one label per option in the same order.
	 */
	public String[] minuteLabels = new String[minuteOptions.length];

	
	@Override
	public void onBindDialogView(View view) {
		super.onBindDialogView(view);

		Bundle args = getArguments();
		final FloatDialogPreference pref = (FloatDialogPreference) getPreference();
		float value = pref.getValue();
		// Clamps to the option range, so 120 becomes 90, which is index 9.
		if (value<5) {
			value = 5;
		} else if (value>90) {
			value = 90;
		}

		final String format = getString(R.string.app_x_minutesShort);
		
		DecimalFormat valueFormat = new DecimalFormat("#.#");
		float minDiff = Float.MAX_VALUE;
		int selected = 0;
		// Nearest-option search. The strict < keeps the earlier option on ties, so 12.5 selects 10
		// rather than 15, and 12 also selects 10.
		for (int i=0; i<minuteOptions.length; i++) {
			// #.# drops a zero fraction, so 5 shows as 5 and 7.5 as 7.5 inside the
			// app_x_minutesShort format.
			minuteLabels[i] = String.format(format, valueFormat.format(minuteOptions[i]));

			float diff = Math.abs(value - minuteOptions[i]);
			if (diff<minDiff) {
				selected = i;
				minDiff = diff;
			}
		}

		// The preference takes the option shown, so confirming without a change stores it.
		pref.setValue(minuteOptions[selected]);

		picker.setDisplayedValues(minuteLabels);
		picker.setMinValue(0);
		picker.setMaxValue(minuteOptions.length-1);
		picker.setValue(selected);
		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
				((FloatDialogPreference) getPreference()).setValue(minuteOptions[newVal]);
			}
		});
	}

	@Override
	public View onCreateDialogView(Context context) {
		View vg = super.onCreateDialogView(context);

		picker = vg.findViewById(R.id.picker);

	    return vg;
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {

		// Only a positive close persists; values set while scrolling are otherwise not persisted
		// here.
		if (positiveResult) {
			((FloatDialogPreference)getPreference()).persistValue();
		}
	}

	/**
	 * The buttons are recoloured here because they exist only once the dialog is shown.
	 */
	@Override
	public void onStart() {
		super.onStart();

		((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.accent));
		((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.accent));
	}
}

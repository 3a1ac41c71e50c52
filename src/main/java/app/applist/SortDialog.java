/*
 * Shows the two sort modes in a single-choice dialog that preselects the saved sortBy. Choosing a
 * different mode saves it with its default direction. It then calls onSortSelected on the target
 * fragment, which reloads from those preferences. Choosing the current mode just closes the
 * dialog.
 */
package app.applist;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import de.syrero.android.mindleak.ExcludedApps;
import de.syrero.android.mindleak.R;
import de.syrero.android.mindleak.util.SystemUtils;

public class SortDialog extends DialogFragment implements ExcludedApps {
	
	/**
	 * Index 0 or 1, the same numbering as AppListFragment's sortBy.
	 */
	public int selectedSort;
	
	public SharedPreferences prefs;

	public interface SortListener {
		void onSortSelected();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		Context context = getContext();
		prefs = SystemUtils.getPreferences(context);

		selectedSort = prefs.getInt("sortBy", 0);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.apps_sort);
		builder.setIcon(SystemUtils.getBackgroundTintedDrawable(context, R.drawable.ic_sort_black_24dp));
		
		CharSequence[] options = new CharSequence[]{
				getString(R.string.apps_sort_alpha),
				getString(R.string.apps_sort_leaks)
				};
		
		builder.setSingleChoiceItems(options, selectedSort,  new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {

					SortDialog.this.selectedSort = which;

					// Prefs are written before the callback because onSortSelected reads them
					// back.
					if (selectedSort != prefs.getInt("sortBy", 0)) {
						SharedPreferences.Editor ed = prefs.edit();
						ed.putInt("sortBy", SortDialog.this.selectedSort);
						// Resets the direction to the mode's default, so picking 1 from 0 stores
						// sortBy 1 and sortReverse false.
						ed.putBoolean("sortReverse", SortDialog.this.selectedSort == 0);
						ed.apply();

						Fragment fragment = getTargetFragment();
						if (fragment instanceof SortListener) {
							((SortListener)fragment).onSortSelected();
						}
					}
					SortDialog.this.dismiss();
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});

		return builder.create();
	}
}

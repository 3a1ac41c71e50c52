/*
 * Offers three filter choices in a single-choice dialog, preselecting the index passed as the
 * "filter" argument. Tapping an option dismisses the dialog. Only when the choice differs from the
 * starting value is it reported to the target fragment through FilterListener. Cancel closes
 * without reporting.
 */
package app.applist;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import de.syrero.android.mindleak.ExcludedApps;
import de.syrero.android.mindleak.R;
import de.syrero.android.mindleak.util.SystemUtils;

public class FilterDialog extends DialogFragment implements ExcludedApps {

    /**
     * Index tapped last; starts equal to initialFilter.
     */
    public int selected;
    /**
     * The value passed in, used to skip reporting an unchanged choice.
     */
    public int initialFilter;

    public interface FilterListener {
        void onFilterSelected(int filter);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        Bundle args = getArguments();
        // Without arguments the first option, index 0, is preselected.
        int filter = args == null ? 0 : args.getInt("filter", 0);

        selected = filter;
        initialFilter = filter;

        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.apps_filter);
        builder.setIcon(SystemUtils.getBackgroundTintedDrawable(context, R.drawable.ic_filter_list_black_24dp));

        CharSequence[] options = new CharSequence[]{
                getString(R.string.apps_filter_all),
                getString(R.string.apps_filter_enabled),
                getString(R.string.apps_filter_disabled)

        };

        builder.setSingleChoiceItems(options, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FilterDialog.this.selected = which;
                FilterDialog.this.dismiss();

                // Starting at 1, tapping 1 reports nothing and tapping 2 calls
                // onFilterSelected(2). A target that is not a FilterListener is skipped.
                if (selected!=initialFilter) {
                    Fragment fragment = getTargetFragment();
                    if (fragment instanceof FilterListener) {
                        ((FilterListener)fragment).onFilterSelected(selected);
                    }
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        return builder.create();
    }
}

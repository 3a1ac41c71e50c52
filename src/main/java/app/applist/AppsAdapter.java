/*
 * Backs a RecyclerView list of apps, each row showing icon, label, enable switch, settings button
 * and a daily leak rate. Binding a row starts background tasks for whatever its AppItem still
 * lacks: label and icon through SystemUtils.getAppInfo, the rate through LeakAnalyzer or a shared
 * LogStore. Results are written into the item before its row is refreshed. Two maps of pending
 * tasks keyed by package name stop duplicate loads and drive the progress bar, and a filter mode
 * selects which items are visible.
 */
package app.applist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import de.syrero.android.mindleak.ChartFragment;
import de.syrero.android.mindleak.LogStore;
import de.syrero.android.mindleak.R;
import de.syrero.android.mindleak.util.BackgroundTask;
import de.syrero.android.mindleak.util.LeakAnalyzer;
import de.syrero.android.mindleak.util.SystemUtils;
import de.syrero.android.mindleak.widget.DoubleFragmentActivity;

import java.text.Collator;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.AppViewHolder> {

    public SharedPreferences prefs;
    public Context context;
    public Fragment fragment;
    public ProgressBar progressBar;
    /**
     * filteredApps is null when no filter is active, and apps itself is then the visible list;
     * otherwise it holds a subset of the same AppItem objects, so edits to an item show in both.
     */
    public List<AppItem> apps, filteredApps;
    public boolean hideButtons;

    /**
     * An entry is added once its task has started and removed in that task's onPostExecute;
     * onBindViewHolder starts no new load for a package already present.
     */
    public ConcurrentHashMap<String, LoadInfoTask> pendingInfoTasks = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, LoadCountTask> pendingCountTasks = new ConcurrentHashMap<>();

    /**
     * Keeps at most one decimal and drops a trailing zero, so 0.37 shows as "0.4" and 0.97 as "1".
     */
    public static final NumberFormat decimalFormat = new DecimalFormat("#0.#");
    public static final Collator collator = Collator.getInstance();
    /**
     * dbLock guards db, which count tasks open lazily and share; null means no store is open.
     */
    public Object dbLock = new Object();
    public LogStore db = null;
    public int filterMode = 0;

    public AppsAdapter(Fragment fragment, ProgressBar progressBar, boolean hideButtons) {
        this.fragment = fragment;
        this.context = fragment.getActivity();
        this.progressBar = progressBar;
        this.hideButtons = hideButtons;
        prefs = SystemUtils.getPreferences(context);
    }

    /**
     * minutes >= 0 counts as enabled throughout this adapter; label and icon stay null until
     * LoadInfoTask fills them, countPerDay until LoadCountTask does.
     */
    public static class AppItem {
        public String packageName;
        public String label;
        public float minutes;
        public Drawable icon;
        public Double countPerDay;

        public AppItem(String packageName, String label, float minutes) {
            this.packageName = packageName;
            this.label = label;
            this.minutes = minutes;
        }
    }

    /**
     * Visible while either map still holds a task; each task calls this after removing its own
     * entry, so the bar hides when the last one finishes.
     */
    public void updateProgress() {
        int visibility = pendingInfoTasks.size() > 0 || pendingCountTasks.size() > 0 ? View.VISIBLE : View.GONE;
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }

    /**
     * Mode 0 clears filteredApps so apps is shown directly; a mode other than 0, 1 or 2, or a null
     * apps, leaves an empty list. Example: items with minutes 5, 0 and -2 give two items in mode 1
     * and one in mode 2.
     */
    public void applyFilter() {
        if (filterMode == 0) {
            filteredApps = null;
        } else {
            filteredApps = new ArrayList<>();
            if (apps != null) {
                // 1: enabled apps only, 2: disabled apps only
                if (filterMode == 1) {
                    for (AppItem app : apps) {
                        if (app.minutes >= 0) {
                            filteredApps.add(app);
                        }
                    }
                } else if (filterMode == 2) {
                    for (AppItem app : apps) {
                        if (app.minutes < 0) {
                            filteredApps.add(app);
                        }
                    }
                }
            }
        }
    }

    public List<AppItem> getVisibleApps() {
        if (filteredApps == null) {
            return apps;
        } else {
            return filteredApps;
        }
    }

    public class LoadInfoTask extends BackgroundTask<Void, Void, SystemUtils.AppInfo> {

        public Context context;
        public AppItem app;
        public boolean loadLabel;
        public boolean loadIcon;

        public LoadInfoTask(Context context, AppItem app, boolean loadLabel, boolean loadIcon) {
            this.context = context;
            this.app = app;
            this.loadLabel = loadLabel;
            this.loadIcon = loadIcon;
        }

        @Override
        public SystemUtils.AppInfo doInBackground(Void... params) {
            return SystemUtils.getAppInfo(context, app.packageName, loadLabel, loadIcon);
        }

        @Override
        public void onPostExecute(SystemUtils.AppInfo info) {
            // The position is looked up after the load rather than remembered, since rows may have
            // moved or been filtered out meanwhile; -1 means the item is not visible and no row is
            // notified.
            int pos = getVisibleApps().indexOf(app);
            if (info != null) {
                if (loadLabel) {
                    app.label = info.label;
                }
                if (loadIcon) {
                    app.icon = info.icon;
                }
                if (pos >= 0) {
                    notifyItemChanged(pos);
                }
            } else {
                // A null result drops the item from the visible list, which is the filtered list
                // while a filter is active.
                if (pos >= 0) {
                    getVisibleApps().remove(pos);
                    notifyItemRemoved(pos);
                }
            }
            pendingInfoTasks.remove(app.packageName);
            updateProgress();
        }
    }

    /**
     * Disabled apps (minutes < 0) get their rate from LeakAnalyzer.getLeakRate, enabled ones from
     * the shared LogStore's getDailyRate.
     */
    public class LoadCountTask extends BackgroundTask<Void, Void, Double> {

        public Context context;
        public AppItem app;

        public LoadCountTask(Context context, AppItem app) {
            this.context = context;
            this.app = app;
        }

        @Override
        public Double doInBackground(Void... params) {
            if (app.minutes < 0) {
                return LeakAnalyzer.getLeakRate(context, app.packageName);
            }
            // Whichever task first finds the field null opens the store under dbLock; the
            // reference is copied to a local so the query runs outside the lock, and tasks on
            // other threads may query the same store at once.
            LogStore db;
            synchronized (dbLock) {
                if (AppsAdapter.this.db == null) {
                    try {
                        AppsAdapter.this.db = new LogStore(context);
                        AppsAdapter.this.db.open();
                    } catch (Exception e) {
                        Log.w("mindleak", "db.open()", e);
                        AppsAdapter.this.db = null;
                    }
                }
                db = AppsAdapter.this.db;
            }
            // Any failure in this query, including calling a null store after a failed open, falls
            // through to here. The shared store is then closed and cleared so the next task
            // reopens it, unless another task has reopened it already, and 0.0 is reported.
            try {
                return db.getDailyRate(app.packageName);
            } catch (Exception e) {
                Log.w("mindleak", "getCountPerDay " + app.packageName, e);
            }
            synchronized (dbLock) {
                if (AppsAdapter.this.db != null && AppsAdapter.this.db == db) {
                    AppsAdapter.this.db.close();
                    AppsAdapter.this.db = null;
                }
            }
            return 0.0;
        }

        @Override
        public void onPostExecute(Double countPerDay) {
            // A 0.0 from a failed query is stored too, so the row shows the zero text and later
            // binds do not reload it.
            app.countPerDay = countPerDay;
            int pos = getVisibleApps().indexOf(app);
            if (pos >= 0) {
                notifyItemChanged(pos);
            }
            pendingCountTasks.remove(app.packageName);
            updateProgress();
        }
    }

    /**
     * The filter is rebuilt here because filteredApps would still refer to items of the old list.
     */
    public void setApps(List<AppItem> apps) {
        this.apps = apps;
        applyFilter();
        notifyDataSetChanged();
    }

    public static class AppViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView name;
        public TextView info;
        public MaterialButton settings;
        public SwitchMaterial enable;

        public AppViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.icon);
            name = v.findViewById(R.id.name);
            info = v.findViewById(R.id.info);
            settings = v.findViewById(R.id.settings);
            enable = v.findViewById(R.id.enable);
        }

        public void bind(final AppItem app, int position) {
            icon.setImageDrawable(app.icon);
            if (app.label != null) {
                name.setText(app.label);
            } else {
                name.setText(app.packageName);
            }

            enable.setChecked(app.minutes >= 0);
        }
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.apps2_item, parent, false);
        return new AppViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder, int position) {
        if (apps != null) {
            final AppItem app = filteredApps == null ? apps.get(position) : filteredApps.get(position);

            // bind calls setChecked, which would otherwise fire the listener left from the row's
            // previous item and write that item's preference and start its database work.
            holder.enable.setOnCheckedChangeListener(null);

            holder.bind(app, position);

            if (hideButtons) {
                holder.settings.setVisibility(View.GONE);
            }

            if ((app.label == null || app.icon == null) && !pendingInfoTasks.containsKey(app.packageName)) {
                // The task is registered only after executeParallel returns, so a
                // RejectedExecutionException leaves no pending entry and a later bind tries again.
                try {
                    LoadInfoTask task = new LoadInfoTask(context, app, app.label == null, app.icon == null);
                    task.executeParallel();
                    pendingInfoTasks.put(app.packageName, task);
                } catch (RejectedExecutionException e) {
                    Log.w("mindleak", "executeParallel LoadPInfo", e);
                }
            }
            if (app.countPerDay == null && !pendingCountTasks.containsKey(app.packageName)) {
                holder.info.setText(null);
                try {
                    LoadCountTask task = new LoadCountTask(context, app);
                    task.executeParallel();
                    pendingCountTasks.put(app.packageName, task);
                } catch (RejectedExecutionException e) {
                    Log.w("mindleak", "executeParallel LoadLeaks", e);
                }
            } else if (app.countPerDay != null) {
                String strInfo;

                // Worked cases: 0.0 uses apps_info0; 0.04 is raised to 0.1 and shows "0.1"; 0.97
                // formats as "1" and, like 1.4 rounded to "1", takes the singular apps_info1; 2.6
                // rounds to "3" and takes apps_info.
                if (app.countPerDay == 0) {
                    strInfo = context.getString(R.string.apps_info0);
                } else {
                    double value = app.countPerDay;
                    if (value < 0.1) {
                        value = 0.1;
                    }
                    String str;
                    if (value < 1) {
                        str = decimalFormat.format(value);
                    } else {
                        str = Integer.toString((int) Math.round(value));
                    }
                    strInfo = String.format(context.getString(str.equals("1") ? R.string.apps_info1 : R.string.apps_info), str);
                }

                holder.info.setText(strInfo);
            } else {
                // The count is still loading: no text left over from a recycled row.
                holder.info.setText(null);
            }

            // ChartFragment and SettingsFragment are passed both as Class extras and as class
            // names, with the package name; the result returns to the hosting fragment under
            // request code 2.
            holder.settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent settings = new Intent(context, DoubleFragmentActivity.class);

                    settings.putExtra("class2", ChartFragment.class);
                    settings.putExtra("className2", ChartFragment.class.getName());
                    settings.putExtra("showIcon", false);
                    settings.putExtra("class1", SettingsFragment.class);
                    settings.putExtra("className1", SettingsFragment.class.getName());
                    settings.putExtra("app", app.packageName);
                    fragment.startActivityForResult(settings, 2);
                }
            });

            AppSwitchListener listener = new AppSwitchListener(this, app);
            holder.enable.setOnCheckedChangeListener(listener);
        }
    }

    public void closeDb() {
        if (db != null) {
            db.close();
        }
    }

    /**
     * Only the first matching item is updated, and its row is refreshed only when the value really
     * changed; index i is the adapter position because the search runs over the visible list.
     */
    public void updateMinutes(String packageName, float minutes) {
        List<AppItem> apps = filteredApps == null ? this.apps : filteredApps;
        for (int i = 0; i < apps.size(); i++) {
            AppItem app = apps.get(i);
            if (app.packageName.equals(packageName)) {
                if (app.minutes != minutes) {
                    app.minutes = minutes;
                    notifyItemChanged(i);
                }
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Zero whenever apps is null, even with a filter set; otherwise the size of the visible
        // list.
        return apps == null ? 0 : filteredApps == null ? apps.size() : filteredApps.size();
    }

    public void setFilter(int mode) {
        if (filterMode != mode) {
            filterMode = mode;
            applyFilter();
            notifyDataSetChanged();
        }
    }

    /**
     * Orders by label with the shared Collator of the default locale, negated here for reverse
     * order.
     */
    public static class ReverseNameComparator implements Comparator<AppItem> {

        @Override
        public int compare(AppItem a, AppItem b) {
            return -collator.compare(a.label, b.label);
        }
    }

    public static class NameComparator implements Comparator<AppItem> {

        @Override
        public int compare(AppItem a, AppItem b) {
            return collator.compare(a.label, b.label);
        }
    }

    /**
     * Items whose rate has not loaded (null) go last, and ties or two nulls fall back to label
     * order; rates 3.0, null, 1.0 sort as 3.0, 1.0, null.
     */
    public static class LeaksDescendingComparator implements Comparator<AppItem> {

        @Override
        public int compare(AppItem a, AppItem b) {
            if (a.countPerDay == null && b.countPerDay == null) {
                return collator.compare(a.label, b.label);
            }
            if (a.countPerDay == null) {
                return 1;
            }
            if (b.countPerDay == null) {
                return -1;
            }
            int result = -a.countPerDay.compareTo(b.countPerDay);
            if (result == 0) {
                return collator.compare(a.label, b.label);
            }
            return result;
        }
    }

    /**
     * Unloaded items come first, then rising rates, so rates 3.0, null, 1.0 sort as null, 1.0,
     * 3.0.
     */
    public static class LeaksAscendingComparator implements Comparator<AppItem> {

        @Override
        public int compare(AppItem a, AppItem b) {
            if (a.countPerDay == null && b.countPerDay == null) {
                return collator.compare(a.label, b.label);
            }
            if (a.countPerDay == null) {
                return -1;
            }
            if (b.countPerDay == null) {
                return 1;
            }
            int result = a.countPerDay.compareTo(b.countPerDay);
            if (result == 0) {
                return collator.compare(a.label, b.label);
            }
            return result;
        }
    }
}

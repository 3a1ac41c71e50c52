/*
 * Shows the launchable apps in a RecyclerView and keeps their order and filter in step with the
 * user's choices. A LoadAppsTask builds the list off the main thread. For the leak sort it fetches
 * daily rates and usage-based rates in parallel. It then installs the list into the shared apps
 * field under lock and hands it to the adapter or to a WidgetLoadCallback. Sort and filter choices
 * come back from SortDialog and FilterDialog through the listener callbacks, and the sort settings
 * live in SharedPreferences under sortBy and sortReverse. Most paths that replace loadTask first
 * cancel one still pending.
 */
package app.applist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.premise.WidgetUtils;
import de.syrero.android.mindleak.ExcludedApps;
import de.syrero.android.mindleak.LogStore;
import de.syrero.android.mindleak.R;
import de.syrero.android.mindleak.util.BackgroundTask;
import de.syrero.android.mindleak.util.LeakAnalyzer;
import de.syrero.android.mindleak.util.SystemUtils;
import de.syrero.android.mindleak.widget.Loadable;
import de.syrero.android.mindleak.widget.WidgetLoadCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Display a list of all launchable apps, sortable by name or leaks and filterable.
 */
public class AppListFragment extends Fragment implements ExcludedApps, Loadable, SortDialog.SortListener, FilterDialog.FilterListener {
	
	/**
	 * Log tag for the warnings written when a leak rate lookup fails.
	 */
	public static final String TAG = "mindleak";

	/**
	 * Bundle key for the filter index; FilterDialog reads its argument under the same literal key
	 * "filter".
	 */
	private static final String ARG_FILTER = "filter";

	/**
	 * Created in onCreateView; receives each finished list through setApps.
	 */
	public AppsAdapter adapter;
	public SharedPreferences prefs;

	public RecyclerView recyclerView;

	/**
	 * Indeterminate spinner placed in the action bar, shown while a task without a callback runs.
	 */
	public ProgressBar progressBar;
	/**
	 * Created only in onCreateOptionsMenu outside initial setup; onFilterSelected tints its icon.
	 */
	public MenuItem filterItem;

	/**
	 * Re-sorts the already loaded apps list in place without reloading it, for when only the
	 * direction flips.
	 */
	public class SortAppsTask extends BackgroundTask<Void, Void, Void> {
		
		public Context context;
		public int sortBy;
		public boolean reverse;

		public SortAppsTask(Context _context, int _sortBy, boolean _reverse) {
			context = _context;
			sortBy = _sortBy;
			reverse = _reverse;
		}

		@Override
		public Void doInBackground(Void... params) {
			// Holds lock because it sorts the same field that LoadAppsTask.onPostExecute swaps on
			// the main thread.
			synchronized (lock) {
				// sortBy 1 is the leak sort and 0 the name sort. start defaults reverse to true
				// for sortBy 0, so the default name order uses NameComparator.
				if (sortBy==1) {
					if (reverse) {
						Collections.sort(apps, new AppsAdapter.LeaksAscendingComparator());
					} else {
						Collections.sort(apps, new AppsAdapter.LeaksDescendingComparator());
					}
				} else if (sortBy==0) {
					if (reverse) {
						Collections.sort(apps, new AppsAdapter.NameComparator());
					} else {
						Collections.sort(apps, new AppsAdapter.ReverseNameComparator());
					}
				}
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			
			progressBar.setVisibility(View.GONE);
			// Hands the shared list back to the adapter so the reordered rows are shown.
			adapter.setApps(apps);
		}
		
		@Override
		public void onPreExecute() {
			
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Computes rates for the apps whose minutes setting is negative; run on a pool thread through
	 * a FutureTask.
	 */
	public static class LeakUsageCallable implements Callable<HashMap<String, Double>> {
		public List<String> packageNames;
		public Context context;

		public LeakUsageCallable(Context _context, List<String> _packageNames) {
			context = _context;
			packageNames = _packageNames;
		}

		@Override
		public HashMap<String, Double> call() {
			return LeakAnalyzer.getLeakRates(context, packageNames);
		}

	}

	/**
	 * Reads the per-package daily rates from LogStore, always closing the store. If opening or
	 * reading throws, it logs and returns null.
	 */
	public static class LeakCountCallable implements Callable<HashMap<String, Double>> {
		public Context context;

		public LeakCountCallable(Context _context) {
			context = _context;
		}

		@Override
		public HashMap<String, Double> call() {
			HashMap<String, Double> leaksDB = null;
			LogStore logStore = new LogStore(context);

			try {
				logStore.open();
				leaksDB = logStore.getDailyRates();
			} catch (Exception e) {
				Log.w(TAG, "getCountPerDay", e);
			} finally {
				logStore.close();
			}
			return leaksDB;
		}

	}

	/**
	 * Builds a fresh list sorted by sortBy and reverse, then installs it on the main thread. With
	 * a listener it only notifies the listener; without one it drives the spinner and the adapter
	 * itself.
	 */
	public class LoadAppsTask extends BackgroundTask<Void, Void, Void> {
		
		public Context context;
		public int sortBy;
		public boolean reverse;
		/**
		 * The list this task builds; it stays private to the task until onPostExecute copies it
		 * into the fragment's field.
		 */
		public List<AppsAdapter.AppItem> apps;
		public WidgetLoadCallback listener;

		public LoadAppsTask(Context _context, int _sortBy, boolean _reverse, WidgetLoadCallback _listener) {
			context = _context;
			sortBy = _sortBy;
			reverse = _reverse;
			listener = _listener;
		}

		@Override
		public Void doInBackground(Void... params) {
			
			// Leak sort: the daily-rates query runs on the pool while this thread lists the
			// launcher apps, so both proceed at once.
			if (sortBy==1) {
				FutureTask<HashMap<String, Double>> leaksDBTask = new FutureTask(new LeakCountCallable(context));
				AsyncTask.THREAD_POOL_EXECUTOR.execute(leaksDBTask);
				List<SystemUtils.AppInfo> appsList = SystemUtils.getLauncherApps(context);
				
				apps = new ArrayList<AppsAdapter.AppItem>(appsList.size());
				
				List<String> autoApps = new ArrayList<>();

				for (SystemUtils.AppInfo info: appsList) {
					// Minutes default to 5 when unset; a negative value marks an app whose rate
					// comes from usage data instead of the daily log.
					float minutes = prefs.getFloat(info.packageName + "_minutesF", 5);
					AppsAdapter.AppItem item = new AppsAdapter.AppItem(info.packageName, info.label, minutes);
					apps.add(item);

					if (minutes<0) {
						autoApps.add(info.packageName);
					}
				}
				// Started only after the loop, because autoApps is not complete until then. Sorted
				// by package name, as getLeakRates finds them by binary search.
				Collections.sort(autoApps);
				FutureTask<HashMap<String, Double>> leaksUsageRateTask = new FutureTask(new LeakUsageCallable(context, autoApps));
				AsyncTask.THREAD_POOL_EXECUTOR.execute(leaksUsageRateTask);

				HashMap<String, Double> leaksDB = null;
				try {
					// Blocks until each future finishes. A failure is logged and leaves that map
					// null, so the affected apps fall back to 0 below.
					leaksDB = leaksDBTask.get();
				} catch (Exception e) {
					Log.w(TAG, "loadLeaksDB.get", e);
				}

				HashMap<String, Double> leaksUsage = null;
				try {
					leaksUsage = leaksUsageRateTask.get();
				} catch (Exception e) {
					Log.w(TAG, "loadLeaksUsage.get", e);
				}

				// The sign of minutes picks the source. Minutes 10 with leaksDB holding 3.2 for
				// the package gives 3.2; minutes -1 looks in leaksUsage; a package absent from its
				// map gets 0.
				for (AppsAdapter.AppItem item: apps) {
					Double countPerDay = null;
					if (item.minutes>=0 && leaksDB!=null) {
						countPerDay = leaksDB.get(item.packageName);
					} else if (item.minutes<0 && leaksUsage!=null) {
						countPerDay = leaksUsage.get(item.packageName);
					}
					if (countPerDay==null) {
						countPerDay = 0d;
					}
					item.countPerDay = countPerDay;
				}
				// reverse false selects LeaksDescendingComparator; that is the default for this
				// sort and the forced setting on the initial screen.
				if (reverse) {
					Collections.sort(apps, new AppsAdapter.LeaksAscendingComparator());
				} else {
					Collections.sort(apps, new AppsAdapter.LeaksDescendingComparator());
				}
			} else if (sortBy==0) {
				// Name sort: AppInfo's natural order when reverse, its reverse otherwise; no rates
				// are fetched on this path.
				List<SystemUtils.AppInfo> appsList = SystemUtils.getLauncherApps(context);
				if (reverse) {
					Collections.sort(appsList);
				} else {
					Collections.sort(appsList, Collections.reverseOrder());
				}
				apps = new ArrayList<AppsAdapter.AppItem>(appsList.size());
				for (SystemUtils.AppInfo info: appsList) {
					float minutes = prefs.getFloat(info.packageName + "_minutesF", 5);
					apps.add(new AppsAdapter.AppItem(info.packageName, info.label, minutes));
				}
			}
			return null;	
		}
			
		@Override
		public void onPostExecute(Void result) {

			// Swaps the field under lock so the swap does not interleave with a SortAppsTask
			// sorting it.
			synchronized (lock) {
				AppListFragment.this.apps = apps;
			}
			if (listener!=null) {
				listener.loadingDone();
			} else {
				progressBar.setVisibility(View.GONE);
				adapter.setApps(AppListFragment.this.apps);
			}
		}
		
		@Override
		public void onPreExecute() {

			// With a listener, the spinner is left untouched both here and in onPostExecute.
			if (listener==null) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Current load or sort task. start, onSortSelected and the reverse item replace it, and
	 * onDestroy cancels it if it is still pending.
	 */
	public BackgroundTask<Void, Void, Void> loadTask = null;
	/**
	 * Latest installed list, guarded by lock; null until the first load finishes.
	 */
	public List<AppsAdapter.AppItem> apps = null;
	public Object lock = new Object();
	/**
	 * True when the activity was opened with the initial extra; hides the menu items and shows the
	 * confirm buttons.
	 */
	public boolean initialSetup = false;
	/**
	 * Filter index from FilterDialog, 0 for its first option; any non-zero value tints the filter
	 * icon.
	 */
	public int filter = 0;
	/**
	 * Last dialog shown from the menu, dismissed in onPause.
	 */
	public DialogFragment dialog = null;

	/**
	 * Loadable hook that stores the filter so init can restore it; a null bundle is ignored.
	 */
	@Override
	public void saveState(Bundle state) {
		if (state!=null) {
			state.putInt(ARG_FILTER, filter);
		}
	}

	@Override
	public void start(Context context, Intent intent, WidgetLoadCallback listener) {
		// Loads prefs itself when onCreateView has not done so yet.
		if (prefs==null) {
			prefs = SystemUtils.getPreferences(context);
		}
		if (loadTask!=null && loadTask.getStatus()!=AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}
		int sortBy = prefs.getInt("sortBy", 0);
		// The direction defaults to reverse for the name sort and not for the leak sort; with
		// nothing saved, sortBy is 0 and reverse is true.
		boolean reverse = prefs.getBoolean("sortReverse", sortBy==0);
		// The initial screen always opens in the leak sort with reverse false, whatever is saved;
		// nothing is written back.
		if (isInitialIntent(intent)) {
			sortBy = 1;
			reverse = false;
		}

		loadTask = new LoadAppsTask(context, sortBy, reverse, listener);
		loadTask.start();
	}

	@Override
	public void onSortSelected() {
		if (loadTask!=null && loadTask.getStatus()!=AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}
		FragmentActivity context = getActivity();
		int sortBy = prefs.getInt("sortBy", 0);
		boolean reverse = prefs.getBoolean("sortReverse", sortBy == 0);

		loadTask = new LoadAppsTask(context, sortBy, reverse, null);
		loadTask.start();
	}

	@Override
	public void onFilterSelected(int filter) {
		this.filter = filter;
		adapter.setFilter(filter);

		// Filter 0 tints the icon onPrimary and any other value accent2; this needs filterItem
		// from onCreateOptionsMenu.
		int color = filter==0 ? R.color.onPrimary : R.color.accent2;

		filterItem.setIcon(WidgetUtils.tint(filterItem.getIcon(), getContext().getResources().getColor(color)));
	}

	/**
	 * Loadable hook restoring the filter stored by saveState; a missing key keeps the current
	 * value.
	 */
	@Override
	public void init(Bundle state) {
		if (state!=null && state.containsKey(ARG_FILTER)) {
			filter = state.getInt(ARG_FILTER);
		}
	}

	// The first-run setup opens this screen with an "initial" extra.
	public boolean isInitialIntent(Intent intent) {
		return intent!=null && intent.hasExtra("initial");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 2 carries the changed app's package name as the result intent's action. Its
		// minutes are reread with the same default of 5 and pushed into the adapter row.
		switch (requestCode) {
			case 2:
				if (resultCode==Activity.RESULT_OK && data!=null) {
					String packageName = data.getAction();
					if (packageName!=null) {
						float minutes = prefs.getFloat(packageName + "_minutesF", 5);
						adapter.updateMinutes(packageName, minutes);
					}
				}
				break;
		}
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// The sort, reverse and filter items exist only outside initial setup; ids 16, 17 and 18
		// are matched in onOptionsItemSelected.
		if (!initialSetup) {
			menu.add(Menu.NONE, 16, 1, R.string.apps_sort).setIcon(R.drawable.ic_sort_black_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(Menu.NONE, 17, 1, R.string.apps_reverse).setIcon(R.drawable.ic_swap_vert_black_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			filterItem = menu.add(Menu.NONE, 18, 2, R.string.apps_filter).setIcon(R.drawable.ic_filter_list_black_24dp);
			filterItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			int color = filter==0 ? R.color.onPrimary : R.color.accent2;

			filterItem.setIcon(WidgetUtils.tint(filterItem.getIcon(), getContext().getResources().getColor(color)));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FragmentActivity context = getActivity();
		if (prefs==null) {
			prefs = SystemUtils.getPreferences(context);
		}
		View vg;
		
		// Decides initial-setup mode from the host activity's intent, before the title, menu and
		// buttons depend on it.
		initialSetup = isInitialIntent(context.getIntent());
		if (savedInstanceState!=null && savedInstanceState.containsKey(ARG_FILTER)) {
			filter = savedInstanceState.getInt(ARG_FILTER);
		}
		
		if (context instanceof AppCompatActivity) {
			ActionBar bar = ((AppCompatActivity)context).getSupportActionBar();

			bar.setBackgroundDrawable(context.getDrawable(R.drawable.actionbar_background));
			SpannableStringBuilder ssb = new SpannableStringBuilder(getText(initialSetup ? R.string.apps_initial: R.string.apps));
			ForegroundColorSpan fgcs = new ForegroundColorSpan(context.getColor(R.color.onPrimary));
			StyleSpan bss = new StyleSpan(Typeface.BOLD);
			// The colour span covers the whole title, inclusive at both ends.
			ssb.setSpan(fgcs, 0, ssb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			bar.setTitle(ssb);

			if (!initialSetup) {
				bar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
			} else {
				bar.setHomeAsUpIndicator(R.drawable.baseline_verified_36);
			}

			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// The spinner is 36dp square in pixels, so density 2.0 gives 72 px and a 20 px left
			// padding.
			int sz = (int)Math.round(36.0*metrics.density);
			progressBar = new ProgressBar(context);
			progressBar.setLayoutParams(new ViewGroup.LayoutParams(sz, sz));
			progressBar.setVisibility(View.GONE);
			progressBar.setIndeterminate(true);
			progressBar.setPadding((int)(10*metrics.density), 0, 0, 0);
			bar.setDisplayShowCustomEnabled(true);
			// The spinner sits in the action bar as a custom view, hidden until a task shows it.
			bar.setCustomView(progressBar);

		}
		setHasOptionsMenu(true);

		vg = inflater.inflate(R.layout.app2, container, false);
		
	    recyclerView = vg.findViewById(R.id.apps);
	    recyclerView.setLayoutManager(new LinearLayoutManager(context));

        adapter = new AppsAdapter(this, progressBar, initialSetup);

	    // apps may still be null here if no load has finished.
	    adapter.setApps(apps);
		adapter.setFilter(filter);
	    recyclerView.setAdapter(adapter);

		// Initial setup shows the confirm buttons, whose yes button finishes the activity. It also
		// records setupDone as soon as the view is built.
		if (initialSetup) {
			vg.findViewById(R.id.buttons).setVisibility(View.VISIBLE);
			vg.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});

			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean("setupDone", true);
			ed.apply();
		}

		return vg;
	}
	
	@Override
	public void onDestroy() {
		
		// Cancels a still-pending task before the adapter closes its database.
		if (loadTask!=null && loadTask.getStatus()!=AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}
		if (adapter!=null) {
			adapter.closeDb();
		}
		super.onDestroy();		
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		
		switch (item.getItemId()) {
			case 16: {
				dialog = new SortDialog();
				// The target fragment lets SortDialog call onSortSelected here.
				dialog.setTargetFragment(this, 0);
				dialog.show(getFragmentManager(), "sort");
				return true;
			}
			case 17: {
				FragmentActivity context = getActivity();
				// Toggles the saved direction and re-sorts in place, with no reload. A load still
				// pending would install its list in the old direction, so it is replaced by a load
				// in the new one. The new direction is saved after the task starts.
				int sortBy = prefs.getInt("sortBy", 0);
				boolean reverse = !prefs.getBoolean("sortReverse", sortBy == 0);

				if (loadTask instanceof LoadAppsTask && loadTask.getStatus()!=AsyncTask.Status.FINISHED) {
					loadTask.cancel(true);
					loadTask = new LoadAppsTask(context, sortBy, reverse, ((LoadAppsTask) loadTask).listener);
				} else {
					loadTask = new SortAppsTask(context, sortBy, reverse);
				}
				loadTask.start();
				
				SharedPreferences.Editor ed = prefs.edit();
				ed.putBoolean("sortReverse", reverse);
				ed.apply();
				return true;
			}
			case 18: {
				dialog = new FilterDialog();
				Bundle args = new Bundle(1);
				// Passes the current filter so the dialog preselects it and reports only a
				// different choice.
				args.putInt(ARG_FILTER, filter);
				dialog.setArguments(args);
				dialog.setTargetFragment(this, 0);
				dialog.show(getFragmentManager(), "filter");
				return true;
			}
			// Home is consumed here without further action.
			case android.R.id.home: return true;
		}
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Closes any open dialog; the state-loss variant does not throw if the state was already
		// saved.
		if (dialog!=null) {
			dialog.dismissAllowingStateLoss();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under ARG_FILTER so that onCreateView or init can restore it.
		outState.putInt(ARG_FILTER, filter);
	}
}

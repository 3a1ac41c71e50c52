/*
 * Shows a line chart of leak counts in hourly or daily buckets for the package given by the
 * hosting intent's "app" extra, or with a null package when that extra is absent. onCreateView
 * builds the chart with one empty dataset and a unit toggle whose checked button index is stored
 * as "leakUnit". onResume and each unit change start a LoadEntriesTask, cancelling any unfinished
 * one first. The task turns bucket start times into x values counted in days from the first
 * bucket, and its onPostExecute swaps the entries into the dataset. The task also writes startDate
 * and totalDays, which the x-axis label formatter reads, while onPause sets needsReload to decide
 * whether the next onResume re-fits the zoom.
 */
package de.syrero.android.mindleak;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.button.MaterialButtonToggleGroup;

import de.syrero.android.mindleak.util.BackgroundTask;
import de.syrero.android.mindleak.util.LeakAnalyzer;
import de.syrero.android.mindleak.util.SystemUtils;
import de.syrero.android.mindleak.widget.DoubleFragmentActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChartFragment extends Fragment implements ExcludedApps {

	public String appPackage;

	public SharedPreferences.Editor prefsEditor;
	public SharedPreferences prefs;
	public LineChart chart;

	public View progress;

	public LoadEntriesTask loadTask = null;

	/**
	 * True at creation, so the first onResume fits the zoom; afterwards it is set by onPause and
	 * by a non-cancelled result for request 99.
	 */
	public boolean needsReload = true;
	/**
	 * Start of the first bucket, time of day included, where x value 0 lies; null until a load has
	 * run, which makes every axis label empty.
	 */
	public Calendar startDate = null;
	/**
	 * Days from the first bucket's day to the last bucket's day plus the last bucket's hour as a
	 * fraction; it picks weekday labels and centres the fitting zoom.
	 */
	public double totalDays = -1;

	public View rootView;

	@Override
	public void onActivityResult(int requestCode, int responseCode, @Nullable Intent data) {
		// Only request code 99 is handled here. A cancelled result leaves needsReload as it was,
		// and any other result makes the next onResume reload and re-fit the chart.
		if (requestCode == 99) {
			if (responseCode == Activity.RESULT_CANCELED) {
				return;
			}

			needsReload = true;
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final View v = rootView = inflater.inflate(R.layout.chart, container, false);

		FragmentActivity activity = getActivity();

		Intent intent = activity.getIntent();
		appPackage = intent.getStringExtra("app");

		{
			// Title styling happens only inside DoubleFragmentActivity; the title falls back to
			// the raw package name when no app label is found.
			if (activity instanceof DoubleFragmentActivity) {
				ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
				actionBar.setBackgroundDrawable(activity.getDrawable(R.drawable.actionbar_background));

				String label = appPackage == null ? null : SystemUtils.getAppLabel(activity, appPackage);

				if (label == null) {
					label = appPackage;
				}

				SpannableStringBuilder spanTxt = new SpannableStringBuilder(label);

				final ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
						activity.getColor(R.color.onPrimary));
				spanTxt.setSpan(foregroundColorSpan, 0, spanTxt.length(),
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				actionBar.setTitle(spanTxt);

				actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
			}
		}

		prefs = SystemUtils.getPreferences(activity);
		prefsEditor = prefs.edit();

		boolean showIcon = intent.getBooleanExtra("showIcon", true);
		v.findViewById(R.id.leaks_icon).setVisibility(showIcon ? View.VISIBLE : View.GONE);

		progress = v.findViewById(R.id.leaksProgress);

		// Stored values other than 0 and 1 become 0, so getChildAt receives index 0 or 1.
		int leakUnit = prefs.getInt("leakUnit", 1);

		if (leakUnit != 0 && leakUnit != 1) {
			leakUnit = 0;
		}

		MaterialButtonToggleGroup leakUnitGroup = v.findViewById(R.id.leakUnitGroup);
		leakUnitGroup.check(leakUnitGroup.getChildAt(leakUnit).getId());

		leakUnitGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
			@Override
			public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
				// The listener also fires for unchecks, which are ignored; the checked button's
				// position among the group's children becomes the unit, 0 for hour buckets and 1
				// for day buckets.
				if (!isChecked) {
					return;
				}
				int unit = -1;

				for (int i = 0; i < group.getChildCount(); i++) {
					if (group.getChildAt(i).getId() == checkedId) {
						unit = i;
						break;
					}
				}

				if (unit == -1) {
					return;
				}

				// Re-checking the stored unit does nothing; a real change is saved and reloaded
				// with fit false, keeping the current zoom.
				if (unit == prefs.getInt("leakUnit", 1)) {
					return;
				}

				prefsEditor.putInt("leakUnit", unit);
				prefsEditor.apply();

				// A still-running load is cancelled so it cannot set its entries after the new
				// one; a cancelled task only hides the spinner.
				if (loadTask != null) {
					if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
						loadTask.cancel(true);
					}
				}

				loadTask = new LoadEntriesTask(unit, false);
				loadTask.start(new Void[0]);
			}
		});

		chart = v.findViewById(R.id.leaks_chart);

		chart.setTouchEnabled(true);
		chart.setDragEnabled(true);
		chart.setScaleEnabled(true);
		chart.setPinchZoom(false);
		chart.setHighlightPerDragEnabled(false);
		chart.setHighlightPerTapEnabled(false);
		chart.setDrawGridBackground(false);
		chart.setMaxHighlightDistance(300);

		chart.getDescription().setEnabled(false);

		chart.setExtraTopOffset(3.f);
		chart.setExtraBottomOffset(7.f);
		chart.setMinOffset(0.f);

		YAxis leftAxis;

		leftAxis = chart.getAxisLeft();
		// The left axis is hidden because the dataset is bound to the right axis, which shows the
		// count labels.
		leftAxis.setEnabled(false);

		XAxis x = chart.getXAxis();
		x.setValueFormatter(new ValueFormatter() {

			public DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
			public DateFormat weekdayFormat = new SimpleDateFormat("EE");
			public DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

			@Override
			public String getFormattedValue(float value) {
				if (startDate == null) {
					return "";
				}

				// The whole part of value is days after startDate and the fraction, times 24, is
				// hours: value 2.5 gives 2 days and remain 12.
				int days = (int) Math.floor(value);
				float remain = (value - days) * 24;
				Calendar cal = (Calendar) startDate.clone();
				cal.add(Calendar.DAY_OF_YEAR, days);

				// Within 0.1 hour of a day boundary a day label is shown: with totalDays 10.5,
				// value 6.0 leaves 4.5 (<7), so a weekday name, while value 3.0 leaves 7.5, so a
				// space-padded short date.
				if (Math.abs(remain) < 0.1) {
					if ((float) (totalDays - value) < 7) {
						return weekdayFormat.format(cal.getTime());
					}

					return " " + dateFormat.format(cal.getTime()) + " ";
				}

				// Only whole hours are added, so remain 12.9 shows 12 hours past the day.
				cal.add(Calendar.HOUR_OF_DAY, (int) (remain));

				return timeFormat.format(cal.getTime());
			}
		});
		x.setLabelCount(5, false);
		x.setTextColor(activity.getColor(R.color.onBackground));
		x.setPosition(XAxis.XAxisPosition.BOTTOM);
		x.setDrawGridLines(true);
		x.setGridColor(activity.getColor(R.color.onBackground));
		x.setEnabled(true);

		YAxis yRight = chart.getAxisRight();
		yRight.setLabelCount(5, false);
		yRight.setTextColor(activity.getColor(R.color.accent));
		yRight.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		yRight.setDrawGridLines(false);
		yRight.setGridColor(activity.getColor(R.color.accent));

		chart.getLegend().setEnabled(false);

		chart.invalidate();

		// create a dataset and give it a type
		ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
		LineDataSet set1;

		// The dataset starts without values; each load replaces them through data set index 0.
		set1 = new LineDataSet(null, getString(R.string.leaks));
		set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
		set1.setDrawCircles(false);
		set1.setDrawValues(false);
		set1.setLineWidth(2f);
		set1.setFillColor(activity.getColor(R.color.accent));
		set1.setColor(activity.getColor(R.color.accent));
		set1.setDrawFilled(false);
		set1.setAxisDependency(YAxis.AxisDependency.RIGHT);
		dataSets.add(set1); // add the datasets

		// create a data object with the datasets
		LineData data = new LineData(dataSets);

		data.setValueTextSize(9f);
		data.setDrawValues(false);

		// set data
		chart.setData(data);

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (loadTask != null) {
			if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
				loadTask.cancel(true);
			}
		}

		FragmentActivity activity = getActivity();
		// For the all-apps chart, a missing consent, overlay, usage-access or (in mode 0) camera
		// permission makes the next onResume reload with fit true; otherwise the return keeps the
		// user's zoom.
		if (appPackage == null && (!prefs.getBoolean("privacyPolicy", false)
				|| !Settings.canDrawOverlays(activity)
				|| !SystemUtils.hasUsageAccess(activity)
				|| !prefs.getBoolean("privacyPolicyCamera", false)
				|| prefs.getInt("mode", OverlayWindow.defaultMode()) == 0
					&& !SystemUtils.hasCameraPermission(activity))) {
			needsReload = true;
		} else {
			needsReload = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (loadTask != null) {
			if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
				loadTask.cancel(true);
			}
		}

		// The unit comes from the stored preference and fit from the needsReload value last set by
		// onPause or onActivityResult.
		loadTask = new LoadEntriesTask(prefs.getInt("leakUnit", 1), needsReload);
		loadTask.start(new Void[0]);
	}

	/**
	 * Loads buckets for one unit in doInBackground and converts them to chart entries; the UI
	 * callbacks show and hide the progress view and apply the entries.
	 */
	public class LoadEntriesTask extends BackgroundTask<Void, Void, Void> {

		public int unit;
		public boolean fit;
		/**
		 * Filled in doInBackground and read only in onPostExecute.
		 */
		public List<Entry> entries = new ArrayList<Entry>();

		public LoadEntriesTask(int unit, boolean fit) {
			this.unit = unit;
			this.fit = fit;
		}

		@Override
		public Void doInBackground(Void... params) {
			List<LogStore.Bucket> buckets = new ArrayList<>();

			// The log store is read unless a "_minutesF" preference for this package is stored as
			// negative, in which case LeakAnalyzer supplies the buckets.
			if (appPackage == null || !(prefs.getFloat(appPackage + "_minutesF", 5f) < 0)) {
				LogStore store = new LogStore(getActivity());

				try {
					store.open();

					switch (unit) {
						case 0:
							buckets = store.getBuckets(appPackage, Calendar.HOUR_OF_DAY);
							break;
						case 1:
							buckets = store.getBuckets(appPackage, Calendar.DAY_OF_MONTH);
							break;
						default:
							throw new IllegalStateException();
					}
				} catch (Exception e) {
					Log.w("mindleak", "db issue", e);
				} finally {
					store.close();
				}
			} else {
				FragmentActivity activity = getActivity();
				switch (unit) {
					case 0:
						buckets = LeakAnalyzer.getLeakBuckets(activity, appPackage, Calendar.HOUR_OF_DAY);
						break;
					case 1:
						buckets = LeakAnalyzer.getLeakBuckets(activity, appPackage, Calendar.DAY_OF_MONTH);
						break;
					default:
						throw new IllegalStateException();
				}
			}

			// In daily mode, from 01:00 on, a point at the current time is appended. It copies the
			// last bucket via withStart, so the line reaches now. This requires a mutable bucket
			// list.
			if (unit == 1) {
				Calendar now = Calendar.getInstance();
				if (now.get(Calendar.HOUR_OF_DAY) > 0) {
					LogStore.Bucket last;
					if (buckets.size() > 0) {
						last = buckets.get(buckets.size() - 1);
						last = last.withStart(now.getTimeInMillis());
					} else {
						last = new LogStore.Bucket(now.getTimeInMillis());
					}

					buckets.add(last);
				}
			}

			// With no buckets firstDay stays at the current time and lastDay at time 0, so
			// startDate is non-null after every completed load.
			Calendar firstDay = Calendar.getInstance();
			Calendar lastDay = Calendar.getInstance();
			lastDay.setTimeInMillis(0);

			if (buckets.size() > 0) {
				firstDay.setTimeInMillis(buckets.get(0).start);
				lastDay.setTimeInMillis(buckets.get(buckets.size() - 1).start);
			}

			startDate = firstDay;

			int firstDayDays = firstDay.get(Calendar.DAY_OF_YEAR);
			int lastDayDays = lastDay.get(Calendar.DAY_OF_YEAR);
			// One year boundary is bridged by adding the first year's length: day 364 of a 365-day
			// year to day 2 of the next gives 2 + 365 − 364 = 3 days.
			if (lastDay.get(Calendar.YEAR) != firstDay.get(Calendar.YEAR)) {
				lastDayDays += firstDay.getActualMaximum(Calendar.DAY_OF_YEAR);
			}

			// Example: first bucket on day 100, last on day 103 at 15:00 gives 3 + 15/24 = 3.625.
			totalDays = (float) (lastDayDays - firstDayDays) + (float) (lastDay.get(Calendar.HOUR_OF_DAY) / 24.0);

			Calendar tempCal = Calendar.getInstance();

			for (LogStore.Bucket bucket : buckets) {
				tempCal.setTimeInMillis(bucket.start);

				int dayDays = tempCal.get(Calendar.DAY_OF_YEAR);
				if (tempCal.get(Calendar.YEAR) != firstDay.get(Calendar.YEAR)) {
					dayDays += firstDay.getActualMaximum(Calendar.DAY_OF_YEAR);
				}

				// Hour is taken whole and minutes are dropped: a bucket at 18:40 two days after
				// the first day sits at 2 + 18/24 = 2.75.
				float pos = (float) (dayDays - firstDayDays) + (float) (tempCal.get(
						Calendar.HOUR_OF_DAY) / 24.0);

				// The bucket rides along as the entry's data object, and its count is the y value.
				entries.add(new Entry(pos, bucket.count, bucket));
			}

			return null;
		}

		@Override
		public void onCancelled(Void res) {
			// No entries are applied on cancel; the chart keeps its previous data.
			progress.setVisibility(View.GONE);
		}

		@Override
		public void onPostExecute(Void res) {
			((LineDataSet) chart.getData().getDataSetByIndex(0)).setValues(entries);

			float xRange;
			// With one or no entries the range is 0, which also makes both zoom factors below 0 or
			// 1.
			if (entries.size() > 1) {
				float xFirst = entries.get(0).getX();
				xRange = entries.get(entries.size() - 1).getX() - xFirst;
			} else {
				xRange = 0;
			}

			float maxScaleX;

			// x is in days, so hourly allows zoom down to a quarter day and daily down to seven
			// days: an xRange of 28 gives 112 or 4.
			switch (unit) {
				case 0:
					maxScaleX = 4 * xRange;
					break;
				case 1:
					maxScaleX = xRange / 7;
					break;
				default:
					maxScaleX = xRange;
					break;
			}

			chart.getViewPortHandler().setMaximumScaleX(maxScaleX);

			chart.getData().notifyDataChanged();
			chart.notifyDataSetChanged();
			chart.invalidate();

			// Fitting zooms around x = totalDays, the latest bucket; from an unzoomed view, factor
			// xRange leaves about one day visible and xRange / 7 about seven days.
			if (fit) {
				double scaleX;
				switch (unit) {
					case 0:
						scaleX = xRange;
						break;
					case 1:
						scaleX = xRange / 7;
						break;
					default:
						scaleX = 1;
						break;
				}
				chart.zoom((float) scaleX, 1, (float) totalDays, 0, YAxis.AxisDependency.RIGHT);
			}

			progress.setVisibility(View.GONE);
		}

		@Override
		public void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
		}
	}
}

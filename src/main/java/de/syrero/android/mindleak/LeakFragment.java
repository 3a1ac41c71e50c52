/*
 * Builds the screen shown for one app, taken from the "app" extra of the host activity's intent.
 * It styles the action bar when hosted by TripleFragmentActivity and wires a snooze button that
 * records a per-app snooze deadline in shared preferences. When the intent carries "giphy_url", it
 * also shows a GIF taken from the static gifData with attribution links. onDestroy releases the
 * Glide image that onCreateView loaded.
 */
package de.syrero.android.mindleak;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;

import de.syrero.android.mindleak.util.SystemUtils;
import de.syrero.android.mindleak.widget.TripleFragmentActivity;

import java.util.Date;

public class LeakFragment extends Fragment implements ExcludedApps {

	/**
	 * Shared by every instance and read only in onCreateView, so it must be filled before the view
	 * is created for the GIF to appear.
	 */
	public static byte[] gifData;
	public View leakView;
	public ViewGroup cardView;
	public SharedPreferences prefs = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment attaches the returned view to the container
		// itself.
		leakView = inflater.inflate(R.layout.leak, container, false);

		final Activity activity = getActivity();

		// The snooze listener below reads this field, so it has to be set before any click can
		// happen.
		prefs = SystemUtils.getPreferences(activity);

		final Intent intent = activity.getIntent();

		final String app;

		// If the extra is absent, app is null and string concatenation turns the preference keys
		// into "null_minutesF" and "null_snoozedUntil".
		app = intent.getStringExtra("app");

		if (activity instanceof TripleFragmentActivity) {
			final ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
			actionBar.setBackgroundDrawable(activity.getDrawable(R.drawable.actionbar_background));
			String appName = SystemUtils.getAppLabel(activity, app);

			// Falls back to the raw package name when no label can be resolved.
			if (appName == null) {
				appName = app;
			}

			SpannableStringBuilder sbApp = new SpannableStringBuilder(String.format(getString(R.string.leak_title), appName));
			ForegroundColorSpan span = new ForegroundColorSpan(activity.getColor(R.color.onPrimary));
			// The span covers the whole formatted title, so all of it is drawn in the onPrimary
			// color.
			sbApp.setSpan(span, 0, sbApp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			actionBar.setTitle(sbApp);

			actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
		}

		cardView = leakView.findViewById(R.id.cardView);

		final MaterialButton snooze = leakView.findViewById(R.id.snooze);

		snooze.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MaterialButton snooze = (MaterialButton) view;
				// The transition has to begin before the enabled state and text change so that
				// those changes are animated.
				TransitionManager.beginDelayedTransition(cardView, new AutoTransition());
				snooze.setEnabled(false);

				// Minutes are stored per app with a default of 5, and a negative value also falls
				// back to 5; for example, 2.5 gives Math.round(150000f) = 150000 ms past now.
				float mins = prefs.getFloat(app + "_minutesF", 5);
				if (mins < 0) {
					mins = 5;
				}
				long snoozedUntil = System.currentTimeMillis() + Math.round(mins * 60000f);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(app + "_snoozedUntil", snoozedUntil);
				editor.apply();
				String time = DateFormat.getTimeFormat(activity).format(new Date(snoozedUntil));
				snooze.setText(String.format(getString(R.string.leak_snoozing), time));
			}
		});

		// Restores the disabled "snoozing" state when the screen is reopened before the deadline;
		// the default of -1 never exceeds the current time.
		final long snoozedUntil = prefs.getLong(app + "_snoozedUntil", -1);

		if (snoozedUntil > System.currentTimeMillis()) {
			snooze.setEnabled(false);

			String time = DateFormat.getTimeFormat(activity).format(new Date(snoozedUntil));
			snooze.setText(String.format(getString(R.string.leak_snoozing), time));
		}

		if (intent.hasExtra("giphy_url")) {
			gif = intent.getStringExtra("gif");
			giphyUrl = intent.getStringExtra("giphy_url");
			username = intent.getStringExtra("username");
			sourceTld = intent.getStringExtra("source_tld");
			sourcePostUrl = intent.getStringExtra("source_post_url");

			leakView.findViewById(R.id.giphy).setVisibility(View.VISIBLE);

			gifView = leakView.findViewById(R.id.gif);

			// Without GIF bytes the image view stays empty, but the attribution and its links are
			// still wired.
			if (gifData != null && gifView != null) {
				Glide.with(this).load(gifData).into(gifView);
			}
			// The inner source text is trimmed before being wrapped in the outer template, so
			// empty parts do not leave stray whitespace.
			String srcStringInner = String.format(getString(R.string.leak_giphy_source), username, sourceTld).trim();
			srcStringInner = String.format(getString(R.string.leak_giphy_source_outer), srcStringInner);

			TextView gifSourceView = leakView.findViewById(R.id.giphyAttributionText);
			gifSourceView.setText(srcStringInner);
			gifSourceView.setMovementMethod(LinkMovementMethod.getInstance());
			gifSourceView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					final Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(sourcePostUrl));

					// If no app can handle the link, the click silently does nothing.
					try {
						startActivity(i);
					} catch (final ActivityNotFoundException e) {
					}
				}
			});

			// One listener opens the GIF page from both the image and the attribution row.
			final View.OnClickListener giphyListener = new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					final Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(giphyUrl));

					try {
						startActivity(i);
					} catch (final ActivityNotFoundException e) {
					}
				}
			};

			if (gifView != null) {
				gifView.setOnClickListener(giphyListener);
			}

			leakView.findViewById(R.id.giphyAttribution).setOnClickListener(giphyListener);
		}

		return leakView;
	}

	public String gif;

	public String username;

	public String sourceTld;

	public String sourcePostUrl;
	public String giphyUrl;

	public ImageView gifView;

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The Glide request is cleared and the drawable removed so the image is released along
		// with the fragment.
		if (gifView != null) {
			try {
				Glide.with(this).clear(gifView);
			} catch (final Exception ex) {
			}

			gifView.setImageDrawable(null);
		}
	}

}

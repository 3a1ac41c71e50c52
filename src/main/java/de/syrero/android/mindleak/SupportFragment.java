/*
 * Shows a support screen whose buttons start in-app purchases, open the store listing or share a
 * store link, and adds an action-bar item that opens a web page. onCreateView inflates the layout,
 * styles the action bar, wires the click handlers and stores the snackbar anchor. purchase creates
 * a LicenseManager when none exists, registers it with the host activity for activity results,
 * connects, and only then requests the item, reporting the outcome in a snackbar. The billing
 * connection is kept in a field across calls: reused while set, dropped when a purchase throws,
 * and disconnected and unregistered in onDestroy. The host must be an AppCompatActivity
 * implementing ResultCallbackHost, since both casts are unchecked.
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
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import app.billing.BillingManager.ErrorCallback;
import app.premise.ResultCallbackHost;
import app.billing.BillingManager;
import de.syrero.android.mindleak.util.LicenseManager;
import de.syrero.android.mindleak.util.SystemUtils;

public class SupportFragment extends Fragment implements ExcludedApps {


	/**
	 * Root of the inflated support layout, assigned in onCreateView.
	 */
	public View supportView;
	/**
	 * Billing connection: null until the first purchase, and set back to null when a purchase
	 * attempt throws or the fragment is destroyed, so the next purchase builds a new one.
	 */
	public BillingManager billingConnector;
	/**
	 * Anchor for every snackbar. It is assigned at the end of onCreateView, so purchases must run
	 * only after the view exists.
	 */
	public View snackbarHolder;

	/**
	 * Called with "coffee1" or "coffee3" from the two shop buttons. Control runs from connect to
	 * the connected runnable and then to purchaseItem. One error callback serves both connection
	 * and purchase failures.
	 */
	public void purchase(final String sku) {

		// Creates the connector only when none exists and registers it as the activity-result
		// listener. The cast throws ClassCastException if the host does not implement
		// ResultCallbackHost.
		if (billingConnector == null) {
			billingConnector = new LicenseManager(getActivity());
			((ResultCallbackHost) getActivity()).setActivityResultListener(billingConnector);
		}
		final ErrorCallback error = new ErrorCallback() {

			@Override
			public void onError(String message) {
				// Skips the snackbar once the fragment has no context, since getString needs one.
				// The warning is logged either way.
				if (getContext() != null)
					Snackbar.make(snackbarHolder, getString(R.string.support_fail), Snackbar.LENGTH_LONG).show();
				Log.w("mindleak", "purchase failed " + sku + ": " + message);
			}

		};
		billingConnector.connect(new Runnable() {

			@Override
			public void run() {
				// Checked again here because this runs later, by which point onDestroy or a failed
				// attempt may have cleared the field.
				if (billingConnector != null && !billingConnector.isDisconnected())
					try {
						billingConnector.purchaseItem(sku, new Runnable() {

							@Override
							public void run() {
								Snackbar.make(snackbarHolder, getString(R.string.support_success), Snackbar.LENGTH_LONG).show();
							}

						}, error);
					} catch (Throwable e) {
						// Any throw from purchaseItem disconnects and clears the connector, so the
						// next purchase call starts from a fresh LicenseManager.
						if (billingConnector != null)
							billingConnector.disconnect();
						billingConnector = null;
					}
			}

		}, error);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Item id 55 is the value onOptionsItemSelected matches to open the web page.
		MenuItem i = menu.add(Menu.NONE, 55, 1, R.string.support);
		i.setIcon(R.drawable.me).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		supportView = inflater.inflate(R.layout.support_us, container, false);
		final Activity activity = getActivity();

		// Fills the preferences field, which stays null until the view has been created.
		preferences = SystemUtils.getPreferences(activity);

		final ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
		actionBar.setBackgroundDrawable(activity.getDrawable(R.drawable.actionbar_background));

		final SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.support));
		final ForegroundColorSpan fcs = new ForegroundColorSpan(activity.getColor(R.color.onPrimary));
		// The span covers index 0 to the full length, so the whole title is drawn in the onPrimary
		// colour. INCLUSIVE_INCLUSIVE also extends it to text inserted at either end.
		sb.setSpan(fcs, 0, sb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		actionBar.setTitle(sb);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
		cardContainer = supportView.findViewById(R.id.cardView);
		supportView.findViewById(R.id.shop).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				purchase("coffee1");
			}
		});
		supportView.findViewById(R.id.rate).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String marketUrl = "market://details?id=" + activity.getPackageName();
				final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse(marketUrl));
				// Tries the market: scheme first. If no activity handles it, the code falls back
				// to the https store page for the same package.
				try {
					startActivity(marketIntent);
				} catch (final ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
				}
			}
		});
		supportView.findViewById(R.id.share).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View view) {
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
				String text = getString(R.string.store_short);
				text += "\n\n";
				text += "https://play.google.com/store/apps/details?id=";
				text += getContext().getPackageName();
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(Intent.createChooser(sendIntent, getString(R.string.support_share)));
			}
		});
		supportView.findViewById(R.id.shop3).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				purchase("coffee3");
			}
		});
		snackbarHolder = supportView.findViewById(R.id.snackbarHolder);
		return supportView;
	}

	@Override
	public void onDestroy() {
		// Only when a connection exists: disconnect, clear the field, and unregister from the
		// activity so it stops forwarding results here.
		if (billingConnector != null) {
			billingConnector.disconnect();
			billingConnector = null;
			((ResultCallbackHost) getActivity()).setActivityResultListener(null);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
		// Up navigation is consumed with no action; returning true marks the item as handled.
		case android.R.id.home:
			return true;
		case 55:
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://www.app-developer.example"));
			// A missing browser is ignored without any message, and the item still counts as
			// handled.
			try {
				startActivity(intent);
			} catch (final ActivityNotFoundException e) {
			}

			return true;
		}
		// Any other item id is left for other handlers.
		return false;
	}

	/**
	 * Card view looked up in onCreateView; null until then.
	 */
	public ViewGroup cardContainer;
	public SharedPreferences preferences = null;

}

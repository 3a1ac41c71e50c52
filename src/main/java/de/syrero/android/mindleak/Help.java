/*
 * Shows the help screen. onCreate styles the action bar, loads the help layout and gives each
 * row's icon and its text label one shared click listener, so a tap on either does the same thing.
 * Rows either start a fragment screen through SimpleFragmentActivity, with the fragment class
 * passed as an extra, or open an external URI with ACTION_VIEW, or call showDialog, which the
 * platform routes to onCreateDialog by id. The setup screen is started for a result, and
 * onActivityResult closes Help when that screen returns result code 1. The diagnose row gathers
 * device, app and stored-preference data into an email body and passes it to a chooser.
 */
package de.syrero.android.mindleak;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import de.syrero.android.core.widget.SimpleFragmentActivity;
import de.syrero.android.mindleak.util.LeakAnalyzer;
import de.syrero.android.mindleak.util.SystemUtils;
import de.syrero.android.mindleak.widget.LegalFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Help extends AppCompatActivity implements ExcludedApps {

	/**
	 * Ids passed to showDialog and matched in onCreateDialog; any other id makes onCreateDialog
	 * return null.
	 */
	private static final int DIALOG_ABOUT = 6;
	private static final int DIALOG_HOWTO_GENERAL = 31;

	/**
	 * Holds the image view of the most recently built how-to dialog. That dialog hides the image
	 * when it is built.
	 */
	ImageView imageHowTo;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 99 belongs to the setup screen started from the privacy row. A result code
		// of 1 from it closes Help, and any other result leaves it open. Other request codes go to
		// the superclass.
		switch (requestCode) {
			case 99:
				if (resultCode == 1) {
					finish();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme must provide an action bar, because getSupportActionBar returns null otherwise
		// and the next line would fail.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getDrawable(R.drawable.actionbar_background));
		// The span covers the whole title, from 0 to its length, so every character is drawn in
		// the onPrimary color.
		SpannableStringBuilder title = new SpannableStringBuilder(getString(R.string.help));
		title.setSpan(new ForegroundColorSpan(getColor(R.color.onPrimary)), 0, title.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		actionBar.setTitle(title);
		// The back arrow arrives in onOptionsItemSelected as android.R.id.home, which finishes
		// this activity.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);

		setContentView(R.layout.help);
		// While this screen is in front, the hardware volume keys adjust the notification stream.
		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

		// The button and label locals are reused for every row below. Each pair is looked up and
		// then given the same listener.
		View button = findViewById(R.id.help_privacy);
		View label = findViewById(R.id.help_privacyTV);
		OnClickListener onClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				{
					// The fragment class is passed both as a Class extra and as its name. The
					// screen is started for a result under code 99 so that onActivityResult can
					// react when it closes.
					Intent intent = new Intent(Help.this, SimpleFragmentActivity.class);
					intent.putExtra("class", SetupFragment.class);
					intent.putExtra("className", SetupFragment.class.getName());
					startActivityForResult(intent, 99);
				}
			}
		};
		button.setOnClickListener(onClick);
		label.setOnClickListener(onClick);

		button = findViewById(R.id.help_news);
		label = findViewById(R.id.help_newsTV);
		onClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent action = new Intent(Intent.ACTION_VIEW);
				action.setData(Uri.parse("https://twitter.com/exampleapp"));
				// ActivityNotFoundException is swallowed, so a tap does nothing when no app can
				// view the URI.
				try {
					startActivity(action);
				} catch (ActivityNotFoundException ignored) {
				}
			}
		};
		button.setOnClickListener(onClick);
		label.setOnClickListener(onClick);

		button = findViewById(R.id.help_info);
		label = findViewById(R.id.help_infoTV);
		onClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The platform calls onCreateDialog the first time this id is shown, and it reuses
				// that dialog on later calls until removeDialog is called.
				showDialog(DIALOG_ABOUT);
			}
		};
		button.setOnClickListener(onClick);
		label.setOnClickListener(onClick);

		button = findViewById(R.id.help_legal);
		label = findViewById(R.id.help_legalTV);
		onClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Help.this, SimpleFragmentActivity.class);
				// Unlike the setup and support rows, only the Class extra is set here, and no
				// result is requested.
				intent.putExtra("class", LegalFragment.class);
				startActivity(intent);
			}
		};

		button.setOnClickListener(onClick);
		label.setOnClickListener(onClick);

		label = findViewById(R.id.help_moreAppsTV);
		button = findViewById(R.id.help_moreApps);
		onClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The target URI comes from the moreApps string resource rather than from code.
				String moreApps = getString(R.string.moreApps);
				Intent action = new Intent(Intent.ACTION_VIEW);
				action.setData(Uri.parse(moreApps));
				try {
					startActivity(action);
				} catch (ActivityNotFoundException ignored) {
				}
			}
		};
		label.setOnClickListener(onClick);
		button.setOnClickListener(onClick);

		label = findViewById(R.id.help_howtoTV);
		button = findViewById(R.id.help_howto);
		onClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_HOWTO_GENERAL);
			}
		};
		label.setOnClickListener(onClick);
		button.setOnClickListener(onClick);

		label = findViewById(R.id.help_supportUsTV);
		button = findViewById(R.id.help_supportUs);
		onClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				{
					// Started without a result, so closing this screen never reaches
					// onActivityResult.
					Intent intent = new Intent(Help.this, SimpleFragmentActivity.class);
					intent.putExtra("class", SupportFragment.class);
					intent.putExtra("className", SupportFragment.class.getName());
					startActivity(intent);
				}
			}
		};
		label.setOnClickListener(onClick);
		button.setOnClickListener(onClick);

		label = findViewById(R.id.help_diagnoseTV);
		button = findViewById(R.id.help_diagnose);
		onClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// These are the fallbacks when the package lookup fails: "unknown" and -1 then
				// appear in both the body and the subject.
				String version = "unknown";
				int versionCode = -1;
				try {
					PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
					version = pi.versionName;
					versionCode = pi.versionCode;
				} catch (PackageManager.NameNotFoundException ignored) {
				}

				SharedPreferences prefs = SystemUtils.getPreferences(Help.this);

				StringBuilder sb = new StringBuilder();
				// The body starts with two blank lines and the diagnostic message, then a dashed
				// header and key=value lines. A matching footer repeats the message after the
				// data.
				sb.append("\n\n");
				String intro = Help.this.getText(R.string.help_diagnosticMessage).toString() + "\n\n---------- "
						+ Help.this.getText(R.string.help_diagnosticData).toString() + " ----------\n";
				sb.append(intro);
				Locale dl = Locale.getDefault();
				sb.append("\ndevice.lang=").append(dl.getLanguage()).append('_').append(dl.getCountry());
				sb.append("\ndevice.android=").append(Build.VERSION.RELEASE);
				sb.append("\ndevice.android.level=").append(Build.VERSION.SDK_INT);
				sb.append("\ndevice.model=").append(Build.MODEL);
				sb.append("\ndevice.manufacturer=").append(Build.MANUFACTURER);
				sb.append("\ndevice.brand=").append(Build.BRAND);
				sb.append("\ndevice.timezone=").append(TimeZone.getDefault().getID());
				// Written as raw epoch milliseconds, not as a formatted date.
				sb.append("\ndevice.time=").append(System.currentTimeMillis());
				sb.append("\ndevice.launcher=").append(SystemUtils.getHomePackage(Help.this));
				sb.append("\napp.version=").append(version).append(" (").append(versionCode).append(")");
				sb.append("\napp.externalStorage=").append(SystemUtils.isOnExternalStorage(Help.this));

				// A preference that is not stored is written as the key followed by an equals sign
				// and no value.
				sb.append("\n\n").append("lastShow").append('=').append(prefs.getString("lastShow", ""));
				sb.append("\n").append("lastHide").append('=').append(prefs.getString("lastHide", ""));

				sb.append("\n\n").append("lastShowPrevious").append('=').append(prefs.getString("lastShowPrevious", ""));
				sb.append("\n").append("lastHidePrevious").append('=').append(prefs.getString("lastHidePrevious", ""));

				sb.append("\n\ndebug=").append(LeakAnalyzer.buildReport(Help.this));

				String outro = "\n---------- " + Help.this.getText(R.string.help_diagnosticData).toString()
						+ " ----------\n\n" + Help.this.getText(R.string.help_diagnosticMessage).toString() + "\n\n";
				sb.append(outro);

				Intent intent;
				// Below API 26 the address goes in the mailto URI of an ACTION_SENDTO intent. From
				// API 26 on, ACTION_SEND carries the address in EXTRA_EMAIL, and the mailto
				// selector limits matching to apps that handle mailto.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@app.example", null));
				} else {
					intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@app.example" });
					intent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
				}
				// The subject is the app name, the version and the device model in parentheses;
				// for example, with versionName 2.0 it reads as the name, then 2.0, then (model).
				intent.putExtra(Intent.EXTRA_SUBJECT,
						getString(R.string.app_name) + " " + version + " (" + Build.MODEL + ")");
				intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
				try {
					// The send intent is wrapped in a chooser titled by help_contact. If no
					// handler is found, nothing happens.
					startActivity(Intent.createChooser(intent, getText(R.string.help_contact)));
				} catch (ActivityNotFoundException ignored) {
				}
			}
		};
		label.setOnClickListener(onClick);
		button.setOnClickListener(onClick);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		// Only the two known ids assign builder and reach builder.create below. Any other id
		// returns null.
		switch (id) {
			case DIALOG_ABOUT: {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.about_dialog, null);
				// The title is the app name plus versionName when the package lookup succeeds. If
				// the lookup fails, only the name is shown and a warning is logged.
				String title = getText(R.string.app_name).toString();
				try {
					String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					title += " " + version;
				} catch (PackageManager.NameNotFoundException e) {
					Log.w("mindleak", e);
				}
				// The current year, formatted as four digits, fills the format placeholder in
				// help_aboutText. The text is then parsed as HTML, and LinkMovementMethod makes
				// its links tappable.
				SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy");
				String message = String.format(getString(R.string.help_aboutText), simpleDateformat.format(new Date()));
				TextView aboutText = layout.findViewById(R.id.hint);
				aboutText.setText(Html.fromHtml(message));
				aboutText.setMovementMethod(LinkMovementMethod.getInstance());
				builder = new AlertDialog.Builder(Help.this);
				// The about dialog is only dismissed, never removed. The managed instance is
				// therefore shown again on the next showDialog(DIALOG_ABOUT) without being
				// rebuilt, and it keeps the year and version from when it was first created.
				builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				}).setTitle(title).setIcon(R.drawable.ic_info_black_24dp).setView(layout);
				break;
			}

			case DIALOG_HOWTO_GENERAL: {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.howto_dialog, null);

				((TextView) layout.findViewById(R.id.hint)).setText(R.string.info_details);
				imageHowTo = layout.findViewById(R.id.image);
				// The image is hidden, so only the info_details text shows.
				imageHowTo.setVisibility(View.GONE);

				builder = new AlertDialog.Builder(this);
				builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// removeDialog discards the managed instance. Each later
						// showDialog(DIALOG_HOWTO_GENERAL) therefore goes through onCreateDialog
						// again and inflates a fresh layout.
						removeDialog(DIALOG_HOWTO_GENERAL);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						removeDialog(DIALOG_HOWTO_GENERAL);
					}
				}).setTitle(R.string.help_howto).setIcon(R.drawable.ic_wb_incandescent_black_24dp).setView(layout);
				break;
			}

			default:
				return null;
		}

		return builder.create();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow enabled in onCreate only finishes this activity. Every other item goes
			// to the superclass.
			case android.R.id.home: {
				finish();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}
}

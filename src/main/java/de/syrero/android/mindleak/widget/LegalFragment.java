package de.syrero.android.mindleak.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import de.syrero.android.mindleak.R;

/**
 * Shows the legal notes (licences of the parts the app is built on) as plain text.
 */
public class LegalFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Context context = getActivity();

    View vg = inflater.inflate(R.layout.legal, container, false);

    TextView text = vg.findViewById(R.id.legalText);
    text.setText(R.string.legal_text);

    // Same action bar as the other screens of Help: background and a bold onPrimary title.
    if (context instanceof AppCompatActivity) {
      ActionBar bar = ((AppCompatActivity)context).getSupportActionBar();
      bar.setBackgroundDrawable(context.getDrawable(R.drawable.actionbar_background));
      SpannableStringBuilder ssb = new SpannableStringBuilder(getText(R.string.legal_title));
      ForegroundColorSpan fgcs = new ForegroundColorSpan(context.getColor(R.color.onPrimary));
      StyleSpan bss = new StyleSpan(Typeface.BOLD);
      ssb.setSpan(fgcs, 0, ssb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
      ssb.setSpan(bss, 0, ssb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

      bar.setTitle(ssb);
      bar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
    }

    return vg;
  }
}

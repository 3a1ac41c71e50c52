package de.syrero.android.mindleak.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.syrero.android.mindleak.R;

/**
 * Shows the legal notes (licences of the parts the app is built on) as plain text.
 */
public class LegalFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View vg = inflater.inflate(R.layout.legal, container, false);

    TextView text = vg.findViewById(R.id.legalText);
    text.setText(R.string.legal_text);

    return vg;
  }
}

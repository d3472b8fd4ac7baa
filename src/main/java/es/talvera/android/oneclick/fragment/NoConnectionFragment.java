/*
 * Displays a static no-connection layout and sets both of its text views to the Verdana font from
 * the Fonts singleton; it has no behaviour beyond display.
 */
package es.talvera.android.oneclick.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.singleton.Fonts;

public class NoConnectionFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(
        R.layout.activity_noconnection,
        container,
        false);

    TextView noconnectionActivity_Text1 = (TextView) view
        .findViewById(R.id.noconnectionActivity_Text1);
    // getActivity() is non-null here because onCreateView runs while the fragment is attached.
    noconnectionActivity_Text1.setTypeface(Fonts.getInstance(getActivity())
        .getVerdanaFont());

    TextView noconnectionActivity_Text2 = (TextView) view
        .findViewById(R.id.noconnectionActivity_Text2);
    noconnectionActivity_Text2.setTypeface(Fonts.getInstance(getActivity())
        .getVerdanaFont());

    return view;
  }

}

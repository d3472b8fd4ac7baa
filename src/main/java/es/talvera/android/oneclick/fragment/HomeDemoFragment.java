/*
 * Inflates the activity_homedemo layout without attaching it to the container and adds no logic;
 * the empty constructor lets the framework recreate the fragment.
 */
package es.talvera.android.oneclick.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.talvera.android.oneclick.R;

public class HomeDemoFragment extends Fragment {

    public HomeDemoFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_homedemo, container, false);
    }
}

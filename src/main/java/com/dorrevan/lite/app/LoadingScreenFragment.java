package com.dorrevan.lite.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pririlix.sunsurveyorlite.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class LoadingScreenFragment extends Fragment {

    /**
     * Fragments need a public no-argument constructor so the system can recreate them after a
     * configuration change or process death.
     */
    public LoadingScreenFragment() {
        // Required empty public constructor
    }

    /**
     * Inflates the layout without attaching it to the container, because the fragment manager adds
     * the view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_loading_screen, container, false);
    }
}

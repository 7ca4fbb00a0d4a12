package com.dorrevan.lite.app.module.ephemeris;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pririlix.sunsurveyorlite.R;

/**
 * Fragment that shows the upgrade text and a button that opens the full app's store page.
 */
public class EphemerisUpgradeFragment extends Fragment {
	
	/**
	 * Default constructor.
	 */
	public EphemerisUpgradeFragment() { };
    
    /**
     * Initialize a new instance of the fragment.
     * @return A new instance of the fragment.
     */
    public static EphemerisUpgradeFragment newInstance() {
    	return new EphemerisUpgradeFragment();
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getArguments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_ephemeris_upgrade, container, false);

        // The button opens the store link as a plain view intent; the page's content comes from
        // the fragment_ephemeris_upgrade layout.
        view.findViewById(R.id.lite_pane_unlock_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is read from resources, so each build flavour can point at its own
                // store page.
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getActivity().getResources().getString(R.string.link_market_full))));
            }
        });
		
		return view;
	}
}

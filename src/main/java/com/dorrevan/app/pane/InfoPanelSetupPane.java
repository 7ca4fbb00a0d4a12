/*
 * Shows a single button that opens the InfoPaneSetup activity; the info pane pager returns it as
 * the trailing setup page.
 */
package com.dorrevan.app.pane;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.module.preferences.InfoPaneSetup;

public class InfoPanelSetupPane extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.pane_info_panel_setup, container, false);
        view.findViewById(R.id.pane_info_panel_setup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActivity() is read at click time, so the fragment must still be attached when
                // the button is pressed.
                getActivity().startActivity(new Intent(getActivity(), InfoPaneSetup.class));
            }
        });
        return view;
    }
}

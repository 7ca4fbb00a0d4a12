/*
 * Shows the change log page by inflating a layout that holds a ChangeLogListView. This fragment
 * adds only a bottom inset to that list.
 */
package com.dorrevan.app.module.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.util.WindowInsetsHelper;

import it.gmariotti.changelibs.library.view.ChangeLogListView;

@SuppressWarnings("deprecation")
public class WhatsNewFragment extends Fragment {

    public static WhatsNewFragment newInstance() {
        WhatsNewFragment fragment = new WhatsNewFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retained across configuration changes, while the layout is inflated again on each call.
        setRetainInstance(true);
        View top = inflater.inflate(R.layout.fragment_help_tab_whatsnew, container, false);

        ChangeLogListView view = (ChangeLogListView) top.findViewById(R.id.view);
        // If the layout has no view with this id, no listener is set and the list gets no bottom
        // padding.
        if (view != null) {
            ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
                WindowInsetsHelper.applyBottomInsetToView(view, insets);
                return insets;
            });
        }
        return top;
    }
}

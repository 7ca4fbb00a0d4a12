/*
 * Shows the map help page: a bold disclaimer, then the HTML from the help_map raw resource, then
 * the shared footer, parsed by Html.fromHtml into one scrolling text view whose links respond to
 * taps.
 */
package com.dorrevan.app.module.help;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.pririlix.sunsurveyorcore.utility.ActivityLocationSettings;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.util.WindowInsetsHelper;

@SuppressWarnings("deprecation")
public class MapHelpFragment extends Fragment {

    public static MapHelpFragment newInstance() {
        MapHelpFragment fragment = new MapHelpFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instance survives configuration changes, and the view below is rebuilt on each call.
        setRetainInstance(true);
        View top = inflater.inflate(R.layout.fragment_help_tab, container, false);

        TextView textView = (TextView) top.findViewById(R.id.help_text);
        // The disclaimer, the resource body and the footer are joined before parsing, so they form
        // one continuous block of HTML.
        textView.setText(Html.fromHtml(Help.HTML_OPEN_TAG + "<b>" + getString(R.string.lite_help_disclaimer) + "</b><br/><br/>" +
                ActivityLocationSettings.readRawResource(getActivity(), R.raw.help_map) +
                Help.buildFooterHtml(getContext())));
        textView.setLinksClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        ScrollView scroll = (ScrollView) top.findViewById(R.id.help_scrollview);
        // The bottom inset is applied only when the layout has the scroll view, which keeps the
        // last lines above the navigation bar.
        if (scroll != null) {
            ViewCompat.setOnApplyWindowInsetsListener(scroll, (v, insets) -> {
                WindowInsetsHelper.applyBottomInsetToView(scroll, insets);
                return insets;
            });
        }
        return top;
    }
}

/*
 * Shows the About help page as one scrolling text view: a bold disclaimer, then the HTML read from
 * the help_about raw resource, then the shared footer from Help.buildFooterHtml, all parsed
 * together by Html.fromHtml.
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
public class AboutFragment extends Fragment {

    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instance is kept across configuration changes, but its view is still inflated again
        // each time.
        setRetainInstance(true);
        View top = inflater.inflate(R.layout.fragment_help_tab, container, false);
        TextView textView = (TextView) top.findViewById(R.id.help_text);
        textView.setText(Html.fromHtml(Help.HTML_OPEN_TAG + "<b>" + getString(R.string.lite_help_disclaimer) + "</b><br/><br/>" +
                ActivityLocationSettings.readRawResource(getActivity(), R.raw.help_about) +
                    Help.buildFooterHtml(getContext())));
        // LinkMovementMethod makes the anchor spans in the parsed HTML respond to taps.
        textView.setLinksClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        ScrollView scroll = (ScrollView) top.findViewById(R.id.help_scrollview);
        // The bottom inset pads the scroll view so the last lines clear the navigation bar. If the
        // layout lacks this view, the padding is skipped.
        if (scroll != null) {
            ViewCompat.setOnApplyWindowInsetsListener(scroll, (v, insets) -> {
                WindowInsetsHelper.applyBottomInsetToView(scroll, insets);
                return insets;
            });
        }
        return top;
    }
}

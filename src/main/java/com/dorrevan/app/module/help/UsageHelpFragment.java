/*
 * Shows the usage tips page: a bold disclaimer, then the HTML from the help_usage raw resource,
 * then the shared footer from Help, parsed by Html.fromHtml into one scrolling text view with
 * tappable links.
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
public class UsageHelpFragment extends Fragment {

    public static UsageHelpFragment newInstance() {
        UsageHelpFragment fragment = new UsageHelpFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instance is retained across configuration changes, but a new view is inflated on
        // every call.
        setRetainInstance(true);
        View top = inflater.inflate(R.layout.fragment_help_tab, container, false);

        TextView textView = (TextView) top.findViewById(R.id.help_text);
        // The three parts are joined into one HTML string before parsing, so the footer follows
        // the resource text directly.
        textView.setText(Html.fromHtml(Help.HTML_OPEN_TAG + "<b>" + getString(R.string.lite_help_disclaimer) + "</b><br/><br/>" +
                ActivityLocationSettings.readRawResource(getActivity(), R.raw.help_usage) +
                Help.buildFooterHtml(getContext())));
        textView.setLinksClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        ScrollView scroll = (ScrollView) top.findViewById(R.id.help_scrollview);
        // The bottom inset keeps the end of the text clear of the navigation bar. It is skipped
        // when the scroll view is missing.
        if (scroll != null) {
            ViewCompat.setOnApplyWindowInsetsListener(scroll, (v, insets) -> {
                WindowInsetsHelper.applyBottomInsetToView(scroll, insets);
                return insets;
            });
        }
        return top;
    }
}

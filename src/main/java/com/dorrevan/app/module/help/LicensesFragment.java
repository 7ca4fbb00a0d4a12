/*
 * Shows the credits and license notices as one fixed HTML string written in code rather than read
 * from a resource, so this text is the same in every language. It reuses Help's opening tag and
 * closes its own body and html tags, so no footer is added. Links are made tappable through
 * LinkMovementMethod. The scroll view gets a bottom inset like the other help pages, but it is
 * found under its own id in a separate layout.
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

import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.util.WindowInsetsHelper;

@SuppressWarnings("deprecation")
public class LicensesFragment extends Fragment {

    public static LicensesFragment newInstance() {
        LicensesFragment fragment = new LicensesFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instance is kept across configuration changes, while onCreateView still builds a new
        // view each time.
        setRetainInstance(true);
        View top = inflater.inflate(R.layout.fragment_help_tab_licenses, container, false);
        TextView textView = (TextView) top.findViewById(R.id.help_text);

        // Notices are separated by pairs of <br/>, which Html.fromHtml turns into blank lines. To
        // change a notice, edit this literal and keep its inner quotes escaped.
        String licenseText = Help.HTML_OPEN_TAG + "Uses Drag Sort ListView - Copyright 2012 Dana Holt<br/>" +
            "<br/>Uses ChangeLog Library - Copyright 2013-2014 Robin Vale<br/>" +
            "<br/>Uses Android View Pager Indicator - Copyright 2012 Casey Ford, Copyright 2011 Morgan Lind, Copyright 2011 Jamie Rowe<br/>" +
            "<br/>Uses Simple KML -  Copyright 2012 Ekito - http://www.ekito.fr/<br/>" +
            "<br/>Uses OkHttP - Copyright 2019 Square, Inc.<br/>" +
            "<br/>Uses HSV-Alpha Color Picker for Android - Copyright 2015 Taylor Reed<br/>" +
            "<br/>The above are all licensed under the Apache 2.0 License: <br/>" +
            "<br/>Licensed under the Apache License, Version 2.0 (the \"License\"); you may not use this file except in compliance with the License. You may obtain a copy of the License at http://www.apache.org/licenses/LICENSE-2.0" +
            "<br/><br/>Unless required by applicable law or agreed to in writing, software distributed under the License is distributed on an \"AS IS\" BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. See the License for the specific language governing permissions and limitations under the License.<br/>" +
            "<br/>\"The Milky Way panorama\" - http://www.eso.org/public/images/eso0932a/ - Credit: ESO/P. Lane - modified for use - via Creative Commons Attribution 4.0 International License (http://creativecommons.org/licenses/by/4.0/)<br/>" +
            "<br/>\"Night Sky - Milky Way\" image - https://photos.example/21042116259/ - Credit: Avery Cole - modified for use - via Creative Commons Attribution 2.0 Generic (CC BY 2.0) (https://creativecommons.org/licenses/by/2.0/)<br/>" +
            "<br/>Moon image credit: NASA<br/>" +
            "<br/>Moon 3D map credit: NASA's Scientific Visualization Studio</body></html>";

        textView.setText(Html.fromHtml(licenseText));
        textView.setLinksClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // This layout uses a different scroll id from the other pages. A null result skips the
        // listener, and the text then gets no bottom padding.
        ScrollView scroll = (ScrollView) top.findViewById(R.id.help_licenses_scrollview);
        if (scroll != null) {
            ViewCompat.setOnApplyWindowInsetsListener(scroll, (v, insets) -> {
                WindowInsetsHelper.applyBottomInsetToView(scroll, insets);
                return insets;
            });
        }
        return top;
    }
}

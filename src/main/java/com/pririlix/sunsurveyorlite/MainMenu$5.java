/*
 * Upgrade button handler on the main menu: it logs an analytics event, then starts a view intent
 * on the full-version market link read from resources.
 */
package com.pririlix.sunsurveyorlite;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.flurry.android.FlurryAgent;

final class MainMenu$5 implements View.OnClickListener {

    final MainMenu menu;

    MainMenu$5(MainMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onClick(View v) {
        FlurryAgent.onEvent("Action_Upgrade_Main");
        Intent market_intent = new Intent(Intent.ACTION_VIEW);
        market_intent.setData(Uri.parse(menu.getResources().getString(R.string.link_market_full)));
        menu.startActivity(market_intent);
    }
}

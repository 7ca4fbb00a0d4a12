/*
 * Hosts the help screen as three tabs (about, tips, full features) whose fragments are paged by
 * HelpTabAdapter over a TabHost and ViewPager. The starting tab comes from a tabNumber extra when
 * another screen asks for one, else from the tag saved in onSaveInstanceState, else the first tab.
 * The options menu links to other screens and to the what's-new dialog, which is static so other
 * screens can open it too. Analytics sessions are opened in onStart and closed in onStop.
 */
package com.pririlix.sunsurveyorlite;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TabHost;

import com.flurry.android.FlurryAgent;
import com.pririlix.sunsurveyorlite.fragments.AboutFragment;
import com.pririlix.sunsurveyorlite.fragments.ProFeaturesFragment;
import com.pririlix.sunsurveyorlite.fragments.TipsFragment;
import com.pririlix.sunsurveyorcore.preferences.PreferenceUtils;
import com.pririlix.sunsurveyorcore.util.TextLoader;

@SuppressLint("NewApi")
public class Help extends FragmentActivity {
  private TabHost tabHost;
  private ViewPager pager;
  /**
   * Connects the tab host and pager, so both must exist before it is created.
   */
  private HelpTabAdapter tabAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Only Honeycomb and later have an action bar; its up arrow reaches finish() via
    // android.R.id.home.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      ActionBar actionBar = getActionBar();
      if (actionBar != null) {
        actionBar.setDisplayHomeAsUpEnabled(true);
      }
    }

    setContentView(R.layout.act_help);

    this.tabHost = (TabHost)findViewById(android.R.id.tabhost);
    // setup() must run before any tab is added to a TabHost found in a layout.
    this.tabHost.setup();
          
    this.pager = (ViewPager)findViewById(R.id.pager);

    this.tabAdapter = new HelpTabAdapter( this, this.tabHost, this.pager );

    // Tabs are added in a fixed order, so tabNumber 0, 1 and 2 mean about, tips and full features.
    this.tabAdapter.addTab(this.tabHost.newTabSpec("about")
      .setIndicator(getResources().getString(R.string.tab_help_title_about), getResources().getDrawable(R.drawable.ic_tab_about)), 
      AboutFragment.class);
        
    this.tabAdapter.addTab(this.tabHost.newTabSpec("tips")
      .setIndicator(getResources().getString(R.string.tab_help_title_tips), getResources().getDrawable(R.drawable.ic_tab_tips)), 
      TipsFragment.class);
        
    this.tabAdapter.addTab(this.tabHost.newTabSpec("pro_features")
      .setIndicator(getResources().getString(R.string.tab_help_title_full), getResources().getDrawable(R.drawable.ic_tab_pro)), 
      ProFeaturesFragment.class);

    // An intent carrying tabNumber opens that tab whenever the activity is created, including
    // after recreation, because the intent keeps its extras.
    Bundle extras = this.getIntent().getExtras();

    if (extras != null && extras.containsKey("tabNumber")) {
      int tabNumber = extras.getInt("tabNumber");
      this.tabHost.setCurrentTab(tabNumber);
    } else if ( savedInstanceState != null ) {
      this.tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
    } else {
      // Fresh start without a request opens the about tab.
      this.tabHost.setCurrentTab(0);
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.menu_help, menu);
    return true;
  }

  /**
   * Every item reports the selection as handled, including ids not listed here.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      // Opens the link from the link_market_more string in whatever app handles the view intent.
      case R.id.menu_more_apps:
        FlurryAgent.onEvent("Action_More_Apps");
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getResources().getString(R.string.link_market_more)));
        startActivity(intent);
        break;
      case R.id.menu_preferences:
        startActivity(new Intent(this, Preferences.class));
        break;
      case R.id.menu_compass_calibration:
        startActivity(new Intent(this, CompassCalibration.class));
        break;
      case R.id.menu_whats_new:
        Help.showWhatsNewDialog(this);
        break;
    }
    return true;
  }

  /**
   * Builds a dialog from the "whatsnewnote" text; because it can't be cancelled, only OK closes it
   * and records that it was seen.
   */
  public static void showWhatsNewDialog(final Context context) {
    Dialog dialog = new AlertDialog.Builder(context).
        setMessage(TextLoader.load(context, "whatsnewnote")).
        setCancelable(false).
        setPositiveButton(R.string.dialog_gen_ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // The seen flag is keyed by the version name string, so each new version name starts
            // out unseen; commit writes it before the method returns.
            sp.edit().putBoolean("whats_new_seen_" + context.getResources().getString(R.string.version_name), true).commit();
            // Then has PreferenceUtils refresh for this context, after the flag is written.
            PreferenceUtils.refresh(context);
          }
        }).create();
    // The title bar is removed before the dialog is shown, as window features can only be
    // requested before that.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.show();
  }  

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The tab tag saved here is what onCreate restores when no tabNumber extra is present.
    outState.putString("tab", this.tabHost.getCurrentTabTag() );
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    // Only this screen asks the analytics library to capture uncaught exceptions before the
    // session starts.
    FlurryAgent.setCaptureUncaughtExceptions(true);
    FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
    FlurryAgent.onEvent("Activity_Help");
  }

  @Override
  protected void onStop() {
    super.onStop();

    FlurryAgent.onEndSession(this);
  }
}

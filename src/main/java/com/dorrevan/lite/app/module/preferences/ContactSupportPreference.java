/*
 * Preference that, when tapped, opens a chooser for sending a support email prefilled with app
 * version, OS, device, locale and time zone details. All three constructors attach the same click
 * listener, and the static sendSupportEmail needs only a Context.
 */
package com.dorrevan.lite.app.module.preferences;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.preference.Preference;

import com.pririlix.sunsurveyorlite.R;

import java.util.TimeZone;

public class ContactSupportPreference extends Preference {
  public ContactSupportPreference(Context context) {
    super(context);
    setupClickListener(context);
  }

  public ContactSupportPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setupClickListener(context);
  }

  public ContactSupportPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupClickListener(context);
  }

  private void setupClickListener(final Context context) {
    setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        sendSupportEmail(context);
        // Returning true marks the click as handled.
        return true;
      }
    });
  }

  public static void sendSupportEmail(Context context) {
    StringBuilder builder = new StringBuilder();
    String version = "";
    try {
      // versionCode is appended in parentheses; if the package lookup fails, the suffix stays
      // empty and the email is still sent.
      version = " (" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + ")";
    } catch (PackageManager.NameNotFoundException e) {
      //shouldn't happen
    }
    // The body opens with a diagnostics block, then a separator and blank lines for the user's own
    // text.
    builder.append("Sun Surveyor Lite v" + context.getString(R.string.version_name) + version
            + "\nOS Version: " + Build.VERSION.RELEASE
            + " (" + Build.VERSION.SDK_INT + ")"
            + " kernel: " + System.getProperty("os.version")
            + "\nDevice: " + Build.BRAND + " / " + Build.MODEL + " (" + Build.DEVICE + ")"
            + "\nLocale: " + context.getResources().getConfiguration().locale +
            " / Device TimeZone:  " + TimeZone.getDefault().getID()
            + " (" + TimeZone.getDefault().getID() + ") \n-----\n\n"
    );
    String m_Subject = "Sun Surveyor Lite (Android) Support";
    String m_Text = builder.toString();
    String m_Chooser = context.getString(R.string.act_main_menu_contact_support);
    String m_Email = "help@support.example";

    // The mailto SENDTO intent is set as selector so only email apps are offered, while the SEND
    // intent carries recipient, subject and body as extras.
    Intent intentEmail = new Intent(Intent.ACTION_SENDTO);

    // Each part is Uri-encoded so spaces and newlines in the body survive inside the mailto URI.
    intentEmail.setData(Uri.parse(
            "mailto:" + Uri.encode(m_Email) +
                    "?subject=" + Uri.encode(m_Subject) +
                    "&body=" + Uri.encode(m_Text)
    ));

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{m_Email});
    intent.putExtra(Intent.EXTRA_SUBJECT, m_Subject);
    intent.putExtra(Intent.EXTRA_TEXT, m_Text);
    intent.setSelector(intentEmail);
    try {
      context.startActivity(Intent.createChooser(intent, m_Chooser));
    } catch (ActivityNotFoundException exc) {
      // Shown when no activity can handle the chooser intent.
      Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_LONG).show();
    }
  }
}

/*
 * Builds and shows the app's alert dialogs as static helpers that each take the calling Activity:
 * a plain message, a notice with a shortcut to app settings, a location summary, a map type picker
 * and an upgrade prompt. Most of them route through DialogHelper.showDialog rather than calling
 * show directly. The location summary reads shared state from the SunMoonDataModel singleton and
 * the address cached by LocationBroker. The map type picker writes its choice to the default
 * shared preferences under "map_type".
 */
package com.dorrevan.lite.app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.ActivityLocationSettings;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.dialog.DialogHelper;
import com.dorrevan.app.services.LocationBroker;
import com.dorrevan.app.util.SunMoonReport;
import com.dorrevan.experience.PreferenceManagerProxy;
import com.dorrevan.lite.app.module.mapv2.MapViewFragment;

import app.prefs.AppPreferenceKeys;
import app.prefs.SettingsManager;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import dialog.AlertDialogBuilder;

public class AppDialogs {

	/**
	 * Show a generic message dialog with ok button
	 */
	public static void showMessageDialog(Activity activity, int messageId) {
		AlertDialog dialog = new AlertDialogBuilder( activity )
				.setMessage(messageId)
				.setCancelable( false )
				.setPositiveButton(R.string.dialog_gen_ok, (dialog1, id) -> {
                    dialog1.cancel();
                } )
				.create();
		// Together with setCancelable(false) above, this leaves the OK button as the only way to
		// close the dialog; back presses and taps outside are ignored.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Show a dialog notifying user that no location sources (using enabled providers) are available
	 */
	public static void showNoLocationSourcesDialog(final Activity activity) {
		final AlertDialog alertDialog = new AlertDialogBuilder(activity)
				.setMessage(R.string.lite_dialog_err_no_location_sources)
				.setNegativeButton(R.string.activity_settings_name,
						(dialog, which) -> {
                            // The dialog is dismissed before the app settings screen opens, so it
                            // is not left over the activity when the user comes back.
                            dialog.dismiss();
                            ActivityLocationSettings.openAppSettings(activity);
                        })
				.setPositiveButton( android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                } )
				.create();

		DialogHelper.showDialog(activity, alertDialog);
	}

    /**
     * Show location info dialog
     */
    public static void showLocationInfoDialog(final Activity activity) {
        // Both values come from shared singletons; location is dereferenced below without a null
        // check, so the model must already hold a location when this is called.
        Location location = SunMoonDataModel.getSharedInstance().getLocation();
        Address address = LocationBroker.getInstance().getAddress();
        // The view is inflated with a null parent because the dialog supplies the container. The
        // text views are filled in after the dialog is shown, which works because the dialog
        // displays this same view instance.
        View contentView = activity.getLayoutInflater().inflate(R.layout.dialog_location_info_material, null);
        final AlertDialog alertDialog = new AlertDialogBuilder(activity)
                .setTitle(DialogHelper.getLocationName(activity))
                .setView(contentView)
                .setPositiveButton(R.string.dialog_gen_close, (dialog, which) -> dialog.dismiss())
                .create();
        DialogHelper.showDialog(activity, alertDialog);

        TextView latitude = (TextView)contentView.findViewById(R.id.dialog_location_info_latitude);
        TextView longitude = (TextView)contentView.findViewById(R.id.dialog_location_info_longitude);
        TextView elevation = (TextView)contentView.findViewById(R.id.dialog_location_info_elevation);
        TextView timezone = (TextView)contentView.findViewById(R.id.dialog_location_info_timezone);
        TextView declination = (TextView)contentView.findViewById(R.id.dialog_location_info_declination);
        TextView location_address = (TextView)contentView.findViewById(R.id.dialog_location_info_address);
        TextView accuracy = (TextView)contentView.findViewById(R.id.dialog_location_info_accuracy);

        // Each coordinate is shown twice: a precise decimal degree value, then the formatted
        // coordinate in parentheses. The boolean is true for the latitude call and false for the
        // longitude call.
        latitude.setText(FormatUtil.formatDegreesPrecise( location.getLatitude()) + " (" + SunMoonReport.formatCoordinate(location.getLatitude(), true, activity.getResources()) + ")");
        longitude.setText(FormatUtil.formatDegreesPrecise(location.getLongitude()) + " (" + SunMoonReport.formatCoordinate(location.getLongitude(), false, activity.getResources()) + ")");
        // Altitude and accuracy are optional on a Location, so "--" is shown when the fix lacks
        // them. Elevation follows the user's unit system, while accuracy is formatted without it.
        if (location.hasAltitude())
            elevation.setText(FormatUtil.formatSignedLength(location.getAltitude(), SettingsManager.getInstance().getUnitSystem()));
        else
            elevation.setText("--");

        if (location.hasAccuracy())
            accuracy.setText(FormatUtil.formatMeters(location.getAccuracy()));
        else
            accuracy.setText("--");

        // Declination comes from the model's computed results, not from the Location fix.
        declination.setText(FormatUtil.formatSignedDegreesTwo(SunMoonDataModel.getSharedInstance().getResults().getMagneticDeclination()));

        // DST status and offset are both evaluated at the model's timestamp rather than at the
        // current time.
        TimeZone tz = SunMoonDataModel.getSharedInstance().getTimeZone();
        // getOffset includes any DST shift at that instant; for example, 19800000 ms divided by
        // 3600000 gives 5.5 hours. The label reads "(offset DST) long name (zone id)", with " DST"
        // present only when inDST is true. inDST also picks the daylight or standard long name in
        // the default locale.
        boolean inDST = tz.inDaylightTime(new Date(SunMoonDataModel.getSharedInstance().getTimestamp()));
        // offset in milliseconds converted to hours
        timezone.setText("(" + FormatUtil.formatUtcOffset( (float) tz.getOffset(SunMoonDataModel.getSharedInstance().getTimestamp()) / 3600000f) + (inDST ? " DST) " : ") ") +
                tz.getDisplayName(inDST, TimeZone.LONG, Locale.getDefault()) + " (" + tz.getID() + ")");

        // Without a cached address, the address field is hidden entirely.
        if (address == null)
            location_address.setVisibility( View.GONE);
        else {
            int lineIndex = 0;

            if ((address.getLocality() == null || "".equals(address.getLocality().trim())) && address.getAddressLine(0) != null && !"".equals(address.getAddressLine(0).trim()))
                // locality is blank so use address line 1 as locality instead
                lineIndex = 1;

            if (address.getMaxAddressLineIndex() >= lineIndex) {
                // Fill the address text box
                String addrStr = address.getAddressLine(lineIndex);

                // if feature name is there and is not the same as the first line of
                // the street address and is not contained in it, then add it to the
                // top of the address
                if (address.getFeatureName() != null &&
                        !"".equals(address.getFeatureName().trim()) &&
                        !address.getFeatureName().equalsIgnoreCase(address.getAddressLine(lineIndex)) &&
                        !addrStr.contains(address.getFeatureName()))
                    addrStr = address.getFeatureName() + "\n" + addrStr;

                // add the rest of the non-blank street address lines to the
                // address string
                for (int i = lineIndex + 1; i < address.getMaxAddressLineIndex() + 1; i++) {
                    if (!"".equals(address.getAddressLine(i).trim())) {
                        addrStr = addrStr + "\n";
                        addrStr = addrStr + address.getAddressLine(i);
                    }
                }

                location_address.setText(addrStr);
            }
            else {
                location_address.setVisibility( View.GONE);
            }
        }
    }

    /**
     * The dialog preselects the stored map type by converting the saved setting to a list
     * position. On a choice, the position is mapped through MapViewFragment.MAP_TYPES to a
     * GoogleMap type constant and then to a stored name.
     */
    public static void showMapTypeDialog(final Activity activity) {
        int mapType = MapViewFragment.mapTypeIndex(SettingsManager.getInstance().getMapType());

        AlertDialog alertDialog = new AlertDialogBuilder(activity)
                .setTitle(R.string.map_type)
                .setSingleChoiceItems(R.array.map_mode_titles, mapType, (dialog, which) -> {
                    // mapTypeName stays empty if MAP_TYPES holds a type not handled by the switch,
                    // and that empty string is then stored.
                    String mapTypeName = "";
                    // The name table is not in constant order: terrain takes MAP_TYPE_NAMES[3] and
                    // hybrid takes [2]. The list titles, MAP_TYPES and the name array must
                    // therefore change together.
                    switch (MapViewFragment.MAP_TYPES[which]) {
                        case GoogleMap.MAP_TYPE_NORMAL:
                            mapTypeName = AppPreferenceKeys.MAP_TYPE_NAMES[0];
                            break;
                        case GoogleMap.MAP_TYPE_SATELLITE:
                            mapTypeName = AppPreferenceKeys.MAP_TYPE_NAMES[1];
                            break;
                        case GoogleMap.MAP_TYPE_TERRAIN:
                            mapTypeName = AppPreferenceKeys.MAP_TYPE_NAMES[3];
                            break;
                        case GoogleMap.MAP_TYPE_HYBRID:
                            mapTypeName = AppPreferenceKeys.MAP_TYPE_NAMES[2];
                            break;
                        default:
                            break;
                    }

                    // commit writes synchronously, so the value is saved before the dialog is
                    // dismissed.
                    SharedPreferences.Editor edit = PreferenceManagerProxy.getDefaultSharedPreferences(activity).edit();
                    edit.putString("map_type", mapTypeName);
                    edit.commit();
                    dialog.dismiss();
                })
                .create();

        DialogHelper.showDialog(activity, alertDialog);
    }

    /**
     * Show an upgrade dialog
     */
    public static void showUpgradeDialog(final Activity activity) {
        // LocationSourceDialogFragment uses this for each of its locked features. The positive
        // button dismisses the dialog, then opens the URL held in the link_market_full string
        // resource with an ACTION_VIEW intent.
        AlertDialog alertDialog = new AlertDialogBuilder(activity)
                .setMessage(R.string.lite_uprade_for_feature)
                .setNegativeButton(R.string.dialog_gen_close, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(R.string.act_main_menu_upgrade, (dialog, which) -> {
                    dialog.dismiss();
                    Intent gotoEquipmentTab = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(activity.getResources().getString(R.string.link_market_full)));
                    activity.startActivity(gotoEquipmentTab);
                })
                .create();

        DialogHelper.showDialog(activity, alertDialog);
    }
}

/*
 * Presents the location source choices as a DialogFragment that runs either as a dialog built in
 * onCreateDialog or as an embedded view from onCreateView; both paths inflate the same layout and
 * call bindButtons. Four of the choices are locked: they show a faded lock icon, and each one
 * dismisses the fragment and opens the upgrade prompt from AppDialogs. The current-location button
 * dispatches a REFRESH_LOCATION event. The always-track switch writes the "app_track_location"
 * preference and, through updateSourceButton, swaps that button between refresh and GPS modes.
 */
package com.dorrevan.lite.app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.services.EventBus;
import com.dorrevan.app.services.LocationBroker;
import com.dorrevan.experience.PreferenceManagerProxy;

import app.prefs.SettingsManager;

import dialog.AlertDialogBuilder;

public class LocationSourceDialogFragment extends DialogFragment {

    /**
     * The fragment takes no arguments, so no arguments bundle is set.
     */
    public static LocationSourceDialogFragment newInstance() {
        LocationSourceDialogFragment newFragment = new LocationSourceDialogFragment();
        return newFragment;
    }

    /**
     * Wires every control under the given layout root. It runs once for each created view, so
     * listeners and icons are set afresh whenever the dialog or embedded view is built.
     */
    private void bindButtons(View view) {
        // Masks screenLayout down to its size class. Large and xlarge screens get the 48dp icons,
        // and all others get the 24dp ones.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        final boolean isBigTablet = (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) || (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);

        final CompoundButton alwaysTrackSwitch = (CompoundButton)view.findViewById(R.id.location_source_always_track);
        Button gpsButton = (Button)view.findViewById(R.id.location_source_search_button);
        Button currentButton = (Button) view.findViewById(R.id.location_source_current_button);
        Button loadButton = (Button) view.findViewById(R.id.location_source_load_button);
        Button saveButton = (Button) view.findViewById(R.id.location_source_save_button);
        Button addressButton = (Button) view.findViewById(R.id.location_source_enter_button);

        // The switch starts from the stored tracking setting. Because it is set before the
        // listener is attached below, this initial check does not fire the listener or rewrite the
        // preference.
        boolean appTrackLocation = SettingsManager.getInstance().isAppTrackLocation();

        alwaysTrackSwitch.setChecked(appTrackLocation);

        // The locked buttons are left enabled so their clicks still reach the upgrade prompt.
        gpsButton.setEnabled(true);
        loadButton.setEnabled(true);
        addressButton.setEnabled(true);
        gpsButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.theme_text_tertiary));
        loadButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.theme_text_tertiary));
        addressButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.theme_text_tertiary));
        saveButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.theme_text_tertiary));

        // locked icons for the features that need the full version
        Drawable drawable = ContextCompat.getDrawable(getContext(), isBigTablet ? R.drawable.ic_lock_white_48dp : R.drawable.ic_lock_white_24dp);
        Drawable drawable2 = ContextCompat.getDrawable(getContext(), isBigTablet ? R.drawable.ic_lock_white_48dp : R.drawable.ic_lock_white_24dp);
        Drawable drawable3 = ContextCompat.getDrawable(getContext(), isBigTablet ? R.drawable.ic_lock_white_48dp : R.drawable.ic_lock_white_24dp);
        Drawable drawable4 = ContextCompat.getDrawable(getContext(), isBigTablet ? R.drawable.ic_lock_white_48dp : R.drawable.ic_lock_white_24dp);
        // An alpha of 76 out of 255 draws the lock at about 30% opacity. Bounds are set by hand
        // because setCompoundDrawables, unlike its WithIntrinsicBounds variant, uses the
        // drawable's current bounds.
        drawable.setAlpha(76);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        gpsButton.setCompoundDrawables(null, drawable, null, null);
        drawable2.setAlpha(76);
        drawable2.setBounds(0, 0, drawable2.getIntrinsicWidth(), drawable2.getIntrinsicHeight());
        loadButton.setCompoundDrawables(null, drawable2, null, null);
        drawable3.setAlpha(76);
        drawable3.setBounds(0, 0, drawable3.getIntrinsicWidth(), drawable3.getIntrinsicHeight());
        addressButton.setCompoundDrawables(null, drawable3, null, null);
        drawable4.setBounds(0, 0, drawable4.getIntrinsicWidth(), drawable4.getIntrinsicHeight());
        saveButton.setCompoundDrawables(null, drawable4, null, null);
        drawable4.setAlpha(76);

        // Gives the current button the icon and label that match the stored tracking state before
        // any toggle happens.
        updateSourceButton(currentButton, isBigTablet, appTrackLocation);

        // Each locked feature closes this dialog first and then shows the upgrade prompt on the
        // hosting activity.
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                AppDialogs.showUpgradeDialog(getActivity());
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                AppDialogs.showUpgradeDialog(getActivity());
            }
        });
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                AppDialogs.showUpgradeDialog(getActivity());
            }
        });
        addressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                AppDialogs.showUpgradeDialog(getActivity());
            }
        });

        currentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Sends REFRESH_LOCATION with a null payload after the dialog closes.
                EventBus.getInstance().dispatch(EventBus.EventType.REFRESH_LOCATION, null);
            }
        });

        final boolean isBigTablet2 = isBigTablet;
        alwaysTrackSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The icon and label update at once, so they match the new state while the dialog
                // stays open, which happens when tracking is turned off.
                updateSourceButton(currentButton, isBigTablet2, isChecked);

                if (isChecked) {
                    // Turning tracking on clears the broker's last device resolution time and
                    // closes the dialog; turning it off leaves the dialog open.
                    LocationBroker.clearLastDeviceResolutionTime();
                    dismiss();
                }

                // The setting is saved synchronously with commit on every toggle, in either
                // direction.
                PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).edit()
                        .putBoolean("app_track_location", isChecked)
                        .commit();
            }
        });

    }

    /**
     * isChecked picks the icon and text: on gives the refresh icon and refresh label, off gives
     * the GPS icon and current-GPS label. Each icon is sized for big tablets or for other screens.
     */
    private void updateSourceButton(Button currentButton, boolean isBigTablet, boolean isChecked) {
        Drawable currentDrawable = null;

        if (isChecked)
            currentDrawable = ContextCompat.getDrawable(getContext(), isBigTablet ? R.drawable.ic_refresh_white_48dp : R.drawable.ic_refresh_white_24dp);
        else
            currentDrawable = ContextCompat.getDrawable(getContext(), isBigTablet ? R.drawable.ic_gps_receiving_white : R.drawable.ic_gps_receiving_white_24);

        currentDrawable.setBounds(0, 0, currentDrawable.getIntrinsicWidth(), currentDrawable.getIntrinsicHeight());
        currentButton.setCompoundDrawables(null, currentDrawable, null, null);
        currentButton.setText(getResources().getString(isChecked ? R.string.dialog_location_source_refresh : R.string.dialog_location_source_current_gps));
    }

    @SuppressLint({"NewApi", "InflateParams"})
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The layout is inflated with a null parent because the AlertDialog supplies the
        // container; the builder applies the location source dialog theme.
        View view = inflater.inflate(R.layout.dialog_location_source, null);
        AlertDialog dialog = new AlertDialogBuilder( getActivity(), R.style.LocationSourceAlertDialogTheme)
                .setTitle(R.string.dialog_location_source_title)
                .setView( view )
                .create();

        bindButtons(view);

        // The window is created unfocusable, so showing it does not take focus before the
        // activity's system UI visibility flags are applied. onShow copies those flags onto the
        // dialog's decor view and only then clears the flag, so the dialog can accept input.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // The flags are captured when the dialog is built, so later changes to the activity's
        // flags before the dialog shows are not picked up.
        final int visFlags = getActivity().getWindow().getDecorView().getSystemUiVisibility();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
             @Override
             public void onShow(DialogInterface dialogInterface) {
                 dialog.getWindow().getDecorView().setSystemUiVisibility(visFlags);
                 dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
             }
         });

        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment shows as a dialog, its content comes from onCreateDialog, so the base
        // implementation is used. Only in embedded mode is the layout inflated and bound here.
        if (getShowsDialog())
            return super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.dialog_location_source, container, false);
        bindButtons(view);

        return view;
    }
}

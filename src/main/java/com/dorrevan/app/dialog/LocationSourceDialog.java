/*
 * Lets the user choose how the location is set: search, load a saved place, enter one by hand,
 * save the current one, or use or refresh the device position, plus a checkbox for always
 * tracking. Each action button closes the dialog and sends a matching EventBus event with no
 * payload. The tracking setting decides which buttons work: while tracking, search, load and enter
 * are disabled and their icons dimmed, and the current-position button becomes a refresh button.
 * The same view setup serves both the dialog form and the embedded view form.
 */
package com.dorrevan.app.dialog;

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
import androidx.preference.PreferenceManager;

import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.services.EventBus;
import com.dorrevan.app.services.LocationBroker;

import app.prefs.SettingsManager;
import dialog.AlertDialogBuilder;

public class LocationSourceDialog extends DialogFragment {
    public static LocationSourceDialog newInstance() {
        return new LocationSourceDialog();
    }

    /**
     * Wires up an inflated layout and is called from both onCreateDialog and onCreateView. The
     * local buttons and drawables are captured by the checkbox listener, which redraws them when
     * tracking is toggled.
     */
    private void initViews(View view) {
        Configuration config = getResources().getConfiguration();
        int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Large and xlarge screen buckets get the 48dp icons, and every other bucket gets the 24dp
        // ones.
        boolean large = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        CompoundButton alwaysTrackCb = (CompoundButton) view.findViewById(R.id.location_source_always_track);
        Button searchButton = (Button) view.findViewById(R.id.location_source_search_button);
        Button currentButton = (Button) view.findViewById(R.id.location_source_current_button);
        Button loadButton = (Button) view.findViewById(R.id.location_source_load_button);
        Button saveButton = (Button) view.findViewById(R.id.location_source_save_button);
        Button enterButton = (Button) view.findViewById(R.id.location_source_enter_button);

        // The initial enabled state and icon look follow the stored tracking setting; save stays
        // enabled in both states.
        boolean isTracking = SettingsManager.getInstance().isAppTrackLocation();
        alwaysTrackCb.setChecked(isTracking);
        searchButton.setEnabled(!isTracking);
        loadButton.setEnabled(!isTracking);
        enterButton.setEnabled(!isTracking);

        Drawable searchIcon = ContextCompat.getDrawable(getContext(), large ? R.drawable.ic_search_white_48dp : R.drawable.ic_search_white_24dp);
        Drawable folderIcon = ContextCompat.getDrawable(getContext(), large ? R.drawable.ic_folder_white_48dp : R.drawable.ic_folder_white_24dp);
        Drawable editIcon = ContextCompat.getDrawable(getContext(), large ? R.drawable.ic_mode_edit_white_48dp : R.drawable.ic_mode_edit_white_24dp);
        Drawable saveIcon = ContextCompat.getDrawable(getContext(), large ? R.drawable.ic_save_white_48dp : R.drawable.ic_save_white_24dp);
        // Disabled icons are drawn at alpha 76 of 255, roughly 30% opacity, and enabled icons at
        // 255, fully opaque. The save icon never has its alpha set.
        final int enabledAlpha = isTracking ? 76 : 255;
        searchIcon.setAlpha(enabledAlpha);
        // setBounds is needed because setCompoundDrawables, unlike the intrinsic-bounds variant,
        // draws with the drawable's current bounds and shows nothing while they are empty.
        searchIcon.setBounds(0, 0, searchIcon.getIntrinsicWidth(), searchIcon.getIntrinsicHeight());
        searchButton.setCompoundDrawables(null, searchIcon, null, null);
        folderIcon.setAlpha(enabledAlpha);
        folderIcon.setBounds(0, 0, folderIcon.getIntrinsicWidth(), folderIcon.getIntrinsicHeight());
        loadButton.setCompoundDrawables(null, folderIcon, null, null);
        editIcon.setAlpha(enabledAlpha);
        editIcon.setBounds(0, 0, editIcon.getIntrinsicWidth(), editIcon.getIntrinsicHeight());
        enterButton.setCompoundDrawables(null, editIcon, null, null);
        saveIcon.setBounds(0, 0, saveIcon.getIntrinsicWidth(), saveIcon.getIntrinsicHeight());
        saveButton.setCompoundDrawables(null, saveIcon, null, null);
        updateRefreshButton(currentButton, large, isTracking);

        // Every action button follows one pattern: dismiss, then dispatch its event with a null
        // payload, leaving the actual work to whoever handles the event.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                EventBus.getInstance().dispatch(EventBus.EventType.SEARCH_LOCATION_ENTRY, null);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                EventBus.getInstance().dispatch(EventBus.EventType.SAVE_LOCATION, null);
            }
        });
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                EventBus.getInstance().dispatch(EventBus.EventType.OPEN_LOCATIONS, null);
            }
        });
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                EventBus.getInstance().dispatch(EventBus.EventType.ENTER_LOCATION, null);
            }
        });
        currentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                EventBus.getInstance().dispatch(EventBus.EventType.REFRESH_LOCATION, null);
            }
        });
        // Repeats the initial state setup for the new checkbox value, so the two blocks must be
        // kept in step when buttons or icons change.
        alwaysTrackCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                searchButton.setEnabled(!isChecked);
                loadButton.setEnabled(!isChecked);
                enterButton.setEnabled(!isChecked);
                int alpha = isChecked ? 76 : 255;
                searchIcon.setAlpha(alpha);
                searchIcon.setBounds(0, 0, searchIcon.getIntrinsicWidth(), searchIcon.getIntrinsicHeight());
                searchButton.setCompoundDrawables(null, searchIcon, null, null);
                folderIcon.setAlpha(alpha);
                folderIcon.setBounds(0, 0, folderIcon.getIntrinsicWidth(), folderIcon.getIntrinsicHeight());
                loadButton.setCompoundDrawables(null, folderIcon, null, null);
                editIcon.setAlpha(alpha);
                editIcon.setBounds(0, 0, editIcon.getIntrinsicWidth(), editIcon.getIntrinsicHeight());
                enterButton.setCompoundDrawables(null, editIcon, null, null);
                updateRefreshButton(currentButton, large, isChecked);
                // Turning tracking on clears the broker's last device resolution time and closes
                // the dialog; turning it off leaves the dialog open so that another source can be
                // chosen.
                if (isChecked) {
                    LocationBroker.clearLastDeviceResolutionTime();
                    dismiss();
                }
                // Stores the choice under app_track_location in the default shared preferences;
                // commit writes synchronously, before the listener returns.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("app_track_location", isChecked).commit();
            }
        });
    }

    /**
     * Switches the current-position button between two forms: with tracking on it shows the
     * refresh icon and label, otherwise the GPS icon and the current-GPS label. A new drawable is
     * fetched on each call, so its bounds are set here before use.
     */
    private void updateRefreshButton(Button currentButton, boolean large, boolean isTracking) {
        Drawable d2;
        if (isTracking) {
            d2 = ContextCompat.getDrawable(getContext(), large ? R.drawable.ic_refresh_white_48dp : R.drawable.ic_refresh_white_24dp);
        }
        else {
            d2 = ContextCompat.getDrawable(getContext(), large ? R.drawable.ic_gps_receiving_white : R.drawable.ic_gps_receiving_white_24);
        }
        d2.setBounds(0, 0, d2.getIntrinsicWidth(), d2.getIntrinsicHeight());
        currentButton.setCompoundDrawables(null, d2, null, null);
        currentButton.setText(getResources().getString(isTracking ? R.string.dialog_location_source_refresh : R.string.dialog_location_source_current_gps));

    }

    @SuppressLint({"NewApi", "InflateParams"})
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog supplies the container, which is
        // also why InflateParams is suppressed.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_location_source, null);
        final AlertDialog dialog = new AlertDialogBuilder(getActivity(), R.style.LocationSourceAlertDialogTheme)
                .setTitle(R.string.dialog_location_source_title).setView(view).create();
        initViews(view);
        // keep the dialog unfocusable until shown, then mirror the activity's system UI visibility
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // The activity's system UI flags are read once, when the dialog is built, so a change to
        // them before the dialog shows is not carried over.
        final int systemVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getWindow().getDecorView().setSystemUiVisibility(systemVisibility);
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When shown as a dialog, the content comes from onCreateDialog and the base
        // implementation is used. When embedded as a plain fragment, the same layout is inflated
        // into the container and wired by initViews.
        if (getShowsDialog()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        else {
            View view = inflater.inflate(R.layout.dialog_location_source, container, false);
            initViews(view);
            return view;
        }
    }
}

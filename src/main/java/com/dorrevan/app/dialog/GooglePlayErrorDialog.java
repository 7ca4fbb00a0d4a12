/*
 * Shows the Google Play services error dialog for a status code. newInstance stores the code in
 * the fragment arguments, and onCreateDialog reads it back and asks GoogleApiAvailability to build
 * the matching dialog.
 */
package com.dorrevan.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.GoogleApiAvailability;

public class GooglePlayErrorDialog extends DialogFragment {

    static final String STATUS_KEY = "status";

    /**
     * The status travels in the arguments Bundle rather than a field, so a fragment that the
     * framework recreates from saved state still has it.
     */
    public static GooglePlayErrorDialog newInstance(int status) {
        Bundle bundle = new Bundle();
        bundle.putInt(STATUS_KEY, status);
        GooglePlayErrorDialog dialog = new GooglePlayErrorDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int status = args.getInt(STATUS_KEY);
        return GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), status, 0);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
    }

}

/*
 * Stand-in for the Places SDK's Autocomplete widget, which Places 6.1.0 no longer has: a small
 * search screen. The user types a place name; the platform Geocoder resolves it, and the first
 * address found is returned as the result that Autocomplete.getPlaceFromIntent reads.
 */
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AutocompleteActivity extends Activity {

    private EditText query;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        query = new EditText(this);
        query.setSingleLine(true);
        query.setHint(android.R.string.search_go);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setOnEditorActionListener((v, actionId, event) -> {
            search();
            return true;
        });
        layout.addView(query);

        Button go = new Button(this);
        go.setText(android.R.string.search_go);
        go.setOnClickListener(v -> search());
        layout.addView(go);

        message = new TextView(this);
        layout.addView(message);

        setContentView(layout);
    }

    /** Resolves the typed name and finishes with the first address found. */
    void search() {
        String name = query.getText().toString().trim();
        if (name.isEmpty() || !Geocoder.isPresent()) {
            message.setText("Type a place name.");
            return;
        }
        List<Address> addresses;
        try {
            addresses = new Geocoder(this, Locale.getDefault()).getFromLocationName(name, 1);
        } catch (IOException e) {
            addresses = null;
        }
        if (addresses == null || addresses.isEmpty() || !addresses.get(0).hasLatitude()) {
            message.setText("No place found for: " + name);
            return;
        }
        Address address = addresses.get(0);
        // Unlike the Places widget, whose result carries the chosen place's own name, this stub
        // names the place from the geocoded address: its locality, else its feature name, else the
        // typed text, so a street query whose address has a locality returns the locality.
        String title = address.getLocality() != null ? address.getLocality()
                : address.getFeatureName() != null ? address.getFeatureName() : name;
        Intent result = new Intent();
        result.putExtra(Autocomplete.EXTRA_NAME, title);
        result.putExtra(Autocomplete.EXTRA_LATITUDE, address.getLatitude());
        result.putExtra(Autocomplete.EXTRA_LONGITUDE, address.getLongitude());
        setResult(RESULT_OK, result);
        finish();
    }
}

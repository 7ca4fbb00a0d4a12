/*
 * Stand-in for the Places SDK's Autocomplete widget, which Places 6.1.0 no longer has: the search
 * intent and its result, only the members the app calls. The intent opens AutocompleteActivity,
 * which resolves the typed name with the platform Geocoder.
 */
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {

    static final String EXTRA_NAME = "com.google.android.libraries.places.widget.NAME";
    static final String EXTRA_LATITUDE = "com.google.android.libraries.places.widget.LATITUDE";
    static final String EXTRA_LONGITUDE = "com.google.android.libraries.places.widget.LONGITUDE";

    private Autocomplete() {
    }

    /** The place the search activity returned: its name and location. */
    public static Place getPlaceFromIntent(Intent intent) {
        return Place.builder()
                .setDisplayName(intent.getStringExtra(EXTRA_NAME))
                .setLocation(new LatLng(intent.getDoubleExtra(EXTRA_LATITUDE, 0), intent.getDoubleExtra(EXTRA_LONGITUDE, 0)))
                .build();
    }

    public static class IntentBuilder {
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class);
        }
    }
}

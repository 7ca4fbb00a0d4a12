/*
 * Stand-in for the Places SDK's Autocomplete widget, which Places 6.1.0 no longer has: the mode
 * the caller passes to Autocomplete.IntentBuilder. Only the member the app calls.
 */
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    OVERLAY
}

/*
 * Stand-in for Google Play services' maps (com.google.android.gms.maps), whose map views render
 * only inside Google Play services, a host these machines lack. Only what the app's code uses.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

/** The Street View panorama view: an empty area (no panorama imagery without Play services). */
public class StreetViewPanoramaView extends FrameLayout {

    public StreetViewPanoramaView(Context context) {
        super(context);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}

/*
 * Stand-in for Google Play services' maps (com.google.android.gms.maps), whose map views render
 * only inside Google Play services, a host these machines lack. Only what the app's code uses.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.StreetViewSource;

/**
 * A Street View panorama without imagery: it keeps its position and camera and tells its
 * listeners, on the main thread, when either changes. Camera moves take effect at once.
 */
public class StreetViewPanorama {

    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    public interface OnStreetViewPanoramaCameraChangeListener {
        void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera camera);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0f, 0f, 0f);
    private OnStreetViewPanoramaChangeListener changeListener;
    private OnStreetViewPanoramaCameraChangeListener cameraChangeListener;

    public StreetViewPanoramaCamera getPanoramaCamera() {
        return camera;
    }

    public void animateTo(StreetViewPanoramaCamera camera, long duration) {
        this.camera = camera;
        handler.post(() -> {
            if (cameraChangeListener != null) {
                cameraChangeListener.onStreetViewPanoramaCameraChange(camera);
            }
        });
    }

    public void setPosition(LatLng position, StreetViewSource source) {
        final StreetViewPanoramaLocation location = new StreetViewPanoramaLocation(position);
        handler.post(() -> {
            if (changeListener != null) {
                changeListener.onStreetViewPanoramaChange(location);
            }
        });
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        changeListener = listener;
    }

    public void setOnStreetViewPanoramaCameraChangeListener(OnStreetViewPanoramaCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setStreetNamesEnabled(boolean enabled) {
    }
}

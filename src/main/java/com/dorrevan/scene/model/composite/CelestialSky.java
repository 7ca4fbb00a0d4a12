/*
 * Keeps the sky sphere's state at a fixed radius of 1000: where the sun, Moon and mwBand are,
 * whether each is enabled and on screen, and two markers placed at chosen sun and Moon event
 * directions. update(RenderConfig) sets the enabled and visible flags from the AR mode and
 * layer switches. setMatrices then combines projection, view and model, inverts the result,
 * recomputes eyePosition and refreshes the on-screen flags from those visible flags, so it should
 * run after update for the flags to match the current config. Listeners sit in a copy-on-write
 * list and are called only when notifyListeners is invoked.
 */
package com.dorrevan.scene.model.composite;

import android.content.Context;
import android.opengl.Matrix;

import com.dorrevan.scene.data.TimedDirection;
import com.dorrevan.scene.data.Vector3;
import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.model.component.AltitudeModel;
import com.dorrevan.scene.model.component.ShadedSphere;
import com.dorrevan.scene.util.ColorUtils;
import sky.RenderConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.pririlix.sunsurveyorlite.R;

public class CelestialSky extends SceneModel {
    private final float skyRadius = 1000f;
    private final Vector3 skyPosition = new Vector3(0f, 0f, 0f);
    private final AltitudeModel sunPath;
    private final ShadedSphere moonPath;
    /**
     * Scratch buffers reused on every call, so setMatrices and the screen tests must not run at
     * the same time on different threads.
     */
    private final float[] scratchVec = new float[]{0f, 0f, 0f};
    private final float[] sunClip = new float[4];
    private final float[] sunHomogeneous = new float[4];
    private final float[] screenTmp = new float[4];
    private final float[] screenIn = new float[4];
    private final float[] combinedTmp = new float[16];
    private final Vector3 sunPos = new Vector3(0f, 0f, 0f);
    private final Vector3 moonPos = new Vector3(0f, 0f, 0f);
    private final Vector3 mwBandPos = new Vector3(0f, 0f, 0f);
    private final Vector3 offsetDir = new Vector3(0f, 0f, 0f);
    private final Vector3 eyePosition;
    private final Vector3 sunDirection;
    private final Vector3 sunEventPos;
    private final Vector3 moonEventPos;
    /**
     * Copy-on-write lets a listener add or remove listeners while notifyListeners is iterating;
     * that loop works on the list as it stood when it began.
     */
    private final List<SkyListener> listeners = new CopyOnWriteArrayList<>();
    private final float[] viewMatrix = new float[16];
    private final float[] inverseViewMatrix = new float[16];
    private boolean sunOnScreen;
    private boolean moonOnScreen;
    private boolean mwBandOnScreen;
    private boolean moonVisible;
    private boolean sunVisible;
    private boolean mwBandVisible;
    private boolean sunPathEnabled;
    private boolean moonPathEnabled;
    private float[] projection;
    /**
     * Both ids are -1 when no event is set and hold the event's time otherwise.
     */
    private long sunEventId = -1;
    private long moonEventId = -1;

    public CelestialSky(Context context, float sunX, float sunY, float sunZ) {
        sunDirection = new Vector3(sunX, sunY, sunZ);
        eyePosition = new Vector3(0f, 0f, 0f);
        sunPath = new AltitudeModel(10000, new float[]{1f, 0f, 0f, 1f});
        sunPath.setScale(20f);
        moonPath = new ShadedSphere(10001, ColorUtils.colorResourceToFloats(context, R.color.moon_current));
        moonPath.setScale(20f);
        sunEventPos = new Vector3(0f, 0f, 0f);
        moonEventPos = new Vector3(0f, 0f, 0f);
    }

    /**
     * Reads the projection stored by setMatrices, so it needs a prior setMatrices call; an object
     * whose visible flag is off gets false without any projection test, and the others take the
     * isOffScreen result with a 0.85 margin.
     */
    private void updateVisibility() {
        if (sunVisible) {
            sunPos.copyTo(scratchVec);
            sunOnScreen = isOffScreen(projection, scratchVec, 0.85f);
        } else {
            sunOnScreen = false;
        }
        if (moonVisible) {
            moonPos.copyTo(scratchVec);
            moonOnScreen = isOffScreen(projection, scratchVec, 0.85f);
        } else {
            moonOnScreen = false;
        }
        if (mwBandVisible) {
            mwBandPos.copyTo(scratchVec);
            mwBandOnScreen = isOffScreen(projection, scratchVec, 0.85f);
            return;
        }
        mwBandOnScreen = false;
    }

    /**
     * Takes (sunDirection, 1) through the inverse of the combined matrix, keeps only x, y and z (w
     * is ignored), normalises them and scales to the sky radius, so eyePosition always ends 1000
     * units from the origin.
     */
    private void updateSunDirection() {
        sunHomogeneous[0] = sunDirection.x;
        sunHomogeneous[1] = sunDirection.y;
        sunHomogeneous[2] = sunDirection.z;
        sunHomogeneous[3] = 1f;

        Matrix.multiplyMV(sunClip, 0, inverseViewMatrix, 0, sunHomogeneous, 0);
        eyePosition.setXYZ(sunClip[0], sunClip[1], sunClip[2])
                .normalize()
                .scaleInPlace(skyRadius);
    }

    /**
     * A path marker is shown only when this sky is visible, its enabled flag from the last update
     * is set and the layer is on in the RenderConfig singleton, not in a config passed in.
     */
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        sunPath.setVisible(
                visible &&
                        sunPathEnabled &&
                        RenderConfig.getInstance().getLayerEnabled("sun_path"));
        moonPath.setVisible(visible &&
                moonPathEnabled &&
                RenderConfig.getInstance().getLayerEnabled("moon_path"));
    }

    public void addListener(SkyListener listener) {
        listeners.add(listener);
    }

    public long getMoonEventId() {
        return moonEventId;
    }

    public long getSunEventId() {
        return sunEventId;
    }

    /**
     * These getters return the live internal vectors, so later setters and calls change what a
     * caller already holds.
     */
    public Vector3 getMwBandPos() {
        return mwBandPos;
    }

    public Vector3 getMoonPos() {
        return moonPos;
    }

    public Vector3 getSkyOffset() {
        // Overwrites and returns the shared offsetDir on each call; since eyePosition has length
        // 1000, the offset has length 1000 × 0.001 = 1.
        return offsetDir.copyFrom(eyePosition).scaleInPlace(0.001f);
    }

    public boolean isMwBandOnScreen() {
        return mwBandOnScreen;
    }

    public boolean isMoonOnScreen() {
        return moonOnScreen;
    }

    public boolean isSunOnScreen() {
        return sunOnScreen;
    }

    public Vector3 getSunPos() {
        return sunPos;
    }

    public void setMatrices(
            float[] projection_,
            float[] proj,
            float[] model,
            float[] view) {
        // The first argument is kept for the screen tests, while the combined matrix is built from
        // the other three in the order proj × view × model.
        projection = projection_;
        Matrix.multiplyMM(combinedTmp, 0, proj, 0, view, 0);
        Matrix.multiplyMM(viewMatrix, 0, combinedTmp, 0, model, 0);
        Matrix.invertM(inverseViewMatrix, 0, viewMatrix, 0);

        // eyePosition is recomputed before the on-screen flags; both use the matrices set just
        // above.
        updateSunDirection();
        updateVisibility();
    }

    /**
     * Projects the point with w = 1, divides by w and accepts it when x and y lie within ±ratio
     * and depth lies within [-1, 1]; e.g. with ratio 0.85, x = 0.9 fails and x = 0.5 passes.
     * Ratios must be in (0, 1], or it throws.
     */
    public boolean isPointOnScreen(float[] projection, float[] pointWorld, float screenRatioX, float screenRatioY) {
        if (screenRatioX <= 0 || screenRatioX > 1
                || screenRatioY <= 0 || screenRatioY > 1) {
            throw new IllegalArgumentException("Screen ratios must be between 0 and 1");
        }

        screenIn[0] = pointWorld[0];
        screenIn[1] = pointWorld[1];
        screenIn[2] = pointWorld[2];
        screenIn[3] = 1f;

        Matrix.multiplyMV(screenTmp, 0, projection, 0, screenIn, 0);

        // A zero w would make the divisions below undefined, so such a point counts as not on
        // screen.
        if (screenTmp[3] == 0f) return false;

        final float u = screenTmp[0] / screenTmp[3];
        final float v = screenTmp[1] / screenTmp[3];
        final float z = screenTmp[2] / screenTmp[3];

        return u >= -screenRatioX && u <= screenRatioX &&
                v >= -screenRatioY && v <= screenRatioY &&
                z >= -1f && z <= 1f;
    }

    /**
     * The exact negation of isPointOnScreen with one ratio for both axes, so it throws on the same
     * out-of-range ratios.
     */
    public boolean isOffScreen(float[] projection, float[] pointWorld, float screenRatio) {
        return !isPointOnScreen(projection, pointWorld, screenRatio, screenRatio);
    }

    @Override
    public void collectAllModels(List<SceneModel> out) {
        super.collectAllModels(out);
        sunPath.collectAllModels(out);
        moonPath.collectAllModels(out);
    }

    public void notifyListeners() {
        for (SkyListener l : listeners) {
            l.onSkyChanged(this);
        }
    }

    @Override
    public void onAnglesChanged(float azimuth, float altitude) {
        skyPosition.setAzimuthAltitude(azimuth, altitude, skyRadius);
    }

    public void removeListener(SkyListener listener) {
        listeners.remove(listener);
    }

    /**
     * A null event resets the id to -1 and hides the marker; otherwise the marker is shown at
     * once, without checking moonPathEnabled, and placed at the event direction times 1000.
     */
    public void setMoonEvent(TimedDirection moon) {
        if (moon == null) {
            moonEventId = -1;
            moonPath.setVisible(false);
            return;
        }
        moonEventId = moon.time;
        moonPath.setVisible(true);
        moonEventPos.copyFrom(moon.direction).scaleInPlace(skyRadius);
        moonPath.setTranslation(moonEventPos.x, moonEventPos.y, moonEventPos.z);
    }

    /**
     * Same rule as setMoonEvent, for the sun marker.
     */
    public void setSunEvent(TimedDirection sun) {
        if (sun == null) {
            sunEventId = -1;
            sunPath.setVisible(false);
            return;
        }
        sunEventId = sun.time;
        sunPath.setVisible(true);
        sunEventPos.copyFrom(sun.direction).scaleInPlace(skyRadius);
        sunPath.setTranslation(sunEventPos.x, sunEventPos.y, sunEventPos.z);
    }

    public boolean isMoonPathEnabled() {
        return moonPathEnabled;
    }

    public boolean isSunPathEnabled() {
        return sunPathEnabled;
    }

    public boolean isAnyPathEnabled() {
        return sunPathEnabled || moonPathEnabled;
    }

    public boolean isAnyVisible() {
        return sunVisible || moonVisible || mwBandVisible;
    }

    public boolean isMwBandVisible() {
        return mwBandVisible;
    }

    public boolean isMoonVisible() {
        return moonVisible;
    }

    public boolean isSunVisible() {
        return sunVisible;
    }

    public void setMwBandPosition(float[] position) {
        mwBandPos.setFromArray(position);
    }

    public void setMoonPosition(float[] position) {
        moonPos.setFromArray(position);
    }

    public void setSunPosition(float[] position) {
        sunPos.setFromArray(position);
    }

    @Override
    public void update(RenderConfig config) {
        super.update(config);

        // Enabling a path marker also needs isShowPathHours, while the visible flags below need only
        // AR mode and the layer switch; setVisible and the next setMatrices read these flags.
        sunPathEnabled = config.isShowPathHours() &&
                config.isArMode() &&
                config.getLayerEnabled("sun_path");
        moonPathEnabled = config.isShowPathHours() &&
                config.isArMode() &&
                config.getLayerEnabled("moon_path");

        sunVisible = config.isArMode() &&
                config.getLayerEnabled("sun_path");
        moonVisible = config.isArMode() &&
                config.getLayerEnabled("moon_path");
        mwBandVisible = config.isArMode() &&
                config.getLayerEnabled("mw_band");

        // Both event markers follow the zoom factor.
        sunPath.setUniformScale(config.getZoomFactor());
        moonPath.setUniformScale(config.getZoomFactor());
    }

    public interface SkyListener {
        void onSkyChanged(CelestialSky sky);
    }
}

/*
 * Builds and drives one sky group of four child models: a sun quad, a moon sphere, an instanced
 * star field and a textured globe carrying the Milky Way band. updateFromState takes a computed
 * sun direction and observer position from the data model and moves the children, while update
 * applies per-frame render settings such as visibility, scale and lighting. collectAllModels hands
 * the four children to the scene list. The sun direction lives in a shared vector that
 * getVectorBuffer copies out for callers.
 */
package com.dorrevan.scene.model.composite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pririlix.sunsurveyorcore.model.SunArcData;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.dorrevan.scene.data.Vector3;
import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.model.component.InstancedSphereModel;
import com.dorrevan.scene.model.component.QuadModel;
import com.dorrevan.scene.model.component.ShadedSphere;
import com.dorrevan.scene.model.component.TexturedGlobeModel;

import com.pririlix.sunsurveyorlite.R;
import app.astro.SunEvents;
import sky.RenderConfig;

import java.util.List;
import java.util.stream.Stream;

/**
 * A composite group consisting of meshes for the Sun, Moon, stars and the Milky Way band.
 */
public class CelestialGroup extends SceneModel
{
    private final Vector3 sunVector = new Vector3(0f, 0f, 0f);

    private final double[] horizonAngles = {0.0, 0.0};

    private final float[] vectorBuffer = {0f, 0f, 0f};

    private final QuadModel sun;

    private final ShadedSphere moon;

    private final TexturedGlobeModel milkyWay;

    private final InstancedSphereModel stars;

    public CelestialGroup(Context context, String name, float radius)
    {
        super(name, radius);
        float[] defaultColor = {1f, 1f, 1f, 1f};
        sun = new QuadModel(660, radius, radius * 0.03f, defaultColor, 0.3f);
        moon = new ShadedSphere(760, defaultColor);
        moon.setTranslationSpherical(285, 0, radius);
        moon.setScale(radius * 0.03f);
        final Resources resources = context.getResources();
        Bitmap band = BitmapFactory.decodeResource(resources, R.drawable.milky_way_band_4096_flipped_vert);
        milkyWay = new TexturedGlobeModel("mw_band", 2000, band);
        // The decoded band bitmap is recycled immediately after the globe is constructed with it.
        band.recycle();
        milkyWay.setScale(radius * 0.99f);
        milkyWay.setRotation(67f, 0f, 0f);
        stars = new InstancedSphereModel(2200, radius);
        stars.setVisible(true);
    }

    /**
     * Returns the same array on every call, so each call overwrites what an earlier caller
     * received.
     */
    public float[] getVectorBuffer()
    {
        sunVector.copyTo(vectorBuffer);
        return vectorBuffer;
    }

    public void updateFromState(SunMoonDataModel dataModel)
    {
        // When the model is not yet calculated, nothing changes and the children keep their
        // previous placement.
        if (dataModel.isCalculated())
        {
            float latitude = (float) dataModel.getLocation().getLatitude();
            float longitude = (float) dataModel.getLocalSiderealDegrees();
            float radius = getLineWidth();
            double[] sunrise = SunArcData.outlinePoints[0];
            // Fills horizonAngles from the first outline point; the code reads index 0 as azimuth
            // and index 1 as altitude.
            SunEvents.computeApparentPosition(sunrise[0], sunrise[1], dataModel.getJulianDay(),
                    dataModel.getLocation().getLatitude(), dataModel.getLocation().getLongitude(), horizonAngles);
            float sunAzimuth = (float) horizonAngles[0];
            float sunAltitude = (float) horizonAngles[1];
            // The sun quad is enabled only while the altitude is at or above this fixed threshold.
            boolean aboveHorizon = sunAltitude >= -0.5666666666666668;
            boolean moonShowing = dataModel.isMilkyWayVisible();
            sunVector.setAzimuthAltitude(sunAzimuth, sunAltitude, radius);
            moon.setTranslationSpherical(sunAzimuth, 0f, radius);
            sun.setTilt(sunAzimuth);
            sun.setEnabled(aboveHorizon);
            // The star field and the band get the same rotation, latitude plus 90 on the first
            // axis and sidereal degrees on the third, so they stay aligned; latitude 40 gives 130.
            stars.setRotation(latitude + 90f, 0f, longitude);
            stars.setShaded(moonShowing);
            milkyWay.setRotation(latitude + 90f, 0f, longitude);
            milkyWay.setOpacity(moonShowing);
        }
    }

    @Override
    public void update(RenderConfig config)
    {
        super.update(config);
        // After super.update sets this group's visibility, the band, stars and moon copy it every
        // frame.
        Stream.of(milkyWay, stars, moon).forEach(scene -> scene.setVisible(isVisible()));
        milkyWay.setCalculateDepth(config.isCompassMode());
        milkyWay.setUniformScale(config.isHideGround() ? 0.7f : 0.9f);
        // Reads the band's visibility just set above, so the sun shows only when the group is
        // visible and compass mode is on.
        sun.setVisible(milkyWay.isVisible() && config.isCompassMode());
        if (isVisible())
        {
            // When inactive, the moon and star sizes scale with the zoom factor.
            moon.setScale(getLineWidth() * (config.isCompassMode() ? 0.03f : (0.016f * config.getZoomFactor())));
            // With line width 10 and zoom factor 2 outside compass mode, the scale is 10 × 0.05 ×
            // 2 = 1.0; in compass mode it is 0.8.
            stars.setScale(getLineWidth() * (config.isCompassMode() ? 0.08f : (0.05f * config.getZoomFactor())));
            // Hiding the ground forces the children unlit; otherwise they follow this group's lit
            // state.
            Stream.of(milkyWay, stars, moon).forEach(scene -> scene.setLit(config.isHideGround() ? false : isLit()));
        }
    }

    @Override
    public void collectAllModels(List<SceneModel> scene)
    {
        // Only the four children are added, with the band first and the stars last; the group
        // itself is not added.
        Stream.of(milkyWay, sun, moon, stars).forEach(scene::add);
    }

}

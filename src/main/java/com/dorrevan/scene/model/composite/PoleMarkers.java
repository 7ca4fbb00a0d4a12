/*
 * Draws the celestial poles for the observer's location: "N" and "S" labels, two graticule lines
 * and a StarField marker, all tilted by 90° plus the latitude and turned by the noon azimuth.
 * updateFromSnapshot places them from a calculated snapshot, and update(RenderConfig) shows the
 * primary line by day and the secondary line by night, copies this model's visibility and lighting
 * to the other children and scales the labels and marker with zoom in AR mode.
 */
package com.dorrevan.scene.model.composite;

import android.content.Context;

import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.model.component.BitmapSprite;
import com.dorrevan.scene.model.component.StarField;
import com.dorrevan.scene.model.component.ThickGraticuleFine;
import com.dorrevan.scene.util.TextBitmaps;
import sky.RenderConfig;

import java.util.List;
import java.util.stream.Stream;

public class PoleMarkers extends SceneModel {

    /**
     * Used both as the text bitmap size and as the first argument of setScaleAtDistance for each
     * label.
     */
    private final static int LABEL_SIZE = 128;
    private final static float LABEL_HEIGHT = 7.5f;
    private final BitmapSprite northLabel;
    private final BitmapSprite southLabel;
    private final ThickGraticuleFine primaryLine;
    private final ThickGraticuleFine secondaryLine;
    private final StarField axisMarker;

    public PoleMarkers(Context context, String renderTag, float scale) {
        super(renderTag, scale);
        final float[] colors = new float[]{0.8f, 0.2f, 0.2f, 0.8f};

        primaryLine = new ThickGraticuleFine(renderTag, 300, 10f, colors, 0.3f);
        primaryLine.setScale(scale);
        secondaryLine = new ThickGraticuleFine(renderTag, 0, 10f, colors, 0.2f);
        // The secondary line sits slightly larger than the primary, e.g. scale 1000 gives 1015.
        secondaryLine.setScale(scale * 1.015f);
        axisMarker = new StarField(350, scale);

        northLabel = TextBitmaps.createMarkerSprite(context, 310, LABEL_SIZE, "N", null);
        southLabel = TextBitmaps.createMarkerSprite(context, 320, LABEL_SIZE, "S", null);
    }

    /**
     * Adds 90° to the angle, e.g. latitude 40 gives a tilt of 130.
     */
    public static float offsetAngle(float angle) {
        return 90 + angle;
    }

    /**
     * The north label sits at azimuth 0 and altitude latitude, the south label at azimuth 180 and
     * altitude -latitude, e.g. latitude 40 puts "N" 40° up in the north and "S" 40° down in the
     * south; the lines and marker also turn by the noon azimuth.
     */
    private void updatePoles(float latitude, float localSiderealDegrees, float lineWidth) {
        northLabel.setRotation(offsetAngle(latitude), 0, 0);
        northLabel.setTranslationSpherical(0, latitude, lineWidth);
        northLabel.setScaleAtDistance(LABEL_SIZE, LABEL_HEIGHT, lineWidth);
        southLabel.setRotation(offsetAngle(latitude), 180, 0);
        southLabel.setTranslationSpherical(180, -latitude, lineWidth);
        southLabel.setScaleAtDistance(LABEL_SIZE, LABEL_HEIGHT, lineWidth);
        primaryLine.setRotation(offsetAngle(latitude), 0, localSiderealDegrees);
        secondaryLine.setRotation(offsetAngle(latitude), 0, localSiderealDegrees);
        axisMarker.setRotation(offsetAngle(latitude), 0, localSiderealDegrees);
    }

    public void updateFromSnapshot(SunMoonDataModel data) {
        // An uncalculated snapshot leaves the poles where they were.
        if (data.isCalculated()) {
            updatePoles(
                    (float) data.getLocation().getLatitude(),
                    (float) data.getLocalSiderealDegrees(),
                    getLineWidth());
        }
    }

    @Override
    public void update(RenderConfig config) {
        super.update(config);

        // Update sub models
        secondaryLine.setVisible(config.isArMode() && isVisible());
        primaryLine.setVisible(config.isCompassMode() && isVisible());

        // Update sub models
        secondaryLine.setLit(isLit());
        primaryLine.setLit(isLit());

        Stream.of(new SceneModel[]{axisMarker,
                southLabel,
                northLabel}).forEach(model -> {
            model.setVisible(isVisible());
            model.setLit(isLit());
        });

        // The night line's thickness follows zoom, e.g. zoom 2 gives 2 × 1.3 = 2.6.
        secondaryLine.setThicknessScale(config.getZoomFactor() * 1.3f);

        // By day the labels and marker keep scale 1; by night they follow the zoom factor.
        final float scale = config.isCompassMode() ? 1f : config.getZoomFactor();
        Stream.of(new BitmapSprite[]{northLabel, southLabel}).forEach(model -> model.setUniformScale(scale));
        axisMarker.setUniformScale(scale);
    }

    @Override
    public void collectAllModels(List<SceneModel> out) {
        // No collectModels override here; all five children are reached only through
        // collectAllModels.
        Stream.of(new SceneModel[]{
                primaryLine,
                secondaryLine,
                axisMarker,
                northLabel, southLabel}).forEach(model -> model.collectAllModels(out));
    }
}

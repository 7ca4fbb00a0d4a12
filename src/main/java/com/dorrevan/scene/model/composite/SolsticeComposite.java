/*
 * Draws the sun's June and December solstice paths: an hour-label ring for each, a curtain built
 * from both hourly lists and a SunPathModel set for the June solstice date. updateFromSnapshot
 * rebuilds all of these only when the location key changes, and update(RenderConfig) passes the
 * config to each child, then sets the curtain's scale and render order for compass or AR mode.
 * collectModels gives only the two label rings, and collectAllModels gives all four children.
 */
package com.dorrevan.scene.model.composite;

import android.content.Context;
import android.text.format.DateFormat;

import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.scene.data.HourlyDataBuilder;
import com.dorrevan.scene.data.TimedDirection;
import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.model.component.AltitudeCurtain;
import com.dorrevan.scene.model.component.SunPathModel;
import com.dorrevan.scene.util.ColorUtils;
import sky.RenderConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Stream;

import com.pririlix.sunsurveyorlite.R;

public class SolsticeComposite extends SceneModel {
    private final AltitudeCurtain solsticeCurve;
    private final HourLabelRing decemberLabels;
    private final HourLabelRing juneLabels;
    private final SunPathModel solarMarker;
    /**
     * eventsA holds the June solstice hours and eventsB the December ones; each list is refilled
     * in place and shared with its label ring and the curtain.
     */
    private final List<TimedDirection> eventsA = new ArrayList<>();
    private final List<TimedDirection> eventsB = new ArrayList<>();
    private String lastKey = "";

    public SolsticeComposite(Context context, float scale) {
        super(scale);

        final float[] decemberColor = ColorUtils.colorResourceToFloats(context, R.color.december_solstice);
        final float[] junecolor = ColorUtils.colorResourceToFloats(context, R.color.june_solstice);

        solsticeCurve = new AltitudeCurtain("solstices",
                2100,
                new float[]{0.8f, 0.8f, 0.68f, 0.5f});
        solsticeCurve.setScale(scale);

        decemberLabels = new HourLabelRing("solstices", 900,
                scale,
                decemberColor,
                decemberColor,
                decemberColor,
                DateFormat.is24HourFormat(context));

        juneLabels = new HourLabelRing("solstices", 900,
                scale,
                junecolor,
                junecolor,
                junecolor,
                DateFormat.is24HourFormat(context));

        solarMarker = new SunPathModel("solstices", 2200, 0x99CCCCAD, scale);
    }

    /**
     * Truncates a time to midnight of the same calendar date in the given zone, e.g. 15:30:12.500
     * local becomes 00:00:00.000 that day.
     */
    public static long startOfDay(long nowMillis, TimeZone tz) {
        final Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(nowMillis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public void updateFromSnapshot(SunMoonDataModel data) {
        if (!data.isCalculated()) return;

        // The rebuild is keyed on getLocationKey(), not on a day key, so it runs only when that
        // key changes.
        final String curKey = data.getLocationKey();
        if (!lastKey.equals(curKey)) {
            HourlyDataBuilder.fillHourlyList(eventsA, data.getResults().getJuneSolsticeDay());
            HourlyDataBuilder.fillHourlyList(eventsB, data.getResults().getDecemberSolsticeDay());

            juneLabels.updateArc(eventsA);
            decemberLabels.updateArc(eventsB);

            // The curtain takes the June list first and the December list second.
            solsticeCurve.setPath(eventsA, eventsB);

            lastKey = curKey;

            // The longitude is passed negated, and the date is the Julian day of local midnight on
            // the June solstice in the snapshot's time zone.
            solarMarker.setObserverAndDate(
                    data.getLocation().getLatitude(),
                    -data.getLocation().getLongitude(),
                    AstronomyUtil.millisToJulianDay(startOfDay(data.getJuneSolstice(), data.getTimeZone())));
        }
    }

    @Override
    public void update(RenderConfig config) {
        super.update(config);

        Stream.of(new SceneModel[]{
                solsticeCurve,
                decemberLabels,
                juneLabels,
                solarMarker})
                .forEach(model -> model.update(config));

        // In AR mode the curtain is drawn at 99% of the line width, e.g. 1000 becomes 990.
        solsticeCurve.setScale(getLineWidth() * (config.isCompassMode() ? 1f : 0.99f));
        // In compass mode the curtain keeps its built order 2100; in AR mode it moves to 198.
        solsticeCurve.setRenderOrder(config.isCompassMode() ? 2100 : 198);
    }

    @Override
    public void collectModels(List<SceneModel> out) {
        // Only the label rings are handed out here; the curtain and marker appear only through
        // collectAllModels.
        Stream.of(new HourLabelRing[]{
                decemberLabels,
                juneLabels})
                .forEach(model -> model.collectModels(out));
    }

    @Override
    public void collectAllModels(List<SceneModel> out) {
        Stream.of(new SceneModel[]{decemberLabels,
                juneLabels,
                solsticeCurve,
                solarMarker}).forEach(model -> model.collectAllModels(out));
    }
}

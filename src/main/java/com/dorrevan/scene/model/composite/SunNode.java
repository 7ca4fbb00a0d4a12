/*
 * Builds the sun's child models: current-sun marker, path arc, hourly ring, rise/set and twilight
 * arcs with markers, a shadow arc and label, and a horizon ring. updateSunPosition moves the
 * current-sun parts on every calculated call. Only when the day key changes does it rebuild the
 * hourly ring, the rise/set markers, the path angles and the twilight parts. update passes the
 * config to all seventeen children and sets mode-dependent scales. When the twilight mode changes,
 * update sets twilightDirty and re-runs updateSunPosition on the shared model. collectModels
 * reports just the hourly ring and the shadow label, while collectAllModels reports every child.
 */
package com.dorrevan.scene.model.composite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.format.DateFormat;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.DaySchedule;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.scene.data.HourlyDataBuilder;
import com.dorrevan.scene.data.TimedDirection;
import com.dorrevan.scene.data.Vector3;
import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.model.component.ArcModel;
import com.dorrevan.scene.model.component.HorizonRing;
import com.dorrevan.scene.model.component.QuadModel;
import com.dorrevan.scene.model.component.ShadedSphere;
import com.dorrevan.scene.model.component.ShadowLabelNode;
import com.dorrevan.scene.util.ColorUtils;
import com.dorrevan.scene.util.GlUtils;
import com.dorrevan.scene.util.TextBitmaps;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import app.prefs.AppPreferenceKeys;
import sky.RenderConfig;
import com.pririlix.sunsurveyorlite.R;

/**
 * Manages visual elements specific to the Sun: marker, arcs, sunrise/sunset events,
 * dawn/dusk arcs, shadow label, and horizon ring.
 */
public class SunNode extends SceneModel {

	/**
	 * The twilight mode last applied. update compares it with the config each frame.
	 */
	private AppPreferenceKeys.TwilightMode twilightType = AppPreferenceKeys.TwilightMode.CIVIL;
	/**
	 * Set by update when the twilight mode changes and cleared by updateSunPosition after
	 * updateTwilight runs. A twilight refresh can therefore wait until a calculated model arrives.
	 */
	private boolean twilightDirty = false;
	/**
	 * Day key of the last full rebuild in updateSunPosition.
	 */
	private String lastKey = "";

	private final List<TimedDirection> dayEvents = new ArrayList<>();

	private final QuadModel sunriseMarkerArc;
	private final QuadModel sunsetMarkerArc;
	private final QuadModel dawnArc;
	private final QuadModel duskArc;
	private final QuadModel pathArcFaded;
	private final QuadModel currentSunArc;

	private final ShadedSphere sunMarker;
	private final ShadedSphere sunPathMarker;
	private final ShadedSphere sunPathMarkerFaded;
	private final ShadedSphere sunriseMarker;
	private final ShadedSphere sunsetMarker;
	private final ShadedSphere dawnMarker;
	private final ShadedSphere duskMarker;

	private final ArcModel sunPath;
	private final HourLabelRing sunPathArc;
	private final ShadowLabelNode shadowLabel;
	private final HorizonRing horizonRing;

	public SunNode(Context context, float radius) {
		super(radius);

		float[] currentSunColor = ColorUtils.colorResourceToFloats(context, R.color.sun_current);
		float[] sunNoonColor = ColorUtils.colorResourceToFloats(context, R.color.sun_noon);
		float[] colorSet = ColorUtils.colorResourceToFloats(context, R.color.sun_set);
		float[] colorRise = ColorUtils.colorResourceToFloats(context, R.color.sun_rise);
		float[] colorFaded = new float[]{0.35f, 0.35f, 0.35f, 1.0f};
		float[] colorRingTick = new float[]{0.0f, 0.0f, 0.0f, 0.8f};
		float[] colorDawn = ColorUtils.colorResourceToFloats(context, R.color.twi_dawn);
		float[] colorDusk = ColorUtils.colorResourceToFloats(context, R.color.twi_dusk);

		// Sunrise/sunset marker arcs
		float thick = radius * 0.03f;
		sunriseMarkerArc = new QuadModel("sun_rise_set", 601, radius, thick, colorRise, 0.21f);
		sunsetMarkerArc = new QuadModel("sun_rise_set", 602, radius, thick, colorSet, 0.22f);

		// Dawn/dusk arcs
		dawnArc = new QuadModel("sun_twilight", 603, radius, thick, colorDawn, 0.23f);
		duskArc = new QuadModel("sun_twilight", 603, radius, thick, colorDusk, 0.24f);

		// Faded path and current sun arc
		pathArcFaded = new QuadModel("sun_path", 608, radius, thick, colorFaded, 0.26f);
		currentSunArc = new QuadModel("sun_path", 607, radius, thick, currentSunColor, 0.28f);

		// Markers
		sunMarker = new ShadedSphere("sun_path", 3000, sunNoonColor, true, true);
		sunPathMarker = new ShadedSphere("sun_path", 700, currentSunColor);
		sunPathMarkerFaded = new ShadedSphere("sun_path", 703, colorFaded);
		sunriseMarker = new ShadedSphere("sun_rise_set", 701, colorRise);
		sunsetMarker = new ShadedSphere("sun_rise_set", 702, colorSet);
		dawnMarker = new ShadedSphere("sun_twilight", 704, colorDawn);
		duskMarker = new ShadedSphere("sun_twilight", 705, colorDusk);

		// This radius-based scale holds only until the first update, which rescales these six
		// markers by mode.
		Stream.of(
				sunPathMarker,
				sunPathMarkerFaded,
				sunriseMarker,
				sunsetMarker,
				dawnMarker,
				duskMarker
		).forEach(shadedSphere -> shadedSphere.setScale(radius * 0.03f));

		// Sun path arc
		sunPath = new ArcModel("sun_path", 400, 0.02f, 0.02f, currentSunColor);
		sunPath.setScale(radius);

		// Hourly tick marks
		sunPathArc = new HourLabelRing("sun_path", 1000, radius, null, null, currentSunColor, DateFormat.is24HourFormat(context));

		// Shadow label
		int color = Color.argb(184 + 20, 0, 0, 0);
		int textColor = Color.argb(255, 255 - 51, 255 - 51, 255 - 51);
		int outlineColor = Color.argb(255, 255 - 166, 255 - 166, 255 - 166);
		final int shadowLabelRadius = 256;
		Bitmap shadowLabelBitmap = TextBitmaps.createCircleLabelBitmap(context, shadowLabelRadius, context.getString(R.string.shadow), null, color, textColor, outlineColor, 40.0f, 0.95f);
		shadowLabel = new ShadowLabelNode("sun_path", 5201, shadowLabelRadius, GlUtils.BlendMode.REPLACE, shadowLabelBitmap, true);
		// Recycled straight after the label is built, so ShadowLabelNode must not read the bitmap
		// later.
		shadowLabelBitmap.recycle();
		shadowLabel.setScale(0.12f);

		horizonRing = new HorizonRing("sun_path", 609, 15.0f, colorRingTick, 0.7f);
		horizonRing.setScale(radius * 1.01f);
	}

	/**
	 * Update dawn/dusk positions based on current twilight mode.
	 */
	private void updateTwilight(DaySchedule daySchedule, float radius) {
		// Picks the dawn/dusk pair for the current mode. A mode not listed leaves both null, which
		// hides all four twilight parts.
		CelestialEvent dawn = null;
		CelestialEvent dusk = null;
		switch (twilightType) {
			case CIVIL -> {
				dawn = daySchedule.getEventByType(CelestialEvent.EventType.DawnCivil);
				dusk = daySchedule.getEventByType(CelestialEvent.EventType.DuskCivil);
			}
			case NAUTICAL -> {
				dawn = daySchedule.getEventByType(CelestialEvent.EventType.DawnNautical);
				dusk = daySchedule.getEventByType(CelestialEvent.EventType.DuskNautical);
			}
			case ASTRONOMICAL -> {
				dawn = daySchedule.getEventByType(CelestialEvent.EventType.DawnAstronomical);
				dusk = daySchedule.getEventByType(CelestialEvent.EventType.DuskAstronomical);
			}
		}
		// Both events must exist and be present. If they are not, the arcs and markers are
		// disabled but keep their last positions.
		boolean daySky = dawn != null && !dawn.missing && dusk != null && !dusk.missing;

		if (daySky) {
			dawnArc.setTilt(dawn.getTrueAzimuth());
			dawnMarker.setTranslationSpherical(dawn.getTrueAzimuth(), 0, radius);

			duskArc.setTilt(dusk.getTrueAzimuth());
			duskMarker.setTranslationSpherical(dusk.getTrueAzimuth(), 0, radius);
		}

		dawnArc.setEnabled(daySky);
		duskArc.setEnabled(daySky);
		dawnMarker.setEnabled(daySky);
		duskMarker.setEnabled(daySky);
	}

	/**
	 * Returns the sun marker's translation as last set by updateSunPosition.
	 */
	public float[] getSunPathVertices() {
		return sunMarker.getTranslation();
	}

	/**
	 * Delegates to the hourly ring, so the answer reflects the day's samples from the last
	 * rebuild.
	 */
	public TimedDirection computeSunPath(Vector3 userData, float userAltitude) {
		return sunPathArc.nearestSample(userData, userAltitude);
	}

	/**
	 * Apply sun position data from a {@link SunMoonDataModel}. Updates sun marker position,
	 * arcs, sunrise/sunset markers, dawn/dusk, shadow label, and horizon ring.
	 */
	public void updateSunPosition(SunMoonDataModel model) {
		// An uncalculated model changes nothing, including lastKey and twilightDirty, so pending
		// work waits for the next calculated call.
		if (!model.isCalculated()) {
			return;
		}

		String daySignature = model.getDayKey();
		DaySchedule daySchedule = model.getResults().getSunCurrentDay();
		float radius = getLineWidth();

		// The current-sun event is used without a null check, so each calculated schedule must
		// contain one.
		CelestialEvent currentSun = daySchedule.getEventByType(CelestialEvent.EventType.CurrentSun);
		float direction = currentSun.getTrueAzimuth();
		float altitude = currentSun.getDeltaAltitude();

		// The sun counts as up from an altitude of -0.8333 degrees
		boolean sunAboveHorizon = altitude >= -0.8333333333333334;

		// The sun marker uses the real altitude. The path marker stays on the horizon at the same
		// azimuth.
		sunMarker.setTranslationSpherical(direction, altitude, radius);
		sunPathMarker.setTranslationSpherical(direction, 0, radius);
		currentSunArc.setTilt(direction);

		currentSunArc.setEnabled(sunAboveHorizon);
		pathArcFaded.setEnabled(sunAboveHorizon);
		sunPathMarkerFaded.setEnabled(sunAboveHorizon);

		// The faded marker and arc point opposite the sun (+180). Their length grows with
		// the shadow ratio and is capped at the radius. For a radius of 100 and shadow ratio 1, the
		// length is 7.5.
		sunPathMarkerFaded.setTranslationSpherical(direction + 180, 0, radius);
		pathArcFaded.setTilt(direction + 180);
		float fadedScale = currentSun.getShadowRatio() * radius * 0.075f;
		// The length is capped at the radius: with radius 100 and a shadow ratio of 20, the
		// product is 150 and the length becomes 100.
		pathArcFaded.setScaleX(Math.min(radius, fadedScale));

		// Opposite azimuth wrapped below 360: a sun at 270 gives a shadow at 90.
		float shadowAzimuth = (direction + 180) % 360;
		// The label is put as far below the horizon as the sun is above it.
		shadowLabel.setTranslationSpherical(shadowAzimuth, -altitude, radius);
		shadowLabel.setEnabled(sunAboveHorizon);

		// For a shadow azimuth of 90 the ring's z rotation is 0.
		horizonRing.setRotation(0, 0, -shadowAzimuth + 90);
		horizonRing.setEnabled(sunAboveHorizon);

		// Only recompute when day changes
		if (!lastKey.equals(daySignature)) {
			// A new day rebuilds the hourly ring, rise/set markers, path angles and twilight, and
			// clears twilightDirty. That makes the else branch unnecessary on the same call.
			HourlyDataBuilder.fillHourlyList(dayEvents, daySchedule);
			sunPathArc.updateArc(dayEvents);

			AstronomyUtil.RiseSetState riseState = daySchedule.getSunRiseSetState();
			CelestialEvent sunrise = daySchedule.getEventByType(CelestialEvent.EventType.Sunrise);
			CelestialEvent sunset = daySchedule.getEventByType(CelestialEvent.EventType.Sunset);
			// Each state shows only the events that exist. With no rise, only sunset is shown.
			// With no set, only sunrise is shown. If the sun never crosses the horizon, neither is
			// shown. Sunrise and sunset are read only in the states where they are shown.
			switch (riseState) {
				case StateNoRise -> {
					sunriseMarkerArc.setEnabled(false);
					sunriseMarker.setEnabled(false);
					sunsetMarkerArc.setEnabled(true);
					sunsetMarkerArc.setTilt(sunset.getTrueAzimuth());
					sunsetMarker.setEnabled(true);
					sunsetMarker.setTranslationSpherical(sunset.getTrueAzimuth(), 0, radius);
				}
				case StateNoSet -> {
					sunsetMarkerArc.setEnabled(false);
					sunsetMarker.setEnabled(false);
					sunriseMarkerArc.setEnabled(true);
					sunriseMarkerArc.setTilt(sunrise.getTrueAzimuth());
					sunriseMarker.setEnabled(true);
					sunriseMarker.setTranslationSpherical(sunrise.getTrueAzimuth(), 0, radius);
				}
				case StateAlwaysAbove, StateAlwaysBelow -> {
					sunriseMarkerArc.setEnabled(false);
					sunriseMarker.setEnabled(false);
					sunsetMarkerArc.setEnabled(false);
					sunsetMarker.setEnabled(false);
				}
				case StateNormal -> {
					sunriseMarkerArc.setEnabled(true);
					sunriseMarkerArc.setTilt(sunrise.getTrueAzimuth());
					sunriseMarker.setEnabled(true);
					sunriseMarker.setTranslationSpherical(sunrise.getTrueAzimuth(), 0, radius);
					sunsetMarkerArc.setEnabled(true);
					sunsetMarkerArc.setTilt(sunset.getTrueAzimuth());
					sunsetMarker.setEnabled(true);
					sunsetMarker.setTranslationSpherical(sunset.getTrueAzimuth(), 0, radius);
				}
			}

			// A normal day spans from sunrise to sunset azimuth through noon. A sun that is always
			// above gets the full 0-360 circle. Any other state collapses the path to zero.
			if (daySchedule.getSunRiseSetState() == AstronomyUtil.RiseSetState.StateNormal) {
				sunPath.setAngles(daySchedule.getEventByType(CelestialEvent.EventType.Sunrise).getTrueAzimuth(), daySchedule.getEventByType(CelestialEvent.EventType.Sunset).getTrueAzimuth(), daySchedule.getEventByType(CelestialEvent.EventType.SolarNoon).getTrueAzimuth());
			} else if (daySchedule.getSunRiseSetState() == AstronomyUtil.RiseSetState.StateAlwaysAbove) {
				sunPath.setAngles(0, 360, 0);
			} else {
				// Reset start and end angles
				sunPath.setAngles(0, 0, 0);
			}

			updateTwilight(daySchedule, radius);
			lastKey = daySignature;
			twilightDirty = false;
		} else if (twilightDirty) {
			updateTwilight(daySchedule, radius);
			twilightDirty = false;
		}
	}

	@Override
	public void update(RenderConfig config) {
		super.update(config);

		// Every child gets the config before its scales are set below, so the values set here are
		// the ones left after update returns.
		Stream.of(
				sunMarker, sunPathArc, currentSunArc,
				sunriseMarkerArc, sunsetMarkerArc, dawnArc,
				duskArc, pathArcFaded, sunPathMarker, sunPathMarkerFaded,
				sunriseMarker, sunsetMarker, dawnMarker, duskMarker, sunPath,
				shadowLabel, horizonRing
		).forEach(v -> v.update(config));

		boolean cellScopeMode = config.isCompassMode();
		// For a line width of 100, markers are 3.0 in compass mode and 1.6 in AR mode, and only in
		// AR mode are they multiplied by the zoom factor.
		Stream.of(sunPathMarker, sunriseMarker, sunsetMarker, sunPathMarkerFaded, dawnMarker, duskMarker)
				.forEach(marker -> {
					marker.setScale(getLineWidth() * (cellScopeMode ? 0.030f : 0.016f));
					marker.setUniformScale(cellScopeMode ? 1.0f : config.getZoomFactor());
				});
		sunMarker.setUniformScale(cellScopeMode ? 1.0f : config.getZoomFactor());
		sunMarker.setLit(config.isArModeOrDisabled());
		// Cell scope mode uses larger markers and full opacity. In AR mode, markers shrink to
		// about half size and follow the zoom factor, and the path is drawn slightly inside
		// the sphere with an earlier draw order.
		sunPath.setRenderOrder(cellScopeMode ? 400 : 159);
		sunPath.setScale(getLineWidth() * (cellScopeMode ? 1.0f : 0.99f));
		sunPath.setHeightScale(cellScopeMode ? 1.0f : config.getZoomFactor());
		shadowLabel.setVisible(config.isArMode() && config.getLayerEnabled("sun_path"));
		shadowLabel.setUniformScale(config.getZoomFactor());
		horizonRing.setThicknessScale(config.getZoomFactor());
		horizonRing.setVisible(config.isArMode() && config.getLayerEnabled("sun_path"));
		// The sun marker is 6.5 in compass mode and 3.25 in AR mode for a line width of 100. Its
		// order is -1 in AR mode and 1199 otherwise.
		sunMarker.setRenderOrder(config.isArMode() ? -1 : 1199);
		sunMarker.setScale(getLineWidth() * (cellScopeMode ? 0.065f : 0.0325f));

		// Reset twilight when the twilight mode changes.
		AppPreferenceKeys.TwilightMode twilightMode = config.getTwilightMode();
		if (twilightMode != twilightType) {
			twilightType = twilightMode;
			twilightDirty = true;
			// twilightDirty is set before this call so updateSunPosition refreshes twilight. If
			// the shared model is not yet calculated, the flag stays set for a later call.
			SunMoonDataModel sunMoonData = SunMoonDataModel.getSharedInstance();
			updateSunPosition(sunMoonData);
		}
	}

	@Override
	public void collectModels(List<SceneModel> models) {
		Stream.of(sunPathArc).forEach(l -> l.collectModels(models));
		shadowLabel.collectModels(models);
	}

	@Override
	public void collectAllModels(List<SceneModel> models) {
		// Reports all seventeen children, in an order that differs from the one used in update.
		Stream.of(
				sunMarker, sunPathArc, currentSunArc, sunriseMarkerArc, sunsetMarkerArc, pathArcFaded, dawnArc, duskArc, sunPath, sunPathMarkerFaded,
				dawnMarker, duskMarker, sunPathMarker, sunriseMarker, sunsetMarker, shadowLabel, horizonRing
		).forEach(v -> v.collectAllModels(models));
	}

}

/*
 * Shows hourly marks for the March and September equinox days as two HourLabelRing children, the
 * March ring drawn at 0.99 of the radius. updateEquinoxes fills one hourly list per day from the
 * model's results and hands each to its ring. It only does this when the model's location key
 * differs from the one last used. update, collectModels and collectAllModels just forward to both
 * rings.
 */
package com.dorrevan.scene.model.composite;

import android.content.Context;
import android.text.format.DateFormat;

import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.dorrevan.scene.data.HourlyDataBuilder;
import com.dorrevan.scene.data.TimedDirection;
import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.util.ColorUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import app.prefs.AppPreferenceKeys;
import sky.RenderConfig;
import com.pririlix.sunsurveyorlite.R;

/**
 * Manages equinox visual elements: hourly marks along the March and September equinox paths.
 */
public class EquinoxNode extends SceneModel {

	private AppPreferenceKeys.TwilightMode twilightMode = AppPreferenceKeys.TwilightMode.CIVIL;
	private String lastKey = "";
	private String lastLocationKey = "";

	/**
	 * Reused on every rebuild and filled by HourlyDataBuilder.fillHourlyList before being handed
	 * to the matching ring.
	 */
	private final List<TimedDirection> marchEvents = new ArrayList<>();
	private final List<TimedDirection> septemberEvents = new ArrayList<>();

	private final HourLabelRing septemberEquinox;
	private final HourLabelRing marchEquinox;

	public EquinoxNode(Context context, float radius) {
		super(radius);

		float[] marchEquinoxColor = ColorUtils.colorResourceToFloats(context, R.color.march_equinox);
		float[] septemberEquinoxColor = ColorUtils.colorResourceToFloats(context, R.color.september_equinox);

		// Both rings pass the same colour for all three colour slots. The 24-hour setting is read
		// only once, here.
		septemberEquinox = new HourLabelRing("equinoxes", 900, radius, septemberEquinoxColor, septemberEquinoxColor, septemberEquinoxColor, DateFormat.is24HourFormat(context));
		marchEquinox = new HourLabelRing("equinoxes", 900, radius * 0.99f, marchEquinoxColor, marchEquinoxColor, marchEquinoxColor, DateFormat.is24HourFormat(context));
	}

	/**
	 * Update equinox tick positions. Only recomputes when the location signature changes.
	 */
	public void updateEquinoxes(SunMoonDataModel sunMoonModel) {
		// Returning before lastKey is touched means an uncalculated model leaves both rings
		// unchanged, and the next calculated call still rebuilds.
		if (!sunMoonModel.isCalculated()) {
			return;
		}

		String locationSignature = sunMoonModel.getLocationKey();
		if (!lastKey.equals(locationSignature)) {
			// Build up march equinox markers.
			HourlyDataBuilder.fillHourlyList(marchEvents, sunMoonModel.getResults().getMarchEquinoxDay());
			marchEquinox.updateArc(marchEvents);

			HourlyDataBuilder.fillHourlyList(septemberEvents, sunMoonModel.getResults().getSeptemberEquinoxDay());
			septemberEquinox.updateArc(septemberEvents);
			lastKey = locationSignature;
		}
	}

	@Override
	public void update(RenderConfig renderConfig) {
		super.update(renderConfig);
		Stream.of(marchEquinox, septemberEquinox).forEach(l -> l.update(renderConfig));
	}

	/**
	 * Only the two rings are reported; the node adds nothing of its own.
	 */
	@Override
	public void collectModels(List<SceneModel> models) {
		Stream.of(marchEquinox, septemberEquinox).forEach(l -> l.collectModels(models));
	}

	@Override
	public void collectAllModels(List<SceneModel> models) {
		Stream.of(marchEquinox, septemberEquinox).forEach(l -> l.collectAllModels(models));
	}
}

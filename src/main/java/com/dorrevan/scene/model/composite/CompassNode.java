/*
 * Builds a compass out of child models: two red prisms as needles, a cylinder pin with a sphere on
 * top, a flat backdrop sprite, two tick-ring sprites, eight direction-label sprites and a
 * translucent horizon cylinder. The constructor creates all of them and sets their first
 * placement. Each update re-aims the ring sprites and labels when the config's rotation changes.
 * It then shows the horizon, ticks and labels only in AR mode, and the backdrop, pin and needles
 * only in compass mode. onAnglesChanged turns and moves the needles to the heading, and
 * collectAllModels hands every child to the caller's list.
 */
package com.dorrevan.scene.model.composite;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.model.component.BitmapSprite;
import com.dorrevan.scene.model.component.ColoredPrism;
import com.dorrevan.scene.model.component.CylinderModel;
import com.dorrevan.scene.model.component.CylinderModel2;
import com.dorrevan.scene.model.component.ShadedSphere;
import com.dorrevan.scene.util.ColorUtils;
import com.dorrevan.scene.util.CompassBitmaps;
import com.dorrevan.scene.util.GlUtils;
import com.dorrevan.scene.util.TextBitmaps;

import java.util.List;
import java.util.stream.Stream;

import sky.RenderConfig;
import com.pririlix.sunsurveyorlite.R;

public class CompassNode extends SceneModel {

	/**
	 * The only final child; it is created last in the constructor, after the three create helpers
	 * have filled the other fields.
	 */
	private final CylinderModel2 horizonSphere;
	private ColoredPrism northNeedle;
	private ColoredPrism southNeedle;
	private CylinderModel compassPin;
	private ShadedSphere pinMarker;

	private BitmapSprite compassBackdrop;
	private BitmapSprite compassTicks;
	private BitmapSprite compassTicksAlpha;

	private BitmapSprite northLabel;
	private BitmapSprite northEastLabel;
	private BitmapSprite eastLabel;
	private BitmapSprite southEastLabel;
	private BitmapSprite southLabel;
	private BitmapSprite southWestLabel;
	private BitmapSprite westLabel;
	private BitmapSprite northWestLabel;

	/**
	 * Last rotation passed to positionLabels. It starts at 0, so a first rotation of
	 * exactly 0 never triggers a reposition and the creation-time placement stands.
	 */
	private float lastRotation = 0.f;

	/**
	 * Places labels and the horizon ring just outside the node radius: for a radius of 100 they
	 * sit at 101.
	 */
	private static final float SCALE_FACTOR = 1.01f;


	/**
	 * Every child field is set before the constructor returns, so update, collectAllModels and
	 * onAnglesChanged never see a null child. The needles get a size and local offsets here but no
	 * heading-based position; onAnglesChanged gives them that.
	 */
	public CompassNode(Context context, float radius) {
		super(radius);

		createNeedles(context, radius);
		createCompassRings(context, radius);
		createLabels(context, radius);
		// Horizon ring
		horizonSphere = new CylinderModel2(10, 0.03f, 72, ColorUtils.colorResourceWithAlpha(context, R.color.horizon, 0.5f));
		horizonSphere.setScale(radius * SCALE_FACTOR);
	}


	/**
	 * Turns the ring sprites by -degrees about z and moves the labels the other way round the
	 * circle. A label drawn for compass angle a is yawed by -a - degrees and put at azimuth a +
	 * degrees, so it keeps facing the centre. For degrees = 30, the east label gets rotation (90,
	 * -120, 0) and sits at azimuth 120.
	 */
	private void positionLabels(float degrees) {
		final float angle = -degrees;

		// Reset angle
		compassBackdrop.setRotation(0, 0, angle);
		compassTicks.setRotation(0, 0, angle);
		compassTicksAlpha.setRotation(0, 0, angle);

		// createLabels derives the same radius from the constructor argument rather than
		// getLineWidth(); the two must give equal values, or the first rotation change moves every
		// label in or out.
		float r = getLineWidth() * SCALE_FACTOR;
		// Move each label out to the edge of the sphere
		float radius = r;
		northLabel.setRotation(90, 0 - degrees, 0);
		northLabel.setTranslationSpherical(0 + degrees, 0, radius);

		northEastLabel.setRotation(90, -45 - degrees, 0);
		northEastLabel.setTranslationSpherical(45 + degrees, 0, radius);

		eastLabel.setRotation(90, -90 - degrees, 0);
		eastLabel.setTranslationSpherical(90 + degrees, 0, radius);

		southEastLabel.setRotation(90, -135 - degrees, 0);
		southEastLabel.setTranslationSpherical(135 + degrees, 0, radius);

		southLabel.setRotation(90, -180 - degrees, 0);
		southLabel.setTranslationSpherical(180 + degrees, 0, radius);

		southWestLabel.setRotation(90, -225 - degrees, 0);
		southWestLabel.setTranslationSpherical(225 + degrees, 0, radius);

		westLabel.setRotation(90, -270 - degrees, 0);
		westLabel.setTranslationSpherical(270 + degrees, 0, radius);

		northWestLabel.setRotation(90, -315 - degrees, 0);
		northWestLabel.setTranslationSpherical(315 + degrees, 0, radius);
	}

	/**
	 * Sizes every needle part as a fraction of the radius. For a radius of 100: width 2.5, needle
	 * length 8, mid length 6, pin scale 5.
	 */
	private void createNeedles(Context context, float clrRadius) {

		// Compass needles
		final float width = clrRadius * 0.05f * 0.5f;
		final float length = clrRadius * 0.08f;
		final float midLength = clrRadius * 0.06f;

		float[] red = {1.0f, 0.0f, 0.0f, 1.0f};
		northNeedle = new ColoredPrism(500, red);
		northNeedle.setScale(length, midLength, width);

		// Center pin
		float[] greyPinColor = ColorUtils.colorResourceToFloats(context, R.color.compass_pin_color);
		compassPin = new CylinderModel(510, 0.5f, 1.f, greyPinColor);
		compassPin.setScale(clrRadius * 0.05f);

		// Pin marker
		pinMarker = new ShadedSphere("pin", 520, greyPinColor, true, false);
		pinMarker.setScale(width);
		// Raises the pin marker by three needle widths, 7.5 for a radius of 100, so it sits above
		// the pin.
		pinMarker.setTranslation(0.f, 0.f, width * 3);

		southNeedle = new ColoredPrism(530, red);
		float value = clrRadius * 0.05f;
		// The south needle is scaled 5 by 5.5 by 2.5 for a radius of 100 and offset by 2.75 in
		// both y and z.
		southNeedle.setScale(value, value * 1.1f, width);
		value = width * 1.1f;
		southNeedle.setTranslation(0.f, value, value);
	}

	/**
	 * Builds the flat backdrop and two 512-pixel tick rings from generated bitmaps. The second
	 * ring is the alpha-blend variant.
	 */
	private void createCompassRings(Context context, float clrRadius) {
		int imageSize = 512;

		// Compass
		String abbrevN = context.getString(R.string.compass_n_abbrev);
		String abbrevS = context.getString(R.string.compass_s_abbrev);
		String abbrevW = context.getString(R.string.compass_w_abbrev);
		String abbrevE = context.getString(R.string.compass_e_abbrev);

		Bitmap compassBitmap = CompassBitmaps.createPlainCompassBitmap(context, imageSize, abbrevN, abbrevS, abbrevW, abbrevE);
		compassBackdrop = new BitmapSprite(1300, clrRadius, GlUtils.BlendMode.ALPHA, compassBitmap);
		// Each bitmap is recycled straight after its sprite is built, so BitmapSprite must not
		// read it after construction; the same local is then reused for the next bitmap.
		compassBitmap.recycle();

		compassBitmap = CompassBitmaps.createCompassBitmapByMode(context, imageSize, false, abbrevN, abbrevS, abbrevW, abbrevE);
		compassTicks = new BitmapSprite(800, 256.0f, compassBitmap);
		compassBitmap.recycle();
		// The plain tick ring sits at -radius on z and the alpha ring at +radius. Both get the
		// same 30-unit scale at that distance.
		compassTicks.setTranslation(0, 0, -clrRadius);
		compassTicks.setScaleAtDistance(imageSize, 30.0f, clrRadius);

		// ALPHA BLEND VERSION
		compassBitmap = CompassBitmaps.createCompassBitmapByMode(context, imageSize, true, abbrevN, abbrevS, abbrevW, abbrevE);
		compassTicksAlpha = new BitmapSprite(800, 256.0f, GlUtils.BlendMode.ALPHA, compassBitmap, true);
		compassBitmap.recycle();
		compassTicksAlpha.setTranslation(0, 0, clrRadius);
		compassTicksAlpha.setScaleAtDistance(imageSize, 30.0f, clrRadius);
	}

	/**
	 * Creates the eight labels already in the positions that positionLabels gives for a rotation
	 * of 0. Cardinal labels show one abbreviation at the larger scale. The four between them join
	 * two abbreviations, such as N followed by E, add a degree caption and use the smaller scale.
	 */
	private void createLabels(Context context, float clrRadius) {
		// Compass
		final String abbrevN = context.getString(R.string.compass_n_abbrev);
		final String abbrevS = context.getString(R.string.compass_s_abbrev);
		final String abbrevW = context.getString(R.string.compass_w_abbrev);
		final String abbrevE = context.getString(R.string.compass_e_abbrev);

		// Must match the radius that positionLabels uses, which is getLineWidth() * SCALE_FACTOR.
		final float yRadius = clrRadius * SCALE_FACTOR;

		int smallImageSize = 128;

		// Both label scales are computed for the same 128-pixel image and radius, so only the 8
		// versus 6.6 size differs between them.
		final float labelScaleCenter = computeScaleAtDistance(smallImageSize, 8.f, yRadius);
		final float labelScaleEdge = computeScaleAtDistance(smallImageSize, 6.6f, yRadius);

		final int texWidth = 200;


		// Labels
		northLabel = TextBitmaps.createSmallMarkerSprite(context, texWidth, smallImageSize, abbrevN, null);
		northLabel.setRotation(90, 0, 0);
		northLabel.setTranslationSpherical(0, 0, yRadius);
		northLabel.setScale(labelScaleCenter);
		// This visibility is replaced on every update, which shows labels only in AR mode.
		northLabel.setVisible(true);

		northEastLabel = TextBitmaps.createSmallMarkerSprite(context, texWidth, smallImageSize, abbrevN + abbrevE, "45°");
		northEastLabel.setRotation(90, -45, 0);
		northEastLabel.setTranslationSpherical(45, 0, yRadius);
		northEastLabel.setScale(labelScaleEdge);
		northEastLabel.setVisible(true);

		eastLabel = TextBitmaps.createSmallMarkerSprite(context, texWidth, smallImageSize, abbrevE, null);
		eastLabel.setRotation(90, -90, 0);
		eastLabel.setTranslationSpherical(90, 0, yRadius);
		eastLabel.setScale(labelScaleCenter);
		eastLabel.setVisible(true);

		southEastLabel = TextBitmaps.createSmallMarkerSprite(context, texWidth, smallImageSize, abbrevS + abbrevE, "135°");
		southEastLabel.setRotation(90, -135, 0);
		southEastLabel.setTranslationSpherical(135, 0, yRadius);
		southEastLabel.setScale(labelScaleEdge);
		southEastLabel.setVisible(true);

		southLabel = TextBitmaps.createSmallMarkerSprite(context, texWidth, smallImageSize, abbrevS, null);
		southLabel.setRotation(90, -180, 0);
		southLabel.setTranslationSpherical(180, 0, yRadius);
		southLabel.setScale(labelScaleCenter);
		southLabel.setVisible(true);;

		southWestLabel = TextBitmaps.createSmallMarkerSprite(context, texWidth, smallImageSize, abbrevS + abbrevW, "225°");
		southWestLabel.setRotation(90, -225, 0);
		southWestLabel.setTranslationSpherical(225, 0, yRadius);
		southWestLabel.setScale(labelScaleEdge);
		southWestLabel.setVisible(true);

		westLabel = TextBitmaps.createSmallMarkerSprite(context, texWidth, smallImageSize, abbrevW, null);
		westLabel.setRotation(90, -270, 0);
		westLabel.setTranslationSpherical(270, 0, yRadius);
		westLabel.setScale(labelScaleCenter);
		westLabel.setVisible(true);

		northWestLabel = TextBitmaps.createSmallMarkerSprite(context, texWidth, smallImageSize, abbrevN + abbrevW, "315°");
		northWestLabel.setRotation(90, -315, 0);
		northWestLabel.setTranslationSpherical(315, 0, yRadius);
		northWestLabel.setScale(labelScaleEdge);
		northWestLabel.setVisible(true);

	}

	@Override
	public void update(RenderConfig renderConfig) {
		super.update(renderConfig);

		// Update the angle
		final float angle = renderConfig.getRotation();
		// Exact float comparison, so the labels are re-placed only when the rotation value
		// actually changes. Otherwise the eight label transforms are left as they are.
		if (lastRotation != angle) {
			positionLabels(angle);
			lastRotation = angle;

		}

		boolean cellScopeMode = renderConfig.isCompassMode();

		// Horizon, tick rings and labels follow AR mode alone, independent of compass mode, so
		// both groups can be visible at once or neither.
		Stream.of(horizonSphere).forEach(l -> l.setVisible(renderConfig.isArMode()));
		Stream.of(compassTicksAlpha, compassTicks).forEach(l -> l.setVisible(renderConfig.isArMode()));
		Stream.of(northLabel, northEastLabel, eastLabel, southEastLabel, southLabel, southWestLabel, westLabel, northWestLabel).forEach(l -> l.setVisible(renderConfig.isArMode()));

		// Update cell scope vs regular
		Stream.of(compassBackdrop, compassPin, pinMarker, southNeedle, northNeedle).forEach(l -> l.setVisible(cellScopeMode));

		// Labels follow the zoom factor
		Stream.of(northLabel, northEastLabel, eastLabel, southEastLabel, southLabel, southWestLabel, westLabel, northWestLabel).forEach(l -> l.setUniformScale(cellScopeMode ? 1.0f : renderConfig.getZoomFactor()));
		// The zoom factor also drives the horizon ring's thickness, scaled by 0.8, so a 0.5
		// factor gives a thickness of 0.4.
		horizonSphere.setThickness(cellScopeMode ? 1.0f : renderConfig.getZoomFactor() * 0.8f);
	}

	@Override
	public void collectAllModels(List<SceneModel> models) {

		// Children are added in this order: horizon, backdrop and rings, the eight labels, then
		// pin and needles. Anything consuming the list in order sees that sequence.
		horizonSphere.collectAllModels(models);
		Stream.of(compassBackdrop, compassTicksAlpha, compassTicks).forEach(l -> l.collectAllModels(models));
		Stream.of(northLabel, northEastLabel, eastLabel, southEastLabel, southLabel, southWestLabel, westLabel, northWestLabel).forEach(l -> l.collectAllModels(models));
		Stream.of(compassPin, pinMarker, southNeedle, northNeedle).forEach(l -> l.collectAllModels(models));
	}

	/**
	 * Points the needles at the heading. The north needle is rotated by 180 - heading and placed
	 * at azimuth heading, 1.05 line widths out. For heading 90 it gets z rotation 90 at azimuth
	 * 90.
	 */
	@Override
	public void onAnglesChanged(float heading, float pitch) {
		super.onAnglesChanged(heading, pitch);

		float compassRadius = getLineWidth();

		// Rotate the needles, etc. to match
		northNeedle.setRotation(0, 0, -heading + 180);
		northNeedle.setTranslationSpherical(heading, 0, compassRadius * 1.05f);

		southNeedle.setRotation(0, 0, -heading);
		// The south needle is rotated by -heading and placed through setTranslationPolar with
		// distances of 0.055 and 0.05 line widths, so it stays near the centre instead of at the
		// rim.
		southNeedle.setTranslationPolar(heading, 0.055f * compassRadius, 0.05f * compassRadius);
	}

}

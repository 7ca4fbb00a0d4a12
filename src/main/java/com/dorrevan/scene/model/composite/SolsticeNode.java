/*
 * Draws two graticule spheres: an outer one at 1.02 times the radius, visible in AR mode, and an
 * inner one at the radius, visible in compass mode. Both need the node to be enabled. On a
 * rotation change, both spheres are turned by the negated angle about z. Lighting follows the
 * node, and the outer sphere's thickness follows the zoom factor.
 */
package com.dorrevan.scene.model.composite;

import android.content.Context;

import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.model.component.ThickGraticuleCoarse;

import java.util.List;

import sky.RenderConfig;

/**
 * Draws the outer and inner graticule spheres of the horizontal coordinate system.
 */
public class SolsticeNode extends SceneModel {

	private final ThickGraticuleCoarse outerSphere;
	private final ThickGraticuleCoarse innerSphere;

	/**
	 * Starts at 0, so a rotation of exactly 0 is never applied and the spheres keep their
	 * unrotated start.
	 */
	private float lastRotation = 0f;

	public SolsticeNode(Context context, String key, float radius) {
		super(key, radius);

		// Outer graticule in grey
		float value = 0.50f;
		float[] greyColor = {value, value, value, 0.7f};
		outerSphere = new ThickGraticuleCoarse("horizontal_sphere", 0, 15, greyColor);
		outerSphere.setScale(radius * 1.02f);

		// Inner sphere graticule in a slightly darker shade of grey
		value = 0.3f;
		greyColor = new float[]{value, value, value, 1.0f};
		innerSphere = new ThickGraticuleCoarse("horizontal_sphere", 200, 5, greyColor, 0.33f);
		innerSphere.setScale(radius);
	}


	@Override
	public void update(RenderConfig renderConfig) {
		super.update(renderConfig);

		// Update the angle
		final float angle = renderConfig.getRotation();
		if (lastRotation != angle) {
			applyRotation(angle);
			lastRotation = angle;
		}

		outerSphere.setVisible(renderConfig.isArMode() && isEnabled());
		outerSphere.setLit(isLit());

		innerSphere.setVisible(renderConfig.isCompassMode() && isEnabled());
		innerSphere.setLit(isLit());

		// Moves the inner sphere to order 2230 when the "solstices" layer is on, and back to 200,
		// its constructor value, when it is off.
		innerSphere.setRenderOrder(renderConfig.getLayerEnabled("solstices") ? 2230 : 200);


		outerSphere.setThicknessScale(renderConfig.getZoomFactor());

	}

	@Override
	public void collectAllModels(List<SceneModel> models) {
		innerSphere.collectAllModels(models);
		outerSphere.collectAllModels(models);
	}

	private void applyRotation(float degrees) {
		innerSphere.setRotation(0, 0, -degrees);
		outerSphere.setRotation(0, 0, -degrees);
	}

}

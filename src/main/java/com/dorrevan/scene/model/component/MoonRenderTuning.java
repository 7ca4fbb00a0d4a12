/*
 * Gathers nine public static final float tuning values for Moon rendering, in two groups (A to D
 * and E to I), for other code to read by name.
 */
package com.dorrevan.scene.model.component;

/**
 * Centralized Moon rendering tuning constants.
 */
public class MoonRenderTuning {

    public static final float LIGHT_STEP_A = 0.016f;
    public static final float LIGHT_STEP_B = 0.030f;
    public static final float LIGHT_STEP_C = 0.080f;
    public static final float LIGHT_STEP_D = 0.050f;

    public static final float LIGHT_STEP_E = 0.7f;
    public static final float LIGHT_STEP_F = 0.9f;
    public static final float LIGHT_STEP_G = 0.050f;
    public static final float LIGHT_STEP_H = 0.025f;
    public static final float LIGHT_STEP_I = 0.075f;
}

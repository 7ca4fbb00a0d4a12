/*
 * Its Renderer callbacks draw one MoonPhaseRenderer in a fixed orthographic view. The model exists
 * only after onSurfaceCreated builds it from two bitmaps, so setState stores its values in fields
 * as well as passing them to the model, and onSurfaceCreated copies the stored fields into each
 * new model. onSurfaceChanged builds the combined view-projection matrix, and onDrawFrame clears
 * the surface and draws the model with it.
 */
package com.dorrevan.scene.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.dorrevan.scene.model.component.MoonPhaseRenderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import com.pririlix.sunsurveyorlite.R;

/**
 * Renders the moon model with the current phase, limb angle, distance and date.
 */
public class MoonRenderer implements GLSurfaceView.Renderer
{
    private final Context context;
    private final static float unitScale = 1.0f;
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    /**
     * Last values from setState, kept for a model created later: this field holds the phase,
     * centerLongitude holds the limb angle already in radians, and the two flags hold the waxing
     * and below-horizon settings.
     */
    private float centerLatitude = 0.5f;
    private float centerLongitude = 0.0f;
    private boolean showNearLayer = true;
    private boolean showFarLayer = true;
    /**
     * Transparent black until setBackgroundColor is called; all four channels, alpha included, go
     * to glClearColor.
     */
    private Color backgroundColor = Color.valueOf(0,0,0, 0);
    private float moonDistanceKm = 384400.0f;
    private double julianDate = 2451545.0;

    private MoonPhaseRenderer moonModel;

    public MoonRenderer(Context context)
    {
        this.context = context;
    }

    public void onPause()
    {
    }

    public void applyToModel()
    {
        if (moonModel != null)
        {
            // Re-sends the stored phase, limb angle and flags; distance and date are not re-sent
            // here.
            this.moonModel.setPhase(centerLatitude);
            this.moonModel.setLimbAngle(centerLongitude);
            this.moonModel.setWaxing(showNearLayer);
            this.moonModel.setBelowHorizon(showFarLayer);
        }
    }

    public void setBackgroundColor(int value)
    {
        this.backgroundColor = Color.valueOf(value);
    }

    public void setState(float phase, float angleCCWToVertical, float distance, boolean near, boolean below, double julianDate)
    {
        if (moonModel != null)
        {
            this.moonModel.setPhase(phase);
            this.moonModel.setLimbAngle((float)Math.toRadians(angleCCWToVertical));
            this.moonModel.setWaxing(near);
            this.moonModel.setBelowHorizon(below);
            this.moonModel.setDistanceKm(distance);
            this.moonModel.setJulianDate(julianDate);
        }

        this.centerLatitude = phase;
        // Stored in radians so that applyToModel and onSurfaceCreated pass it on without
        // converting again.
        this.centerLongitude = (float)Math.toRadians(angleCCWToVertical);
        this.showNearLayer = near;
        this.showFarLayer = below;
        this.moonDistanceKm = distance;
        this.julianDate = julianDate;
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glClearColor(backgroundColor.red(), backgroundColor.green(), backgroundColor.blue(), backgroundColor.alpha());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // moonModel is assigned only in onSurfaceCreated, so this relies on that callback having
        // run first.
        moonModel.draw(mvpMatrix, viewMatrix);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        float ratio = (float)width/height;

        // The short side always spans −1 to 1: 1000×500 gives ratio 2 and x from −2 to 2, while
        // 500×1000 gives ratio 0.5 and y from −2 to 2.
        if (width > height) {
            Matrix.orthoM(projectionMatrix, 0, -ratio * unitScale, ratio *unitScale, -unitScale, unitScale, 0.1f, 10.0f);
        } else {
            Matrix.orthoM(projectionMatrix, 0, -unitScale, unitScale, -unitScale/ratio, unitScale/ratio, 0.1f, 10.0f);
        }

        /**View matrix is where you look from and how you orient what you look at.*/
        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 2, 0f, 0f, 0, 0f, 1.0f, 0.0f);
        /**The projection and view matrix are combined to give you the total eye matrix*/
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        Bitmap colortexture = BitmapFactory.decodeResource(context.getResources(), R.drawable.lroc_color_poles_2k);
        Bitmap gray = BitmapFactory.decodeResource(context.getResources(), R.drawable.ldem_4_uint);
        moonModel = new MoonPhaseRenderer("moon", 0, colortexture, gray);
        // The bitmaps are recycled as soon as the constructor returns, so anything the model needs
        // from them must be taken inside the constructor.
        colortexture.recycle();
        gray.recycle();

        moonModel.setTranslation(0.0f, 0.0f, 0.0f);
        // Copies the stored state into the new model, including distance and date, so a recreated
        // surface shows the last setState values.
        moonModel.setPhase(centerLatitude);
        moonModel.setLimbAngle(centerLongitude);
        moonModel.setWaxing(showNearLayer);
        moonModel.setBelowHorizon(showFarLayer);
        moonModel.setJulianDate(julianDate);
        moonModel.setDistanceKm(moonDistanceKm);
    }
}

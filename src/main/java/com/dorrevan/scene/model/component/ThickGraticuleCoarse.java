/*
 * Builds and draws a coarser spherical graticule as thin ribbons on the unit sphere, with rings
 * and meridians both every 15° and a default width of 0.5°. Construction compiles the shaders and
 * queries the locations. It then builds the whole triangle-strip mesh and uploads it once to a
 * static buffer captured in a VAO. Each vertex pairs a centre point with an offset that the vertex
 * shader scales by uThicknessScale, so setThicknessScale changes the drawn width without touching
 * the mesh. onDraw issues one blended strip draw, and release frees the GL objects.
 */
package com.dorrevan.scene.model.component;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.util.GlUtils;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import sky.Drawable2;

public class ThickGraticuleCoarse extends SceneModel implements Drawable2 {
    // Shader pair drawing the ribbons; fragments whose model-transformed
    // position lies below the horizon (z < 0) can be discarded.
    private static final String VERTEX_SHADER_SOURCE =
            "#version 300 es\n" +
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uModelMatrix;\n" +
            "uniform float uThicknessScale;\n" +
            "layout(location = 0) in vec3 aCenterPosition;\n" +
            "layout(location = 1) in vec3 aThicknessOffset;\n" +
            "out vec3 vModelPosition;\n\n" +
            "void main() {\n" +
            "    vec3 finalPosition = aCenterPosition + aThicknessOffset * uThicknessScale;\n" +
            "    gl_Position = uMVPMatrix * vec4(finalPosition, 1.0);\n" +
            "    vModelPosition = (uModelMatrix * vec4(finalPosition, 1.0)).xyz;\n" +
            "}";

    /**
     * Output is the single uColor; translucency depends on onDraw enabling blending just around
     * its draw call.
     */
    private static final String FRAGMENT_SHADER_SOURCE =
            "#version 300 es\n" +
            "precision mediump float;\n" +
            "uniform bool uHideBelow;\n" +
            "in vec3 vModelPosition;\n" +
            "uniform vec4 uColor;\n" +
            "out vec4 fragColor;\n" +
            "void main() {\n" +
            "    if (uHideBelow && vModelPosition.z < 0.0) {\n" +
            "        discard;\n" +
            "    }" +
            "    fragColor = uColor;\n" +
            "}\n";

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    private int program = -1;
    /**
     * Reused each frame to hold projection times model, so drawing allocates nothing.
     */
    private final float[] mvpMatrix = new float[16];
    /**
     * -1 marks not created or already released, which makes a second release() call do nothing.
     */
    private int vao = -1;
    private int vbo = -1;
    /**
     * Filled by setupBuffers as the float count divided by six.
     */
    private int vertexCount = 0;
    /**
     * Multiplier on the baked-in offsets: 1 keeps the construction width, and 0 draws each ribbon
     * as a zero-width line.
     */
    private float thicknessScale = 1.0f;

    /**
     * Looked up once after linking; the shader's layout qualifiers fix the two attributes at 0 and
     * 1.
     */
    private int positionAttrib;
    private int thicknessOffsetAttrib;
    private int mvpUniform;
    private int modelMatrixUniform;
    private int hideBelowUniform;
    private int colorUniform;
    private int thicknessScaleUniform;
    /**
     * Four-element RGBA copy sent to uColor every frame.
     */
    private final float[] color;

    /**
     * Used for both ring spacing and meridian spacing: rings at -75, -60, …, 75 (11 before the
     * cutoff filter) and meridians at 0, 15, …, 345 (24 arcs).
     */
    private static final int LATITUDE_STEP = 15;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    /**
     * Uses a line thickness of 0.5 degrees.
     */
    public ThickGraticuleCoarse(String modelName, int renderOrder, float cutoffDegrees, float[] color) {
        // A fixed 0.5° width gives ring offsets of sin(0.5°)/2 ≈ 0.00436 on the unit sphere.
        this(modelName, renderOrder, cutoffDegrees, color, 0.5f);
    }

    /**
     * @param thicknessDegrees angular width of each centerline expressed in degrees
     */
    public ThickGraticuleCoarse(String modelName, int renderOrder, float cutoffDegrees, float[] color, float thicknessDegrees) {
        // Calls GL immediately, so a current OpenGL ES 3.0 context must be bound on this thread.
        super(modelName, renderOrder);
        this.program             = GlUtils.createProgram(VERTEX_SHADER_SOURCE, FRAGMENT_SHADER_SOURCE);
        this.positionAttrib      = GLES20.glGetAttribLocation(this.program, "aCenterPosition");
        this.thicknessOffsetAttrib = GLES20.glGetAttribLocation(this.program, "aThicknessOffset");
        this.mvpUniform          = GLES20.glGetUniformLocation(this.program, "uMVPMatrix");
        this.modelMatrixUniform  = GLES20.glGetUniformLocation(this.program, "uModelMatrix");
        this.hideBelowUniform    = GLES20.glGetUniformLocation(this.program, "uHideBelow");
        this.colorUniform        = GLES20.glGetUniformLocation(this.program, "uColor");
        this.thicknessScaleUniform = GLES20.glGetUniformLocation(this.program, "uThicknessScale");
        // Copied to four elements: later changes to the caller's array are not seen, and a
        // three-element array gets alpha 0.
        this.color               = Arrays.copyOf(color, 4);
        // Runs after the location lookups, since the VAO setup uses positionAttrib and
        // thicknessOffsetAttrib.
        setupBuffers(cutoffDegrees, thicknessDegrees);
    }

    // -------------------------------------------------------------------------
    // Vertex generation
    // -------------------------------------------------------------------------

    /**
     * Builds a triangle strip mesh for thick 3D graticule lines.
     *
     * <p>The vertex layout is:
    * - center point on the unit sphere
    * - thickness offset vector.
     *
    * The vertex shader adds the offset, scaled by uThicknessScale, to the center point.
     */
    private static ArrayList<Float> buildGridVertices(float cutoffDegrees, float thicknessDegrees) {
        // Boxed once so the many adds below reuse one Float.
        Float fzero = (float) 0;

        // Six floats per vertex, rings first and meridians after, all in a single strip order.
        ArrayList<Float> vertexData = new ArrayList<>();

        // ---- Latitude rings -----------------------------------------------
        for (int latDeg = -75; latDeg <= 75; latDeg += LATITUDE_STEP) {
            // Only rings with |lat| below the cutoff are dropped, and the equator is always kept:
            // cutoff 20 removes ±15 and keeps 0, ±30, ±45, ±60, ±75.
            if (latDeg != 0 && Math.abs(latDeg) < cutoffDegrees) continue;

            // Each ring is a constant-z circle of radius cos lat; its two edges differ only in the
            // z offset, ±halfThickness.
            float lat = (float)Math.toRadians(latDeg);
            float halfThickness = (float) Math.sin(Math.toRadians(thicknessDegrees)) / 2.0f;
            // Doubling the first vertex makes zero-area triangles that connect this ring to the
            // previous geometry invisibly.
            vertexData.add((float)(Math.cos(lat) * Math.cos(Math.toRadians(  0))));
            vertexData.add((float)(-Math.cos(lat) * Math.sin(Math.toRadians(  0))));
            vertexData.add((float)Math.sin(lat));
            vertexData.add(fzero);
            vertexData.add(fzero);
            vertexData.add(halfThickness);

            vertexData.add((float)(Math.cos(lat) * Math.cos(Math.toRadians(  0))));
            vertexData.add((float)(-Math.cos(lat) * Math.sin(Math.toRadians(  0))));
            vertexData.add((float)Math.sin(lat));
            vertexData.add(fzero);
            vertexData.add(fzero);
            vertexData.add(halfThickness);

            // Each whole degree adds an upper and a lower edge vertex, so each new pair forms a 1°
            // quad with the previous pair.
            for (int lngDeg = 0; lngDeg < 360; lngDeg++) {
                vertexData.add((float)(Math.cos(lat) * Math.cos(Math.toRadians(lngDeg))));
                vertexData.add((float)(-Math.cos(lat) * Math.sin(Math.toRadians(lngDeg))));
                vertexData.add((float)Math.sin(lat));
                vertexData.add(fzero);
                vertexData.add(fzero);
                vertexData.add(halfThickness);

                vertexData.add((float)(Math.cos(lat) * Math.cos(Math.toRadians(lngDeg))));
                vertexData.add((float)(-Math.cos(lat) * Math.sin(Math.toRadians(lngDeg))));
                vertexData.add((float)Math.sin(lat));
                vertexData.add(fzero);
                vertexData.add(fzero);
                vertexData.add(-halfThickness);
            }

            // Returns to longitude 0 to close the final quad, because the loop ends at 359°.
            vertexData.add((float)(Math.cos(lat) * Math.cos(Math.toRadians(  0))));
            vertexData.add((float)(-Math.cos(lat) * Math.sin(Math.toRadians(  0))));
            vertexData.add((float)Math.sin(lat));
            vertexData.add(fzero);
            vertexData.add(fzero);
            vertexData.add(halfThickness);

            vertexData.add((float)(Math.cos(lat) * Math.cos(Math.toRadians(  0))));
            vertexData.add((float)(-Math.cos(lat) * Math.sin(Math.toRadians(  0))));
            vertexData.add((float)Math.sin(lat));
            vertexData.add(fzero);
            vertexData.add(fzero);
            vertexData.add(-halfThickness);

            // The repeated lower-edge vertex lets the next ribbon join through degenerate
            // triangles; each ring totals 726 vertices.
            vertexData.add((float)(Math.cos(lat) * Math.cos(Math.toRadians(  0))));
            vertexData.add((float)(-Math.cos(lat) * Math.sin(Math.toRadians(  0))));
            vertexData.add((float)Math.sin(lat));
            vertexData.add(fzero);
            vertexData.add(fzero);
            vertexData.add(-halfThickness);

            vertexData.add((float)(Math.cos(lat) * Math.cos(Math.toRadians(  0))));
            vertexData.add((float)(-Math.cos(lat) * Math.sin(Math.toRadians(  0))));
            vertexData.add((float)Math.sin(lat));
            vertexData.add(fzero);
            vertexData.add(fzero);
            vertexData.add(-halfThickness);
        }

        // ---- Meridian arcs (min pole to max pole) -------------------------
        for (int lngDeg = 0; lngDeg < 360; lngDeg += LATITUDE_STEP) {
            // Each meridian arc runs from -90 + cutoff to 90 - cutoff at a fixed longitude.
            final float lng = (float) Math.toRadians(lngDeg);
            // The meridian half-width is sin(thickness/2); at the default 0.5° that is sin(0.25°)
            // ≈ 0.00436.
            float lngThicknessOffset = (float)Math.sin(Math.toRadians(thicknessDegrees) / (float)2.0);
            // (-sin lng, -cos lng, 0) is perpendicular to the meridian's plane, so the offset
            // spreads the arc east-west and is constant along it.
            final float dx = (float)-Math.sin(lng) * lngThicknessOffset;
            final float dy = (float)-Math.cos(lng) * lngThicknessOffset;

            // The start vertex is doubled, with +offset, so this arc joins the strip through
            // zero-area triangles.
            vertexData.add((float)(Math.cos(Math.toRadians(-90 + cutoffDegrees)) * Math.cos(lng)));
            vertexData.add((float)(-Math.cos(Math.toRadians(-90 + cutoffDegrees)) * Math.sin(lng)));
            vertexData.add((float)Math.sin(Math.toRadians(-90 + cutoffDegrees)));
            vertexData.add(dx);
            vertexData.add(dy);
            vertexData.add(fzero);
            vertexData.add((float)(Math.cos(Math.toRadians(-90 + cutoffDegrees)) * Math.cos(lng)));
            vertexData.add((float)(-Math.cos(Math.toRadians(-90 + cutoffDegrees)) * Math.sin(lng)));
            vertexData.add((float)Math.sin(Math.toRadians(-90 + cutoffDegrees)));
            vertexData.add(dx);
            vertexData.add(dy);
            vertexData.add(fzero);
            // Whole-degree steps from the start truncated toward zero. With cutoff 15 the start is
            // -75, the loop covers -75 to 74 (150 pairs), and the end point is at 75, giving 2 +
            // 300 + 3 = 305 vertices. A cutoff of 90 or more skips the loop entirely.
            for (int latDeg = (int)(-90 + cutoffDegrees); latDeg < 90 - cutoffDegrees; latDeg++) {
                vertexData.add((float)(Math.cos(Math.toRadians(latDeg)) * Math.cos(lng)));
                vertexData.add((float)(-Math.cos(Math.toRadians(latDeg)) * Math.sin(lng)));
                vertexData.add((float)Math.sin(Math.toRadians(latDeg)));
                vertexData.add(dx);
                vertexData.add(dy);
                vertexData.add(fzero);

                // The −offset twin at the same latitude supplies the other side of the ribbon.
                vertexData.add((float)(Math.cos(Math.toRadians(latDeg)) * Math.cos(lng)));
                vertexData.add((float)(-Math.cos(Math.toRadians(latDeg)) * Math.sin(lng)));
                vertexData.add((float)Math.sin(Math.toRadians(latDeg)));
                vertexData.add(-dx);
                vertexData.add(-dy);
                vertexData.add(-fzero);
            }

            // The end latitude is emitted once with +offset and twice with −offset, leaving a
            // repeated last vertex for the next arc's degenerate join.
            vertexData.add((float)(Math.cos(Math.toRadians(90 - cutoffDegrees)) * Math.cos(lng)));
            vertexData.add((float)(-Math.cos(Math.toRadians(90 - cutoffDegrees)) * Math.sin(lng)));
            vertexData.add((float)Math.sin(Math.toRadians(90 - cutoffDegrees)));
            vertexData.add(dx);
            vertexData.add(dy);
            vertexData.add(fzero);
            vertexData.add((float)(Math.cos(Math.toRadians(90 - cutoffDegrees)) * Math.cos(lng)));
            vertexData.add((float)(-Math.cos(Math.toRadians(90 - cutoffDegrees)) * Math.sin(lng)));
            vertexData.add((float)Math.sin(Math.toRadians(90 - cutoffDegrees)));
            vertexData.add(-dx);
            vertexData.add(-dy);
            vertexData.add(-fzero);
            vertexData.add((float)(Math.cos(Math.toRadians(90 - cutoffDegrees)) * Math.cos(lng)));
            vertexData.add((float)(-Math.cos(Math.toRadians(90 - cutoffDegrees)) * Math.sin(lng)));
            vertexData.add((float)Math.sin(Math.toRadians(90 - cutoffDegrees)));
            vertexData.add(-dx);
            vertexData.add(-dy);
            vertexData.add(-fzero);
        }

        // With cutoff 0 this is 11 × 726 + 24 × 365 = 16,746 vertices.
        return vertexData;
    }

    // -------------------------------------------------------------------------
    // GL init / destroy
    // -------------------------------------------------------------------------

    private void setupBuffers(float cutoffDegrees, float thicknessDegrees) {
        // The VAO name goes into slot 0 and the buffer name into slot 1 of one shared array.
        int[] vaoBuf = new int[2];
        GLES30.glGenVertexArrays(1, vaoBuf, 0);
        GLES20.glGenBuffers(1, vaoBuf, 1);
        vao = vaoBuf[0];
        vbo = vaoBuf[1];

        ArrayList<Float> vertexData = buildGridVertices(cutoffDegrees, thicknessDegrees);
        vertexCount = vertexData.size() / 6;

        // Binding the VAO before the buffer and attribute pointers is what makes the VAO capture
        // that layout for onDraw.
        GLES30.glBindVertexArray(vao);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);

        FloatBuffer fb = GlUtils.toFloatBuffer(vertexData);
        // Byte size is four per float, with static usage because the geometry is fixed once built.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, fb.capacity() * 4, fb, GLES20.GL_STATIC_DRAW);

        // Interleaved layout: a 24-byte stride, the centre at offset 0 and the offset vector at
        // byte 12.
        GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 6 * 4, 0);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glVertexAttribPointer(thicknessOffsetAttrib, 3, GLES20.GL_FLOAT, false, 6 * 4, 3 * 4);
        GLES20.glEnableVertexAttribArray(thicknessOffsetAttrib);

        // The VAO is unbound first so unrelated buffer work elsewhere cannot modify it.
        GLES30.glBindVertexArray(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        // The upload is complete here; clear only resets the position and limit of the client
        // buffer.
        fb.clear();
    }

    /**
     * Deletes the objects in the context that created them and resets the sentinels, so a repeated
     * call is a no-op.
     */
    public void release() {
        if (program != -1) { GLES20.glDeleteProgram(program); program = -1; }
        if (vao     != -1) {
            GLES30.glDeleteVertexArrays(1, new int[]{vao}, 0);
            GLES20.glDeleteBuffers(1, new int[]{vbo}, 0);
            vao = -1;
            vbo = -1;
        }
    }

    /**
     * Read by onDraw each frame; no GL call happens here, so it can be called at any time.
     */
    public void setThicknessScale(float thicknessScale) {
        this.thicknessScale = thicknessScale;
    }

    // -------------------------------------------------------------------------
    // Drawable2
    // -------------------------------------------------------------------------

    @Override
    public void onDraw(float[] projectionMatrix) {
        // The superclass step runs before any of this model's GL state is bound.
        super.onDraw(projectionMatrix);

        GLES20.glUseProgram(program);
        GLES30.glBindVertexArray(vao);

        // Hide the parts below the horizon unless isLit() is true.
        GLES20.glUniform1i(hideBelowUniform, !isLit() ? 1 : 0);

        GLES20.glUniformMatrix4fv(modelMatrixUniform, 1, false, getModelMatrix(), 0);
        GLES20.glUniform4fv(colorUniform, 1, color, 0);
        GLES20.glUniform1f(thicknessScaleUniform, thicknessScale);
        // Projection times model, in that order, so vertices are placed by the model matrix before
        // projection.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, getModelMatrix(), 0);
        GLES20.glUniformMatrix4fv(mvpUniform, 1, false, mvpMatrix, 0);

        // Draw the graticule ribbons as one alpha-blended triangle strip
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // One call draws all rings and meridians, with the repeated vertices separating the
        // ribbons.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GLES20.glDisable(GLES20.GL_BLEND);

        // Unbinding leaves no VAO active for code drawn after this model.
        GLES30.glBindVertexArray(0);
    }
}

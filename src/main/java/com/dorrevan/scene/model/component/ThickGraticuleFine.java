/*
 * Builds and draws a spherical graticule as thin ribbons on the unit sphere, with latitude rings
 * every 10° and meridians every 15°. The constructor compiles the shader pair and looks up its
 * locations. It then has setupBuffers generate the whole mesh with buildGridVertices and upload it
 * once into a static buffer recorded in a VAO. Each vertex pairs a centre point with an offset,
 * and the vertex shader adds that offset times uThicknessScale, so setThicknessScale changes the
 * drawn width without rebuilding anything. onDraw submits every ring and meridian as one
 * alpha-blended triangle strip, and release frees the GL objects.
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

/**
 * Graticule model with 10° latitude rings and 15° meridians.
 *
 * <p>It renders with triangle strips and expands each centerline into a thin
 * 3D ribbon whose thickness is controlled by {@code thicknessDegrees}.
 */
public class ThickGraticuleFine extends SceneModel implements Drawable2 {
    // Shader pair drawing the model in local space; the vertex shader passes the
    // model-transformed position through `vModelPosition` so the fragment shader
    // can discard fragments below the horizon (z < 0).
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
     * Output is the flat uColor for every surviving fragment; its alpha only has an effect because
     * onDraw enables blending around the draw call.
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

    // Core GL resources for the ribbon-based meridian/parallel mesh.
    private int program = -1;
    /**
     * Scratch space for projection times model, reused every frame so onDraw allocates nothing.
     */
    private final float[] mvpMatrix = new float[16];
    /**
     * -1 means not created or already released; release() tests these sentinels, so calling it
     * twice does nothing the second time.
     */
    private int vao = -1;
    private int vbo = -1;
    /**
     * setupBuffers sets this to the float count divided by 6, because each vertex holds six
     * floats.
     */
    private int vertexCount = 0;  // number of vertices in the triangle strip
    /**
     * Multiplies every offset in the vertex shader: 1 draws the width baked in at construction, 2
     * doubles it, and 0 collapses each ribbon onto its centreline.
     */
    private float thicknessScale = 1.0f;

    /**
     * Queried from the linked program; the shader also pins the two attributes to locations 0 and
     * 1.
     */
    private int positionAttrib;
    private int thicknessOffsetAttrib;
    private int mvpUniform;
    private int modelMatrixUniform;
    private int hideBelowUniform;
    private int colorUniform;
    private int thicknessScaleUniform;
    private final float[] color;

    /**
     * Whole-degree spacing: meridians at 0, 15, …, 345 (24 arcs) and rings every 10° from -80 to
     * 80 (17 rings before the cutoff filter).
     */
    private static final int LONGITUDE_STEP  = 15;
    private static final int LATITUDE_STEP  = 10;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    /**
     * @param thicknessDegrees angular width of each centerline expressed in degrees
     */
    public ThickGraticuleFine(String modelName, int renderOrder, float cutoffDegrees, float[] color, float thicknessDegrees) {
        // Issues GL calls at once, so it needs a current OpenGL ES 3.0 context on the calling
        // thread. The colour is copied to four elements, so later edits by the caller have no
        // effect, and a three-element array gets alpha 0.
        super(modelName, renderOrder);
        this.program             = GlUtils.createProgram(VERTEX_SHADER_SOURCE, FRAGMENT_SHADER_SOURCE);
        this.positionAttrib      = GLES20.glGetAttribLocation(this.program, "aCenterPosition");
        this.thicknessOffsetAttrib = GLES20.glGetAttribLocation(this.program, "aThicknessOffset");
        this.mvpUniform          = GLES20.glGetUniformLocation(this.program, "uMVPMatrix");
        this.modelMatrixUniform  = GLES20.glGetUniformLocation(this.program, "uModelMatrix");
        this.hideBelowUniform    = GLES20.glGetUniformLocation(this.program, "uHideBelow");
        this.colorUniform        = GLES20.glGetUniformLocation(this.program, "uColor");
        this.thicknessScaleUniform = GLES20.glGetUniformLocation(this.program, "uThicknessScale");
        // Cache the RGBA tint once so onDraw() can submit it directly.
        this.color               = Arrays.copyOf(color, 4);
        // Must come after the location lookups, because setupBuffers records positionAttrib and
        // thicknessOffsetAttrib into the VAO.
        setupBuffers(cutoffDegrees, thicknessDegrees);
    }

    // -------------------------------------------------------------------------
    // Vertex generation
    // -------------------------------------------------------------------------

    /**
     * Generates a 3D triangle-strip mesh for a latitude/longitude graticule.
     *
     * <p>Each 1D centerline is expanded into a thin ribbon. The vertex format is:
     * <ul>
     *   <li>3 floats: center position on the unit sphere.</li>
     *   <li>3 floats: side-offset vector around the center.</li>
     * </ul>
     *
     * <p>The cutoffDegrees parameter controls how close to the geographic poles (±90°)
     * each meridian extends.  At cutoffDegrees = 0 the meridians converge at a single
     * point at each pole; increasing it truncates the meridians so the poles remain
     * open. Latitude rings closer than cutoffDegrees to the equator are left out,
     * except the equator itself.
     */
    private static ArrayList<Float> buildGridVertices(float cutoffDegrees, float thicknessDegrees) {
        // Keep zeros typed as Float so they can be passed directly into the
        // vertex float list without array conversions.
        Float fzero = (float) 0;

        // A flat float list, six per vertex, in strip order: all rings first, then all meridians,
        // joined into one strip by repeated vertices.
        ArrayList<Float> vertexData = new ArrayList<>();

        // ---- Latitude rings -----------------------------------------------
        for (int latDeg = -80; latDeg <= 80; latDeg += LATITUDE_STEP) {
            // Skip rings within the cutoff of the equator, except the equator itself.
            if (latDeg != 0 && Math.abs(latDeg) < cutoffDegrees) continue;

            // Centre points use x = cos lat·cos lng, y = -cos lat·sin lng, z = sin lat, so the
            // ring is a constant-z circle of radius cos lat, widened vertically by a pure z
            // offset.
            float lat = (float)Math.toRadians(latDeg);
            // Half the ribbon width; the vertex shader scales it further by uThicknessScale.
            float halfThickness = (float) Math.sin(Math.toRadians(thicknessDegrees)) / 2.0f;
            // The first vertex is emitted twice; the repeat produces zero-area triangles that link
            // this ring to whatever the strip drew before it without a visible sliver.
            vertexData.add((float)(Math.cos(lat) * Math.cos(Math.toRadians(  0))));
            vertexData.add((float)(-Math.cos(lat) * Math.sin(Math.toRadians(  0))));
            vertexData.add((float)Math.sin(lat));
            vertexData.add(fzero);
            vertexData.add(fzero);
            // Worked example: for thicknessDegrees 0.5, sin(0.5°)/2 ≈ 0.00436, so the two edges
            // sit about 0.0044 above and below the centre before uThicknessScale applies.
            vertexData.add(halfThickness);

            vertexData.add((float)(Math.cos(lat) * Math.cos(Math.toRadians(  0))));
            vertexData.add((float)(-Math.cos(lat) * Math.sin(Math.toRadians(  0))));
            vertexData.add((float)Math.sin(lat));
            vertexData.add(fzero);
            vertexData.add(fzero);
            vertexData.add(halfThickness);

            // One pair per whole degree, upper edge then lower edge, so consecutive pairs form the
            // two triangles of a 1° quad; 360 pairs give 720 vertices.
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

            // The loop stops at 359°, so this pair at longitude 0 closes the last quad back to the
            // start of the ring.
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

            // The lower-edge vertex repeats so the next ring or the first meridian attaches
            // through degenerate triangles; each ring totals 2 + 720 + 4 = 726 vertices.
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
        for (int lngDeg = 0; lngDeg < 360; lngDeg += LONGITUDE_STEP) {
            // Each arc runs from latitude -90 + cutoff to 90 - cutoff at a fixed longitude.
            final float lng = (float) Math.toRadians(lngDeg);
            // The meridian half-width is sin(thickness/2), while rings use sin(thickness)/2; for
            // 0.5° both come to about 0.00436.
            float lngThicknessOffset = (float)Math.sin(Math.toRadians(thicknessDegrees) / (float)2.0);
            // (-sin lng, -cos lng, 0) is the unit normal of this meridian's plane, so the ribbon
            // widens east-west. It is the same at every latitude and is computed once per arc.
            final float dx = (float)-Math.sin(lng) * lngThicknessOffset;
            final float dy = (float)-Math.cos(lng) * lngThicknessOffset;

            // Start point at -90 + cutoffDegrees, repeated to begin the strip segment.
            vertexData.add((float)(Math.cos(Math.toRadians(-90 + cutoffDegrees)) * Math.cos(lng)));
            vertexData.add((float)(-Math.cos(Math.toRadians(-90 + cutoffDegrees)) * Math.sin(lng)));
            vertexData.add((float)Math.sin(Math.toRadians(-90 + cutoffDegrees)));
            // One edge takes +offset and the other −offset; the z part is always zero, and -fzero
            // yields negative zero, which renders the same.
            vertexData.add(dx);
            vertexData.add(dy);
            vertexData.add(fzero);
            vertexData.add((float)(Math.cos(Math.toRadians(-90 + cutoffDegrees)) * Math.cos(lng)));
            vertexData.add((float)(-Math.cos(Math.toRadians(-90 + cutoffDegrees)) * Math.sin(lng)));
            vertexData.add((float)Math.sin(Math.toRadians(-90 + cutoffDegrees)));
            vertexData.add(dx);
            vertexData.add(dy);
            vertexData.add(fzero);
            // Latitude steps by whole degrees from a start truncated toward zero. Cutoff 0 gives
            // -90 to 89 (180 pairs) and then the end point at 90. Cutoff 2.5 starts at -87.5, the
            // loop runs -87 to 87, and the end sits at 87.5. A cutoff of 90 or more leaves the
            // loop empty.
            for (int latDeg = (int)(-90 + cutoffDegrees); latDeg < 90 - cutoffDegrees; latDeg++) {
                vertexData.add((float)(Math.cos(Math.toRadians(latDeg)) * Math.cos(lng)));
                vertexData.add((float)(-Math.cos(Math.toRadians(latDeg)) * Math.sin(lng)));
                vertexData.add((float)Math.sin(Math.toRadians(latDeg)));
                vertexData.add(dx);
                vertexData.add(dy);
                vertexData.add(fzero);

                // Opposite edge at the same latitude; alternating edges keeps the strip
                // zig-zagging across the ribbon.
                vertexData.add((float)(Math.cos(Math.toRadians(latDeg)) * Math.cos(lng)));
                vertexData.add((float)(-Math.cos(Math.toRadians(latDeg)) * Math.sin(lng)));
                vertexData.add((float)Math.sin(Math.toRadians(latDeg)));
                vertexData.add(-dx);
                vertexData.add(-dy);
                vertexData.add(-fzero);
            }

            // End point at 90 - cutoffDegrees, repeated to close the strip segment.
            vertexData.add((float)(Math.cos(Math.toRadians(90 - cutoffDegrees)) * Math.cos(lng)));
            vertexData.add((float)(-Math.cos(Math.toRadians(90 - cutoffDegrees)) * Math.sin(lng)));
            vertexData.add((float)Math.sin(Math.toRadians(90 - cutoffDegrees)));
            vertexData.add(dx);
            vertexData.add(dy);
            vertexData.add(fzero);
            // The −offset end vertex is emitted twice, so the next arc's repeated start joins
            // through zero-area triangles; with cutoff 0 an arc totals 2 + 360 + 3 = 365 vertices.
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

        // With cutoff 0 the list holds 17 × 726 + 24 × 365 = 21,102 vertices, or 126,612 floats.
        return vertexData;
    }

    // -------------------------------------------------------------------------
    // GL init / destroy
    // -------------------------------------------------------------------------

    private void setupBuffers(float cutoffDegrees, float thicknessDegrees) {
        // One array receives both names, the VAO at index 0 and the buffer at index 1.
        int[] vaoBuf = new int[2];
        GLES30.glGenVertexArrays(1, vaoBuf, 0);
        GLES20.glGenBuffers(1, vaoBuf, 1);
        vao = vaoBuf[0];
        vbo = vaoBuf[1];

        ArrayList<Float> vertexData = buildGridVertices(cutoffDegrees, thicknessDegrees);
        vertexCount = vertexData.size() / 6;

        // The VAO must be bound before the attribute pointers are set, so that it records them
        // with this buffer; onDraw then only rebinds the VAO.
        GLES30.glBindVertexArray(vao);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);

        FloatBuffer fb = GlUtils.toFloatBuffer(vertexData);
        // The size is in bytes, four per float. GL_STATIC_DRAW fits because the mesh never changes
        // after construction; width changes go through uThicknessScale instead.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, fb.capacity() * 4, fb, GLES20.GL_STATIC_DRAW);

        // Stride is 24 bytes, six floats; the centre starts at byte 0 and the offset at byte 12.
        GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 6 * 4, 0);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glVertexAttribPointer(thicknessOffsetAttrib, 3, GLES20.GL_FLOAT, false, 6 * 4, 3 * 4);
        GLES20.glEnableVertexAttribArray(thicknessOffsetAttrib);

        // Unbinding the VAO first keeps later buffer or attribute calls elsewhere from being
        // recorded into it.
        GLES30.glBindVertexArray(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        // The data already lives in GL memory; clear only resets the buffer's position and limit.
        fb.clear();
    }

    /**
     * Must run on a thread holding the context that created these objects; the VAO and buffer are
     * deleted together because setupBuffers created them together.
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
     * Takes effect at the next onDraw, which uploads it to uThicknessScale; the mesh is not
     * rebuilt.
     */
    public void setThicknessScale(float thicknessScale) {
        this.thicknessScale = thicknessScale;
    }

    // -------------------------------------------------------------------------
    // Drawable2
    // -------------------------------------------------------------------------

    @Override
    public void onDraw(float[] projectionMatrix) {
        // The superclass hook runs before this model binds its own program and VAO.
        super.onDraw(projectionMatrix);

        // Bind this model's program and VAO before submitting the draw call.
        GLES20.glUseProgram(program);
        GLES30.glBindVertexArray(vao);

        // Hide the parts below the horizon unless isLit() is true.
        GLES20.glUniform1i(hideBelowUniform, !isLit() ? 1 : 0);

        // The model matrix feeds vModelPosition for the horizon test; the
        // MVP matrix projects the vertices.
        GLES20.glUniformMatrix4fv(modelMatrixUniform, 1, false, getModelMatrix(), 0);
        GLES20.glUniform4fv(colorUniform, 1, color, 0);
        GLES20.glUniform1f(thicknessScaleUniform, thicknessScale);
        // Operand order matters: projection times model applies the model matrix to vertices
        // first.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, getModelMatrix(), 0);
        GLES20.glUniformMatrix4fv(mvpUniform, 1, false, mvpMatrix, 0);

        // Blending is switched on only for this draw, so uColor's alpha makes the ribbons
        // translucent without leaving blend state on for later drawables.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Every ring and meridian goes out in one call; the repeated joining vertices keep the
        // separate ribbons from being bridged by visible triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GLES20.glDisable(GLES20.GL_BLEND);

        // Unbinding afterwards keeps later buffer setup elsewhere from changing this VAO.
        GLES30.glBindVertexArray(0);
    }
}

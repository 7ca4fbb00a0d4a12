package com.dorrevan.scene.model.component;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.dorrevan.scene.data.Vector3;
import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.util.GlUtils;
import com.dorrevan.scene.util.SphereFactory;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A star field implemented as a set of rows of translucent spheres.
 * The "sphere" vertex data is instantiated once (vertexArray) but the spheres
 * are rendered "many times" using different instance positions, colors, scales,
 * etc. These are all stored in one instance buffer and
 * rendered via a single glDrawElementsInstanced.
 */
public class StarField extends SceneModel {

    // Shader language is OpenGL ES 3.0.

    //
    // per-instance in variables:
    //
    //   - instance position = aInstancePos
    //   - instance color = aInstanceColor (vec4)
    //   - instance scale = aInstanceScale
    //   - instance Visibility = aInstanceVisibility
    //
    // plus vertex position aPosition

    private static final String VERTEX_SHADER =
            "#version 300 es\n" +
                    "uniform mat4 uMVPMatrix;\n" +
                    "uniform mat4 uModelMatrix;\n" +  // used to filter out lower hemisphere stars
                    "uniform float uRelativeScale;\n" +

                    // based on a standard sphere
                    "in vec3 aPosition;\n" +

                    // per instance data
                    "in vec3 aInstancePos;\n" +
                    "in vec4 aInstanceColor;\n" +
                    "in float aInstanceScale;\n" +
                    "in float aInstanceVisibility;\n" +

                    "out float vAltitude;\n" +  // Used for elevation filtering.
                    "out vec3 vPosition;\n" +
                    "out vec4 vColor;\n" +
                    "out float vInstanceVisibility;\n" +
                    "\n" +
                    "void main() {\n" +
                    // local position in this model (needed to get real orientation)
                    "    vec3 localPos = aPosition * aInstanceScale * uRelativeScale;\n" +
                    // position of this instance in the overall model
                    "    vec3 modelInstancePos = (uModelMatrix * vec4(localPos + aInstancePos, 1.0)).xyz;\n" +
                    // position of vertex position in scene
                    "    vec3 worldPos = (aPosition * aInstanceScale * uRelativeScale) + aInstancePos;\n" +
                    // center and multiply by projection
                    "    gl_Position = uMVPMatrix * vec4(worldPos, 1.0);\n" +
                    // Set elevation (degrees) for filtering, using the orientation matrix (uModelMatrix) to get
                    // real orientation, and atan() instead of asin() so NaN output will not occur.
                    "    vAltitude = atan(modelInstancePos.z, length(vec2(modelInstancePos.x, modelInstancePos.y))) * 57.295779513;\n" +
                    "    vPosition = worldPos;\n" +
                    "    vColor = aInstanceColor;\n" +
                    "    vInstanceVisibility = aInstanceVisibility;\n" +
                    "}\n";

    // Pass-through color; discards hidden instances and, optionally, those below the horizon.
    private static final String FRAGMENT_SHADER =
            "#version 300 es\n" +
                    "precision mediump float;\n" +

                    "uniform bool uHideBelow;\n" +
                    "in float vAltitude;\n" +
                    "in vec3 vPosition;\n" +
                    "in vec4 vColor;\n" +
                    "in float vInstanceVisibility;\n" +
                    "out vec4 fragColor;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    if (vInstanceVisibility < 0.5 || (uHideBelow && vAltitude < 0.0)) {\n" +
                    "        discard;\n" +
                    "    }\n" +
                    "    fragColor = vColor;\n" +
                    "}\n";

    private static final float SCALE_EPSILON = 0.01f;

    private static final int MESH_SLICES = 12;
    private static final int MESH_STACKS = 24;

    // period of one revolution of the "rotate" animation in milliseconds
    public static final int MAX_ANIMATION_MS = 45000; // 45 seconds

    private static final int COMPONENTS_RGBA = 4;

    // Rows to place stars in.
    private static final int ROW_COUNT = 15;
    private static final int COLOR_COMPONENTS = 4;
    private static final int ANGLE_COMPONENTS = 2;

    // Total stars in field.
    private int instanceCount = 60;

    // Animation period in milliseconds.
    private float periodMillis;

    private int vertexArray;
    private int[] meshBuffers;
    private final float[] mvpMatrix = new float[16];
    private int positionOffset;
    private int colorOffset;
    private int scaleOffset;
    private int visibilityOffset;
    private int instanceBuffer;
    private final int program;
    private int indexCount;
    private final int mvpMatrixLocation;
    private final int positionLocation;
    private final int instancePosLocation;
    private final int instanceColorLocation;
    private final int instanceVisibilityLocation;
    private final int modelMatrixLocation;

    private final int instanceScaleLocation;
    private final int relativeScaleLocation;
    private final int hideBelowLocation;
    private boolean animating = false;

    // Angles (in degrees). Two floats per point: azimuth and elevation.
    private final float[] angles;
    // Positions of stars (3 floats per star).
    private final float[] positions;
    // Base azimuths of stars at the start of animation.
    private final float[] baseAngles;
    private long startTimeMillis;


    /**
     * Sets up GL objects, so it must run on a thread that has a current ES 3.0 context.
     */
    public StarField(final int renderOrder, final float skyRadius) {
        super(renderOrder, skyRadius);

        positions = new float[instanceCount * 3];
        angles = new float[instanceCount * ANGLE_COMPONENTS];
        baseAngles = new float[instanceCount];

        // Create and compile the program
        program = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        instancePosLocation = GLES20.glGetAttribLocation(program, "aInstancePos");
        instanceColorLocation = GLES20.glGetAttribLocation(program, "aInstanceColor");
        instanceScaleLocation = GLES20.glGetAttribLocation(program, "aInstanceScale");
        hideBelowLocation = GLES20.glGetUniformLocation(program, "uHideBelow");
        instanceVisibilityLocation = GLES20.glGetAttribLocation(program, "aInstanceVisibility");
        modelMatrixLocation = GLES20.glGetUniformLocation(program, "uModelMatrix");
        relativeScaleLocation = GLES20.glGetUniformLocation(program, "uRelativeScale");

        initBaseMesh();

        // Initialize instance properties (position, color, scale)
        final float[] color = new float[]{0.8f, 0.8f, 0.8f, 0.5f};
        final float radius = 0.01f * skyRadius;
        initInstances(instanceCount, color, radius, skyRadius);

        // Animate star field within a "ring".
        startAnimation(MAX_ANIMATION_MS);
    }

    private void initBaseMesh() {
        // "sphere" to make an instance of (model space)
        final FloatBuffer vertices =
                ByteBuffer.allocateDirect((MESH_SLICES + 1) * (MESH_STACKS + 1) * 3 * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();

        final ShortBuffer indices =
                ByteBuffer.allocateDirect(MESH_SLICES * MESH_STACKS * 6 * 2)
                        .order(ByteOrder.nativeOrder())
                        .asShortBuffer();

        SphereFactory.fillSphereBuffers(vertices, indices, MESH_SLICES, MESH_STACKS);

        // create vertex array and get the ID
        int[] vertexArrays = new int[1];
        GLES30.glGenVertexArrays(1, vertexArrays, 0);
        vertexArray = vertexArrays[0];
        GLES30.glBindVertexArray(vertexArray);

        // create buffers
        meshBuffers = new int[2];
        GLES20.glGenBuffers(2, meshBuffers, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, meshBuffers[0]);
        GLES20.glBufferData(
                GLES20.GL_ARRAY_BUFFER,
                vertices.capacity() * 4,
                vertices,
                GLES20.GL_STATIC_DRAW);

        // Offset 0 reads from the array buffer bound just above. This call also records that
        // buffer in the vertex array.
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        // The element buffer binding is stored in the bound vertex array, so draw does not need to
        // rebind it.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, meshBuffers[1]);
        GLES20.glBufferData(
                GLES20.GL_ELEMENT_ARRAY_BUFFER,
                indices.capacity() * 2,
                indices,
                GLES20.GL_STATIC_DRAW);
        // The count is in indices, not bytes, as glDrawElementsInstanced expects.
        indexCount = indices.capacity();

        // clean up the OpenGL state
        GLES30.glBindVertexArray(0);
        // The vertex array is unbound first. Clearing the element array binding while it was still
        // bound would detach the indices from it.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        vertices.clear();
        indices.clear();

    }

    /**
     * Requires count == ROW_COUNT * 4, since the row loop writes exactly four instances per row
     * into positions, angles and the visibility array. Here that is 15 * 4 = 60 = instanceCount.
     * The scale argument sets the sphere size of each star, and radius sets the sky distance.
     */
    private void initInstances(final int count, final float[] color, final float scale, final float radius) {
        float[] instanceColors = new float[count * COLOR_COMPONENTS];
        float[] instanceScaleFactors = new float[count];
        float[] instanceVisibility = new float[count];

        // Randomly decide if a row will have 2 or 3 visible instances.
        int[] visibilityPerRow = new int[ROW_COUNT];
        for (int i = 0; i < visibilityPerRow.length; i++) {
            visibilityPerRow[i] = 2 + (int) (Math.random() * 2);
        }

        for (int i = 0, row = 0, j = 0, baseI = 0; row < ROW_COUNT; row++) {
            final int rowVisibility = visibilityPerRow[row];
            for (int instanceInRow = 0; instanceInRow < 4; instanceInRow++) {
                final float azAngle = (float) (Math.random() * 360.0);
                // Rows sit every 10 degrees, from -80 for row 0 up to 60 for row 14.
                final float elevAngle = (row * 10) - 80;

                final Vector3 p = Vector3.fromAzimuthAltitude(azAngle, elevAngle, radius);
                positions[i++] = p.x;
                positions[i++] = p.y;
                positions[i++] = p.z;
                angles[j++] = azAngle;
                angles[j++] = elevAngle;
                baseAngles[baseI++] = azAngle;

                // Only the first 2 or 3 of the four slots in a row are visible. Hidden instances
                // are still drawn and are discarded in the fragment shader, so instance indices
                // stay fixed.
                instanceVisibility[instanceInRow + row * 4] = instanceInRow < rowVisibility ? 1f : 0f;
            }
        }

        // Default color with some alpha variation.
        for (int instance = 0, ptr = 0; instance < count; instance++) {
            instanceColors[ptr++] = color[0];
            instanceColors[ptr++] = color[1];
            instanceColors[ptr++] = color[2];
            // With the default alpha of 0.5 this gives 0.3 plus a random value in [0, 0.4), so
            // alpha falls in [0.3, 0.7).
            instanceColors[ptr++] = color[3] * 0.6f + (float) (Math.random() * 0.4);
        }

        for (int j = 0; j < instanceScaleFactors.length; j++) {
            instanceScaleFactors[j] = scale;
        }

        // allocate instance buffer
        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        instanceBuffer = buffers[0];

        // instance buffer "layout" / in memory arrangement is position, color, scale, visibility
        positionOffset = 0;
        // All attributes are packed one after another in a single buffer, not interleaved, so each
        // stride is 0. For 60 stars the color offset is 720, the scale offset 1680, the visibility
        // offset 1920, and the total size 2160 bytes.
        colorOffset = positionOffset + (count * 12); // vec3 * 4 bytes
        scaleOffset = colorOffset + (count * 16); // vec4 * 4 bytes
        visibilityOffset = scaleOffset + (count * 4); // float * 4 bytes
        int bufferSize = visibilityOffset + (count * 4); // float * 4 bytes

        // The instance attribute pointers and divisors must be set while this vertex array is
        // bound, so that they are recorded in it next to the mesh position attribute.
        GLES30.glBindVertexArray(vertexArray); // bind the main spherical drawn object array

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, instanceBuffer);

        // allocate space for all instances we might draw.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, bufferSize, null, GLES20.GL_DYNAMIC_DRAW); // nuke old data

        // store position, color, scale and visibility
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, positionOffset, count * 12,
                ((Buffer) (ByteBuffer.allocateDirect(count * 12).order(ByteOrder.nativeOrder()).asFloatBuffer().put(positions))).position(0));

        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, colorOffset, count * 16,
                ((Buffer) (ByteBuffer.allocateDirect(count * 16).order(ByteOrder.nativeOrder()).asFloatBuffer().put(instanceColors))).position(0));

        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, scaleOffset, count * 4,
                ((Buffer) (ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(instanceScaleFactors))).position(0));

        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, visibilityOffset, count * 4,
                ((Buffer) (ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(instanceVisibility))).position(0));

        // position vec3
        GLES20.glVertexAttribPointer(instancePosLocation, 3, GLES20.GL_FLOAT, false, 0, positionOffset);
        GLES20.glEnableVertexAttribArray(instancePosLocation);
        // A divisor of 1 advances the attribute once per instance, not once per vertex. aPosition
        // keeps divisor 0, so each vertex reads it.
        GLES30.glVertexAttribDivisor(instancePosLocation, 1); // one instance gets one position
        // color vec4
        GLES20.glVertexAttribPointer(instanceColorLocation, 4, GLES20.GL_FLOAT, false, 0, colorOffset);
        GLES20.glEnableVertexAttribArray(instanceColorLocation);
        GLES30.glVertexAttribDivisor(instanceColorLocation, 1); // one instance gets one color
        // scale float
        GLES20.glVertexAttribPointer(instanceScaleLocation, 1, GLES20.GL_FLOAT, false, 0, scaleOffset);
        GLES20.glEnableVertexAttribArray(instanceScaleLocation);
        GLES30.glVertexAttribDivisor(instanceScaleLocation, 1); // one instance gets one scale
        // visibility float
        GLES20.glVertexAttribPointer(instanceVisibilityLocation, 1, GLES20.GL_FLOAT, false, 0, visibilityOffset);
        GLES20.glEnableVertexAttribArray(instanceVisibilityLocation);
        GLES30.glVertexAttribDivisor(instanceVisibilityLocation, 1);

        GLES30.glBindVertexArray(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Degrees in, Cartesian out, written at result[ptr..ptr+2]. Azimuth 0 points along +y, azimuth
     * 90 along +x, and elevation 90 along +z. This matches the z-up altitude computed in the
     * vertex shader.
     */
    private void setPointFromAngles(final float azimuth,
                                    final float elevation,
                                    final float radius,
                                    final float[] result,
                                    int ptr) {
        // Use degrees as input, and convert to radians for trig calculations.
        final float az = (float) Math.toRadians(azimuth);
        final float elev = (float) Math.toRadians(elevation);

        result[ptr++] = radius * (float) (Math.sin(az) * Math.cos(elev));
        result[ptr++] = radius * (float) (Math.cos(az) * Math.cos(elev));
        result[ptr++] = radius * (float) (Math.sin(elev));
    }

    /**
     * Returns degrees that fall as time passes, one full turn per period. With a period of 45000
     * ms and 11250 ms elapsed the offset is -90, so a base of 30 gives -60. Java's % keeps the
     * sign of the dividend, so the result lies in (-360, 360) and may be negative; sin/cos in
     * setPointFromAngles accept either.
     */
    float advanceAngle(final float baseAngle, final long startTime, final long now, final float period) {
        // Angle decreases as time advances.
        final float aniDirection = -1;
        // The elapsed time is wrapped to one period before it is converted to float, so the
        // fraction stays in [0, 1) and the angle does not drift as time grows large.
        float diff = (now - startTime) % period;

        return (baseAngle + aniDirection * (diff / period) * 360.0f) % 360.0f;
    }

    void startAnimation(final float duration) {
        periodMillis = duration;
        startTimeMillis = System.currentTimeMillis();

        for (int i = 0; i < instanceCount; i++) {
            baseAngles[i] = angles[i * ANGLE_COMPONENTS];
        }

        animating = true;
    }

    void stopAnimation() {
        animating = false;
    }

    /**
     * Copies the whole positions array over the position block of the instance buffer. The color,
     * scale and visibility blocks are left untouched.
     */
    public void uploadPositions() {
        FloatBuffer positionBuffer = ByteBuffer.allocateDirect(instanceCount * 12)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        positionBuffer.put(positions).position(0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, instanceBuffer);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, positionOffset, instanceCount * 12, positionBuffer);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    @Override
    public void onDraw(float[] rotation) {
        super.onDraw(rotation);

        // Each frame recomputes every star's azimuth from its base angle and the start time, not
        // from the previous frame, so the result does not depend on frame rate. Elevation stays
        // fixed.
        if (animating) {
            final long now = System.currentTimeMillis();
            final float r = getLineWidth();
            for (int i = 0; i < instanceCount; i++) {
                angles[i * ANGLE_COMPONENTS] = advanceAngle(baseAngles[i], startTimeMillis, now, periodMillis);
                setPointFromAngles(angles[i * ANGLE_COMPONENTS], angles[i * ANGLE_COMPONENTS + 1], r, positions, i * 3);
            }
            uploadPositions();
        }

        GLES20.glEnable(GLES20.GL_BLEND);
        // Color uses normal alpha blending. The alpha channel uses source factor 1 (GL_ONE), so
        // the destination alpha accumulates instead of being scaled down by source alpha.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, 1, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(program);
        // Model transform first, then the supplied rotation. The model matrix is also sent
        // separately, because altitude filtering needs the orientation without the view.
        Matrix.multiplyMM(mvpMatrix, 0, rotation, 0, getModelMatrix(), 0);
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        // 1 turns on discarding fragments whose instance altitude is below 0 degrees.
        GLES20.glUniform1i(hideBelowLocation, isLit() ? 0 : 1);
        GLES20.glUniformMatrix4fv(modelMatrixLocation, 1, false, getModelMatrix(), 0);
        GLES20.glUniform1f(relativeScaleLocation, getUniformScale());

        GLES30.glBindVertexArray(vertexArray);
        GLES30.glDrawElementsInstanced(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0, instanceCount);
        GLES30.glBindVertexArray(0);

        GLES20.glDisable(GLES20.GL_BLEND);
    }
}

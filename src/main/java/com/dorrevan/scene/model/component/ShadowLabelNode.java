/*
 * Draws a texture, taken either from a bitmap or from raw RGBA text pixels, on a flat disc built
 * in the model's XZ plane and oriented by its own model matrix. The constructors compile the
 * program, build a 74-vertex triangle fan, record it in a vertex array object and upload the
 * texture. setTranslationSpherical keeps the azimuth and altitude, onAnglesChanged stores an
 * angular offset and update picks front facing from compass mode. updateModelMatrix combines these
 * into rotations and a final local shift. onDraw draws without writing depth, and the shader
 * discards fully transparent texels.
 */
package com.dorrevan.scene.model.component;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.util.GlUtils;
import com.dorrevan.scene.util.TextRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import sky.RenderConfig;

public class ShadowLabelNode extends SceneModel {

    /**
     * Azimuth and altitude in degrees, saved by setTranslationSpherical; updateModelMatrix reads
     * them only when the node is not facing front.
     */
    private float yawAngle;
    private float pitchAngle;

    private static final String vertexShaderSource =
            "#version 300 es\n" +
                    "uniform mat4 uMVPMatrix;\n" +
                    "uniform mat4 uModelMatrix;\n" +
                    "layout(location = 0) in vec3 aPosition;\n" +
                    "layout(location = 1) in vec2 aTexCoord;\n" +
                    "out vec2 vTexCoord;\n" +
                    "out vec3 vPosition;\n" +
                    "void main() {\n" +
                    "    gl_Position = uMVPMatrix * vec4(aPosition, 1.0);\n" +
                    "    vTexCoord = aTexCoord;\n" +
                    "    vPosition = (uModelMatrix * vec4(aPosition, 1.0)).xyz;  // Transform to world space\n" +
                    "}";

    /**
     * Besides the world-z test, texels with alpha exactly 0 are discarded, so transparent parts of
     * the texture leave the target untouched even when blendMode is REPLACE or NONE.
     */
    private static final String fragmentShaderSource =
            "#version 300 es\n" +
                    "precision mediump float;\n" +
                    "uniform sampler2D uTexture;\n" +
                    "uniform bool uHideBelow;\n" +
                    "in vec2 vTexCoord;\n" +
                    "in vec3 vPosition;\n" +
                    "out vec4 fragColor;\n" +
                    "void main() {\n" +
                    "    if (uHideBelow && vPosition.z < 0.0) {\n" +
                    "        discard;\n" +
                    "    }\n" +
                    "    vec4 texColor = texture(uTexture, vTexCoord);\n" +
                    "    if (texColor.a == 0.0) { discard; }\n" +
                    "    fragColor = vec4(texColor.rgb, texColor.a);\n" +
                    "}";

    private static final int SEGMENTS = 72;
    private static final int INDEX_COUNT = SEGMENTS + 2;

    /**
     * Base size in model units: the disc's rim lies at twice this value, and the final shift in
     * updateModelMatrix is measured in it too.
     */
    private final float radius;

    private final int program;
    /**
     * Looked up once per constructor; the attribute locations are used by createVertexArray and
     * the uniform locations on each onDraw.
     */
    private int mvpLocation;
    private int textureLocation;
    private int modelLocation;
    private int hideBelowLocation;
    private int positionLocation;
    private int texCoordLocation;

    private final FloatBuffer positionBuffer;
    private final FloatBuffer texCoordBuffer;
    private final ShortBuffer indexBuffer;

    private final float[] mvpMatrix = new float[16];

    private final int[] vertexArrayIds = new int[1];
    private final int[] positionBufferIds = new int[1];
    private final int[] texCoordBufferIds = new int[1];
    private final int[] indexBufferIds = new int[1];
    private final int[] textureIds = new int[1];
    /**
     * The angle deltas last passed to setOffset. offset[1] tilts the disc in both facings, while
     * offset[0] is used only when facing front.
     */
    private float[] offset = {0,0};
    /**
     * Starts true, so updateModelMatrix uses the front-facing branch until setFacing changes it.
     */
    private boolean facingFront = true;

    private GlUtils.BlendMode blendMode;

    /**
     * When true the disc stays on its anchor; when false updateModelMatrix shifts it sideways by
     * one rim radius.
     */
    private boolean centered;

    /**
     * Defaults to alpha blending and the off-centre layout.
     */
    public ShadowLabelNode(
            String key,
            int priority,
            float radius,
            Bitmap texture) {
        this(key, priority, radius, GlUtils.BlendMode.ALPHA, texture, false);
    }

    public ShadowLabelNode(
            String key,
            int priority,
            float radius,
            Bitmap texture,
            boolean centered) {
        this(key, priority, radius, GlUtils.BlendMode.ALPHA, texture, centered);
    }


    public ShadowLabelNode(
            String key,
            int priority,
            float radius,
            GlUtils.BlendMode blendMode,
            Bitmap texture) {

        this(key, priority, radius, blendMode, texture, false);
    }

    /**
     * radius and centered are assigned before createPositionBuffer runs, since it reads radius.
     */
    public ShadowLabelNode(
            String key,
            int priority,
            float radius,
            GlUtils.BlendMode blendMode,
            Bitmap texture,
            boolean centered) {

        super(key, priority);
        this.blendMode = blendMode;
        this.radius = radius;
        this.centered = centered;

        program = GlUtils.createProgram(vertexShaderSource, fragmentShaderSource);

        mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        textureLocation = GLES20.glGetUniformLocation(program, "uTexture");
        modelLocation = GLES20.glGetUniformLocation(program, "uModelMatrix");
        hideBelowLocation = GLES20.glGetUniformLocation(program, "uHideBelow");
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");

        positionBuffer = createPositionBuffer();
        texCoordBuffer = createTexCoordBuffer();
        indexBuffer = createIndexBuffer();

        createVertexArray();

        loadTexture(texture);
    }

    /**
     * Same setup as the bitmap constructor, except the texture comes from raw pixel data through
     * loadTextureData.
     */
    public ShadowLabelNode(
            String key,
            int priority,
            float radius,
            GlUtils.BlendMode blendMode,
            TextRenderer.TextTexture texture,
            boolean centered) {

        super(key, priority);

        this.blendMode = blendMode;
        this.radius = radius;
        this.centered = centered;

        program = GlUtils.createProgram(vertexShaderSource, fragmentShaderSource);

        mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        textureLocation = GLES20.glGetUniformLocation(program, "uTexture");
        modelLocation = GLES20.glGetUniformLocation(program, "uModelMatrix");
        hideBelowLocation = GLES20.glGetUniformLocation(program, "uHideBelow");
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");

        positionBuffer = createPositionBuffer();
        texCoordBuffer = createTexCoordBuffer();
        indexBuffer = createIndexBuffer();

        createVertexArray();

        loadTextureData(texture);
    }

    /**
     * Indices run 0 to 73 in vertex order, since the vertices are already laid out as a fan.
     */
    private ShortBuffer createIndexBuffer() {
        ShortBuffer buffer = ByteBuffer
                .allocateDirect(INDEX_COUNT * Short.BYTES)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        for (int i = 0; i < INDEX_COUNT; i++) {
            buffer.put((short)i);
        }
        buffer.position(0);
        return buffer;
    }

    /**
     * Rim v uses 0.5 - 0.5 sin a. At i = 18 (a = 90 degrees) the coordinate is (0.5, 0.0), the
     * middle of the texture's first row, while the matching vertex has z = +diameter.
     */
    private FloatBuffer createTexCoordBuffer() {
        FloatBuffer buffer = ByteBuffer.allocateDirect((SEGMENTS + 2) * 2 * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // center vertex
        buffer.put(0.5f).put(0.5f);
        // rim vertices
        for (int i = 0; i <= SEGMENTS; i++) {
            float angle = (float) (i * 2 * Math.PI / SEGMENTS);
            float u = (float) (0.5 + 0.5 * Math.cos(angle));
            float v = (float) (0.5 - 0.5 * Math.sin(angle));
            buffer.put(u).put(v);
        }
        buffer.position(0);
        return buffer;
    }

    /**
     * Rim points sit at 2 * radius in the XZ plane with y = 0. For radius 1, the i = 0 vertex is
     * (2, 0, 0) and the i = 18 vertex is (0, 0, 2), up to float rounding.
     */
    private FloatBuffer createPositionBuffer() {
        FloatBuffer buffer = ByteBuffer.allocateDirect((SEGMENTS + 2) * 3 * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        // center vertex
        buffer.put(0.0f).put(0.0f).put(0.0f);

        // rim vertices
        float diameter = radius * 2;
        for (int i = 0; i <= SEGMENTS; i++) {
            float angle = (float) (i * 2 * Math.PI / SEGMENTS);
            float x = (float) (diameter * Math.cos(angle));
            float z = (float) (diameter * Math.sin(angle));
            buffer.put(x).put(0.0f).put(z);
        }

        buffer.position(0);
        return buffer;
    }

    /**
     * Linear filtering in both directions needs no mipmaps, so the base-level upload alone makes
     * the texture complete.
     */
    private void loadTexture(Bitmap texture) {
        GLES20.glGenTextures(1, textureIds, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);

        // Set texture parameters
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, texture, 0);
    }

    /**
     * Uploads texture.pixels as RGBA bytes, so it must hold width * height * 4 bytes in row order;
     * a 256 x 64 label needs 65536 bytes.
     */
    private void loadTextureData(TextRenderer.TextTexture texture) {
        GLES20.glGenTextures(1, textureIds, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);

        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D,       // Target
                0,                          // Level (mipmap level, 0 is base)
                GLES20.GL_RGBA,              // Internal format
                texture.width,              // Width of the texture
                texture.height,             // Height of the texture
                0,                          // Border (must be 0)
                GLES20.GL_RGBA,              // Format of the pixel data
                GLES20.GL_UNSIGNED_BYTE,    // Type of the pixel data
                texture.pixels              // Pixel data
        );
    }

    /**
     * While bound, the vertex array records each attribute pointer with the buffer bound at that
     * moment, plus the element buffer binding. It is unbound afterwards so later buffer calls
     * cannot change it.
     */
    private void createVertexArray() {
        GLES30.glGenVertexArrays(1, vertexArrayIds, 0);
        GLES30.glBindVertexArray(vertexArrayIds[0]);

        // position
        GLES20.glGenBuffers(1, positionBufferIds, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, positionBufferIds[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                positionBuffer.capacity() * Float.BYTES,
                positionBuffer,
                GLES20.GL_STATIC_DRAW);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, 0);

        // texcoord
        GLES20.glGenBuffers(1, texCoordBufferIds, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordBufferIds[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                texCoordBuffer.capacity() * Float.BYTES,
                texCoordBuffer,
                GLES20.GL_STATIC_DRAW);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, 0);

        // index
        GLES20.glGenBuffers(1, indexBufferIds, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferIds[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER,
                indexBuffer.capacity() * Short.BYTES,
                indexBuffer,
                GLES20.GL_STATIC_DRAW);

        GLES30.glBindVertexArray(0);
    }

    /**
     * Records the angles before delegating so the non-front branch of updateModelMatrix can use
     * them; the radius parameter here is the placement distance, unrelated to the disc's radius
     * field.
     */
    @Override
    public void setTranslationSpherical(float azimuthDegrees, float altitudeDegrees, float radius) {
        yawAngle = azimuthDegrees;
        pitchAngle = altitudeDegrees;
        super.setTranslationSpherical(azimuthDegrees, altitudeDegrees, radius);
    }

    /**
     * android.opengl.Matrix post-multiplies, so the steps act on the disc in reverse order. The
     * final shift applies first, then the scale, then the four rotations, and last the translation
     * to the placement point. Scaling therefore also scales the shift.
     */
    @Override
    public void updateModelMatrix() {
        float[] translation = getTranslation();
        float[] scale = getScale();
        float size = getUniformScale();

        Matrix.setIdentityM(getModelMatrix(), 0);

        Matrix.translateM(getModelMatrix(), 0, translation[0], translation[1], translation[2]);

        // Facing front uses a Z rotation of 90 - offset[0] and a Y rotation of 180 + offset[1],
        // ignoring the stored azimuth and altitude; with zero offsets that is 90 degrees about Z
        // and 180 about Y.
        if(facingFront) {
            float rotateY = 90 - offset[0];
            float rotateX = 90 + offset[1] + 90;
            Matrix.rotateM(getModelMatrix(), 0, rotateY, 0, 0, 1);
            Matrix.rotateM(getModelMatrix(), 0, rotateX, 0, 1, 0);
            // Both branches end with 270 degrees about Z and then 90 about X; these act on the
            // XZ-plane disc before the angle-dependent rotations.
            Matrix.rotateM(getModelMatrix(), 0, 270, 0, 0, 1);
            Matrix.rotateM(getModelMatrix(), 0, 90, 1, 0, 0);
        } else {
            // Otherwise azimuth and altitude drive the turn: azimuth 30, altitude 10 and offset[1]
            // 0 give 60 degrees about Z and 80 about Y.
            float rotateY = 90 - yawAngle;
            Matrix.rotateM(getModelMatrix(), 0, rotateY, 0, 0, 1);

            float rotateX = -pitchAngle + offset[1] + 90;
            Matrix.rotateM(getModelMatrix(), 0, rotateX, 0, 1, 0);
            Matrix.rotateM(getModelMatrix(), 0, 270, 0, 0, 1);
            Matrix.rotateM(getModelMatrix(), 0, 90, 1, 0, 0);
        }

        // Each axis is scaled by its own factor times the uniform scale.
        Matrix.scaleM(getModelMatrix(), 0, scale[0] * size, scale[1] * size, scale[2] * size);

        // offset
        float ox = centered ? 0 : radius * 2;
        float oy = facingFront ? 0 : -radius * 0.5f;
        float oz = facingFront ? radius * 0.25f : 0;
        Matrix.translateM(getModelMatrix(), 0, ox, oy, oz);
    }

    /**
     * Like setOffset, this calls markDirty, but only when the facing actually changes.
     */
    public void setFacing(boolean faceFront) {
        if (this.facingFront != faceFront) {
            this.facingFront = faceFront;
            super.markDirty();
        }
    }

    /**
     * Marks the node dirty on every call, even when the values are unchanged, unlike setFacing.
     */
    public void setOffset(float dx, float dy) {
        offset[0] = dx;
        offset[1] = dy;
        super.markDirty();
    }

    @Override
    public void update(RenderConfig config) {
        super.update(config);
        // Compass mode selects the front-facing orientation on every update.
        setFacing(config.isCompassMode());
    }

    /**
     * Depth writes are off for this draw, so the disc does not occlude later draws through the
     * depth buffer. They are set back to true afterwards whatever their earlier state, and
     * blending is always left disabled.
     */
    @Override
    public void onDraw(float[] viewMatrix) {
        super.onDraw(viewMatrix);

        GLES20.glDepthMask(false);

        switch (blendMode) {
            case REPLACE:
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
                break;
            case ALPHA:
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                break;
            case NONE:
                GLES20.glDisable(GLES20.GL_BLEND);
                break;
        }

        GLES20.glUseProgram(program);
        // When the model is not lit, uHideBelow is true and fragments with negative world z are
        // discarded.
        GLES20.glUniform1i(hideBelowLocation, isLit() ? 0 : 1);

        // The shader uses view times model directly as the clip-space transform, so viewMatrix
        // must map world space to clip space.
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, getModelMatrix(), 0);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(modelLocation, 1, false, getModelMatrix(), 0);

        // Bind texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES30.GL_TEXTURE_2D, textureIds[0]);
        GLES20.glUniform1i(textureLocation, 0);

        GLES30.glBindVertexArray(vertexArrayIds[0]);
        // One fan of 74 indices, giving 72 triangles around the centre.
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, INDEX_COUNT, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES30.glBindVertexArray(0);

        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glDepthMask(true);
    }

    /**
     * After the base class handles the change, the same deltas become the disc's offset through
     * setOffset, which marks the node dirty.
     */
    @Override
    public void onAnglesChanged(float dx, float dy) {
        super.onAnglesChanged(dx, dy);
        setOffset(dx, dy);
    }
}

/*
 * Draws a bitmap as a flat textured disc in the model's XY plane, centred on the origin. The
 * constructor compiles one of two shader programs and builds the disc as a 74-vertex triangle fan
 * with matching texture coordinates and indices. It records that geometry in a vertex array object
 * and uploads the bitmap with mipmaps. Every step issues GL calls, so construction and onDraw need
 * a current GL ES 3 context. onDraw sets blending, the flag that discards fragments with negative
 * world z, and the matrices, then draws the fan and leaves blending disabled.
 */
package com.dorrevan.scene.model.component;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.util.GlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class BitmapSprite extends SceneModel {
    /**
     * Rim radius in model units; createPositionBuffer reads it, so the constructor assigns it
     * before building any buffer.
     */
    private final float radius;

    /**
     * Linked program plus uniform and attribute locations, looked up once in the constructor; the
     * attribute locations feed createVertexArray and the uniform locations are set on every
     * onDraw.
     */
    private final int program;
    private final int mvpLocation;
    private final int textureLocation;
    private final int hideBelowLocation;
    private final int modelLocation;
    private final int positionLocation;
    private final int texCoordLocation;

    /**
     * Direct, native-order client buffers holding the fan geometry; createVertexArray copies them
     * into GL buffer objects and they are not read again after that.
     */
    private final FloatBuffer positionBuffer;
    private final FloatBuffer texCoordBuffer;
    private final ShortBuffer indexBuffer;

    /**
     * Scratch matrix reused by onDraw for view times model, so no array is allocated per frame.
     */
    private final float[] mvpMatrix = new float[16];

    /**
     * vPosition is the vertex in world space (model matrix only, no view), so the fragment test on
     * its z does not depend on where the camera looks.
     */
    private static final String vertexShaderSource =
            "#version 300 es\n" +
                    "uniform mat4 uMVPMatrix;\n" +
                    "uniform mat4 uModelMatrix;\n" +
                    "layout(location = 0) in vec3 aPosition;\n" +
                    "layout(location = 1) in vec2 aTexCoord;\n" +
                    "out vec2 vTexCoord;\n" +
                    "out vec3 vPosition;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    gl_Position = uMVPMatrix * vec4(aPosition, 1.0);\n" +
                    "    vTexCoord = aTexCoord;\n" +
                    "    vPosition = (uModelMatrix * vec4(aPosition, 1.0)).xyz;  // Transform to world space\n" +
                    "}";

    /**
     * Chosen when the flipped constructor flag is set; it differs from fragmentShaderSource only
     * in mirroring the horizontal texture coordinate according to gl_FrontFacing. Both shaders
     * discard every fragment with negative world z while uHideBelow is true.
     */
    private static final String fragmentShaderFlipped =
            "#version 300 es\n" +
                    "precision mediump float;\n" +
                    "uniform sampler2D uTexture;\n" +
                    "uniform bool uHideBelow;\n" +
                    "in vec2 vTexCoord;\n" +
                    "in vec3 vPosition;\n" +
                    "out vec4 fragColor;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    if (uHideBelow && vPosition.z < 0.0) {\n" +
                    "        discard;\n" +
                    "    }\n" +
                    "    // Flip texture coordinates horizontally for back faces\n" +
                    "    vec2 texCoord = vTexCoord;\n" +
                    "    if (gl_FrontFacing) {\n" +
                    "        texCoord.x = 1.0 - texCoord.x;\n" +
                    "    }" +
                    "    vec4 texColor = texture(uTexture, texCoord);\n" +
                    "    fragColor = vec4(texColor.rgb, texColor.a);\n" +
                    "}";

    private static final String fragmentShaderSource =
            "#version 300 es\n" +
                    "precision mediump float;\n" +
                    "uniform sampler2D uTexture;\n" +
                    "uniform bool uHideBelow;\n" +
                    "in vec2 vTexCoord;\n" +
                    "in vec3 vPosition;\n" +
                    "out vec4 fragColor;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    if (uHideBelow && vPosition.z < 0.0) {\n" +
                    "        discard;\n" +
                    "    }\n" +
                    "    vec4 texColor = texture(uTexture, vTexCoord);\n" +
                    "    fragColor = vec4(texColor.rgb, texColor.a);\n" +
                    "}";

    /**
     * Single-element arrays because the GL gen calls write names into an array; index 0 holds the
     * vertex array, buffer and texture names used for the life of the sprite.
     */
    private final int[] vertexArrayIds = new int[1];
    private final int[] positionBufferIds = new int[1];
    private final int[] texCoordBufferIds = new int[1];
    private final int[] indexBufferIds = new int[1];
    private final int[] textureIds = new int[1];
    /**
     * Selects the blend setup in onDraw; a null value would make that switch throw a
     * NullPointerException.
     */
    private GlUtils.BlendMode blendMode;

    /**
     * The rim is split into 72 slices of 5 degrees each. The fan needs the centre plus 73 rim
     * points, with the last repeating the first to close the circle, so INDEX_COUNT is 74 and
     * equals the vertex count.
     */
    private static final int SEGMENTS = 72;
    private static final int INDEX_COUNT = SEGMENTS + 2;

    /**
     * Defaults to alpha blending and the unflipped shader.
     */
    public BitmapSprite(
            int priority,
            float radius,
            Bitmap bitmap) {
        this(priority, radius, GlUtils.BlendMode.ALPHA, bitmap);
    }


    public BitmapSprite(
            int priority,
            float radius,
            GlUtils.BlendMode blendMode,
            Bitmap bitmap) {

        this(priority, radius, blendMode, bitmap, false);
    }

    /**
     * Order matters: the attribute locations and the client buffers must exist before
     * createVertexArray records and uploads them.
     */
    public BitmapSprite(
            int priority,
            float radius,
            GlUtils.BlendMode blendMode,
            Bitmap bitmap,
            boolean flipped) {
        super(priority);
        this.blendMode = blendMode;
        this.radius = radius;

        program = GlUtils.createProgram(
                vertexShaderSource,
                flipped ? fragmentShaderFlipped : fragmentShaderSource);

        mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        textureLocation = GLES20.glGetUniformLocation(program, "uTexture");
        hideBelowLocation = GLES20.glGetUniformLocation(program, "uHideBelow");
        modelLocation = GLES20.glGetUniformLocation(program, "uModelMatrix");
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");

        positionBuffer = createPositionBuffer();
        texCoordBuffer = createTexCoordBuffer();
        indexBuffer = createIndexBuffer();

        createVertexArray();

        loadTexture(bitmap);
    }

    /**
     * Indices simply run 0 to 73 because the vertices are already in fan order; rewinding to
     * position 0 makes the upload start at the first index.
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
     * Maps the disc onto the circle inscribed in the texture: the centre is (0.5, 0.5) and rim
     * points are u = 0.5 + 0.5 cos a, v = 0.5 + 0.5 sin a. At i = 18 (a = 90 degrees) this gives
     * (0.5, 1.0), the middle of the bitmap's last row.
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
            float v = (float) (0.5 + 0.5 * Math.sin(angle));
            buffer.put(u).put(v);
        }
        buffer.position(0);
        return buffer;
    }

    /**
     * Rim points use y = -radius sin a, the opposite sign to v. At i = 18 the vertex is (0,
     * -radius) while its v is 1, so the bitmap's first row (v = 0) lands at +Y. The negation also
     * makes the rim run clockwise when seen from +Z.
     */
    private FloatBuffer createPositionBuffer() {
        FloatBuffer buffer = ByteBuffer.allocateDirect((SEGMENTS + 2) * 3 * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        // center vertex
        buffer.put(0.0f).put(0.0f).put(0.0f);

        // rim vertices, in the XY plane
        for (int i = 0; i <= SEGMENTS; i++) {
            float angle = (float) (i * 2 * Math.PI / SEGMENTS);
            float x = (float) (radius * Math.cos(angle));
            float y = (float) (-radius * Math.sin(angle));
            buffer.put(x).put(y).put(0.0f);
        }

        buffer.position(0);
        return buffer;
    }

    /**
     * The min filter samples mipmaps, so glGenerateMipmap after the upload is required; without
     * those levels the texture would be incomplete. The texture stays bound to GL_TEXTURE_2D on
     * the active unit after this returns.
     */
    private void loadTexture(Bitmap bitmap) {
        GLES20.glGenTextures(1, textureIds, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);

        // Set texture parameters
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
    }


    /**
     * While the vertex array is bound it records each attribute pointer, which captures the
     * GL_ARRAY_BUFFER bound at that moment, and it records the element buffer binding. That is why
     * each buffer is bound just before its glVertexAttribPointer and the index buffer before
     * unbinding. Unbinding at the end keeps later buffer calls from altering this state.
     */
    private void createVertexArray() {
        GLES30.glGenVertexArrays(1, vertexArrayIds, 0);
        GLES30.glBindVertexArray(vertexArrayIds[0]);

        // position
        GLES20.glGenBuffers(1, positionBufferIds, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, positionBufferIds[0]);
        // Sizes are in bytes: 74 vertices times 3 floats times 4 bytes is 888 for positions, and
        // the index upload is 74 shorts, or 148 bytes.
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
     * Blending is configured per draw from blendMode: REPLACE writes the source colour unchanged,
     * ALPHA mixes by source alpha and NONE turns it off. It is always switched off at the end, so
     * the next draw does not inherit it.
     */
    @Override
    public void onDraw(float[] viewMatrix) {
        super.onDraw(viewMatrix);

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
        // must map world space to clip space; the model matrix is also sent alone for the world-z
        // test.
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, getModelMatrix(), 0);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(modelLocation, 1, false, getModelMatrix(), 0);


        // Bind texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES30.GL_TEXTURE_2D, textureIds[0]);
        GLES20.glUniform1i(textureLocation, 0);

        GLES30.glBindVertexArray(vertexArrayIds[0]);
        // Draws all 74 indices as one fan, giving 72 triangles that share the centre vertex.
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, INDEX_COUNT, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES30.glBindVertexArray(0);

        GLES20.glDisable(GLES20.GL_BLEND);
    }
}

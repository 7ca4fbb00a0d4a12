/*
 * Builds one square quad in its local x-z plane with texture coordinates and a six-entry index
 * list, uploads them and the text pixels into GL objects in the constructor, and draws them each
 * frame as two triangles. Its own updateModelMatrix orients the quad either from the view angles
 * stored by applyViewAngles or onAnglesChanged, or from the azimuth and elevation recorded by
 * setTranslationSpherical, chosen by the horizontal flag that update takes from the config.
 * Setters only mark the matrix dirty; the rebuild happens inside the base onDraw.
 */
package com.dorrevan.scene.model.component;

import static android.opengl.GLES30.*;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.util.GlUtils;
import com.dorrevan.scene.util.TextRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import sky.RenderConfig;

/**
 * A flat textured quad showing a pre-rendered text texture. When horizontal it faces along the
 * view angles, otherwise along its own spherical placement. It draws with its blend mode (alpha
 * unless given) and without depth writes.
 */
public class LabelSprite extends SceneModel {
    private static final int DRAW_MODE_TRIANGLES = GLES20.GL_TRIANGLES;
    /**
     * Explicit attribute locations 0 and 1 are what the queried locations in setupVertexArray
     * return; vPosition carries the world-space position for the hide-below test.
     */
    private static final String VERTEX_SHADER = "#version 300 es\n" +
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
     * Fragments are discarded when hiding is on and their world z is below 0, and also when the
     * texel is fully transparent, so with the REPLACE or NONE blend modes the empty parts of the
     * text image leave the background untouched.
     */
    private static final String FRAGMENT_SHADER = "#version 300 es\n" +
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

    private final float[] mvpMatrix = new float[16];
    private final int[] vertexArray = new int[1];

    private final FloatBuffer positionData;

    private final FloatBuffer texCoordData;

    private final ShortBuffer indexData;
    private final int[] positionBuffer = new int[1];
    private final int[] texCoordBuffer = new int[1];
    private final int[] indexBuffer = new int[1];
    /**
     * Size unit of the quad: the quad is 4 * size wide and deep, and the same value sets the
     * push-off offsets in updateModelMatrix.
     */
    private final float size;
    private final int[] texture = new int[1];
    private final int program;
    private int mvpLocation;
    private int textureLocation;
    private int modelMatrixLocation;
    private int hideBelowLocation;

    private int positionLocation;
    private int texCoordLocation;
    /**
     * Latest view angles, [0] azimuth and [1] altitude, written by applyViewAngles.
     */
    private float[] angles = new float[]{0, 0};
    private boolean horizontal = true;
    private boolean mirrored;
    private GlUtils.BlendMode blendMode;
    /**
     * Placement angles recorded by setTranslationSpherical; the non-horizontal branch of
     * updateModelMatrix orients the quad from them.
     */
    private float lastAzimuth;
    private float lastElevation;

    public LabelSprite(String key,
                       int renderOrder,
                       float size,
                       TextRenderer.TextTexture texture
    ) {
        this(key, renderOrder, size, GlUtils.BlendMode.ALPHA, texture, false);
    }

    public LabelSprite(String key,
                       int renderOrder,
                       float size,
                       TextRenderer.TextTexture texture,
                       boolean mirrored
    ) {
        this(key, renderOrder, size, GlUtils.BlendMode.ALPHA, texture, mirrored);
    }

    public LabelSprite(String key,
                       int renderOrder,
                       float size,
                       GlUtils.BlendMode blend,
                       TextRenderer.TextTexture texture
    ) {
        this(key, renderOrder, size, blend, texture, false);
    }

    public LabelSprite(String key,
                       int renderOrder,
                       float size,
                       GlUtils.BlendMode blend,
                       TextRenderer.TextTexture texture,
                       boolean mirrored
    ) {
        super(key, renderOrder);
        this.size = size;
        this.mirrored = mirrored;
        this.blendMode = blend;

        // Create shader program
        program = GlUtils.createProgram(
                VERTEX_SHADER,
                FRAGMENT_SHADER
        );


        mvpLocation = glGetUniformLocation(program, "uMVPMatrix");
        textureLocation = glGetUniformLocation(program, "uTexture");
        modelMatrixLocation = glGetUniformLocation(program, "uModelMatrix");
        hideBelowLocation = glGetUniformLocation(program, "uHideBelow");
        positionLocation = glGetAttribLocation(program, "aPosition");
        texCoordLocation = glGetAttribLocation(program, "aTexCoord");

        positionData = createPositionBuffer();
        texCoordData = createTexCoordBuffer();
        indexData = createIndexBuffer();

        setupVertexArray();

        uploadTexture(texture);
    }

    private ShortBuffer createIndexBuffer() {
        ShortBuffer buffer = ByteBuffer.allocateDirect(6 * 2)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        // Two triangles, 0-1-2 and 2-1-3, share the edge between vertices 1 and 2 to cover the
        // quad.
        buffer.put(new short[]{0, 1, 2, 2, 1, 3});
        buffer.position(0);
        return buffer;
    }

    private FloatBuffer createTexCoordBuffer() {
        FloatBuffer buffer = ByteBuffer.allocateDirect(8 * 4)  // 8 coordinates * 4 bytes per float
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Vertices 0 and 1, placed at z = -span, sample v = 1, and vertices 2 and 3 at z = +span
        // sample v = 0, so the first pixel row of the texture lies along the +z edge.
        float[] coords = {
                0.0f, 1.0f,  // Bottom-left
                1.0f, 1.0f,  // Bottom-right
                0.0f, 0.0f,  // Top-left
                1.0f, 0.0f   // Top-right
        };
        buffer.put(coords);
        buffer.position(0);
        return buffer;
    }

    private FloatBuffer createPositionBuffer() {
        FloatBuffer buffer;// Define vertices for a quad
        // Half equals span, so the quad is square: for size 0.5, span is 1 and the corners sit at
        // x = ±1, z = ±1 with y = 0.
        float span = size * 2.0f;
        float half = span;
        buffer = ByteBuffer.allocateDirect(4 * 12)  // 4 vertices * 3 coords * 4 bytes per float
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        float[] vertices = {
                -half, 0f, -span,    // Top-left
                half, 0f, -span,    // Top-right
                -half, 0f, span,    // Bottom-left
                half, 0f, span    // Bottom-right
        };
        buffer.put(vertices);
        buffer.position(0);
        return buffer;
    }


    /**
     * Upload the texture
     */
    private void uploadTexture(TextRenderer.TextTexture texture) {
        // Generate a single texture ID
        glGenTextures(1, this.texture, 0);

        // Bind our new texture to the GL_TEXTURE_2D target
        glBindTexture(GL_TEXTURE_2D, this.texture[0]);

        // Set texture parameters
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        // The minifying filter must be a non-mipmap mode because only level 0 is uploaded; with
        // the default mipmap filter the texture would be incomplete.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);

        // Load the texture data
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA,
                texture.width, texture.height,
                0, GL_RGBA, GL_UNSIGNED_BYTE,
                texture.pixels);
    }

    private void setupVertexArray() {
        // The vertex array records both attribute pointers and the index buffer binding, so this
        // runs after the attribute locations are queried and the client buffers exist.
        glGenVertexArrays(1, vertexArray, 0);
        glBindVertexArray(vertexArray[0]);

        glGenBuffers(1, positionBuffer, 0);
        glBindBuffer(GLES30.GL_ARRAY_BUFFER, positionBuffer[0]);
        glBufferData(GLES30.GL_ARRAY_BUFFER,
                positionData.capacity() *
                        4,
                positionData,
                GLES30.GL_STATIC_DRAW);
        glEnableVertexAttribArray(positionLocation);
        glVertexAttribPointer(positionLocation, 3, GL_FLOAT, false, 0, 0);

        // Set up texture coordinate buffer
        glGenBuffers(1, texCoordBuffer, 0);
        glBindBuffer(GLES30.GL_ARRAY_BUFFER, texCoordBuffer[0]);
        glBufferData(GLES30.GL_ARRAY_BUFFER,
                texCoordData.capacity() * 4,
                texCoordData,
                GLES30.GL_STATIC_DRAW);
        glEnableVertexAttribArray(texCoordLocation);
        glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 0, 0);

        // Set up index buffer
        glGenBuffers(1, indexBuffer, 0);
        // Binding the element buffer while the vertex array is bound stores it in that array,
        // which lets onDraw draw with only the vertex array bound.
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBuffer[0]);
        glBufferData(GL_ELEMENT_ARRAY_BUFFER,
                indexData.capacity() * 2,
                indexData,
                GL_STATIC_DRAW);

        glBindVertexArray(0);
    }

    @Override
    public void setTranslationSpherical(float azimuth, float elevation, float magnitude) {
        // The angles are stored before the base call marks the matrix dirty, so the next rebuild
        // uses them when the label is not horizontal.
        this.lastAzimuth = azimuth;
        this.lastElevation = elevation;

        super.setTranslationSpherical(azimuth, elevation, magnitude);
    }

    /**
     * Rebuilds from translation, a chain of rotations, per-axis times uniform scale, then a
     * push-off translation that is therefore in scaled local units; the base rotation array is not
     * read. Horizontal example: view azimuth 30 and altitude 10 give rawAz 60 and rawAlt 190.
     * Vertical example: placement azimuth 45, elevation 20 and view altitude 10 give rawAz 45 and
     * rawAlt -20 + 10 + 90 = 80.
     */
    @Override
    public void updateModelMatrix() {
        final float[] translation = getTranslation();
        final float[] scale = getScale();
        float uniformScale = getUniformScale();
        Matrix.setIdentityM(getModelMatrix(), 0);

        // Apply translation
        Matrix.translateM(getModelMatrix(), 0, translation[0], translation[1], translation[2]);

        final float rawAz;
        final float rawAlt;

        if (horizontal) {
            //  align particular Z axis against the horizon
            rawAz = 90 - angles[0];
            rawAlt = angles[1] + 90 + 90;

            // Apply az rotation
            Matrix.rotateM(getModelMatrix(), 0, rawAz, 0, 0, 1);
            // Apply alt rotation
            Matrix.rotateM(getModelMatrix(), 0, rawAlt, 0, 1, 0);
            Matrix.rotateM(getModelMatrix(), 0, 270f, 0, 0, 1);
            Matrix.rotateM(getModelMatrix(), 0, 90, 1, 0, 0);

        } else {
            //  align particular Z axis against the horizon
            rawAz = 90 - lastAzimuth;
            // Apply az rotation
            Matrix.rotateM(getModelMatrix(), 0, rawAz, 0, 0, 1);
            // Apply alt rotation
            rawAlt = -lastElevation + angles[1] + 90;
            Matrix.rotateM(getModelMatrix(), 0, rawAlt, 0, 1, 0);
            Matrix.rotateM(getModelMatrix(), 0, 270f, 0, 0, 1);
            Matrix.rotateM(getModelMatrix(), 0, 90f, 1, 0, 0);
        }


        // Apply scale
        Matrix.scaleM(getModelMatrix(), 0, scale[0] * uniformScale, scale[1] * uniformScale, scale[2] * uniformScale);
        // An x push-off of 2 * size equals span, so an unmirrored quad runs from its anchor to 4 *
        // size along local x instead of being centered on it; mirrored keeps it centered. Vertical
        // labels drop by size / 2 in y, horizontal ones shift size / 4 along z.
        float pushOffX = (mirrored) ? 0f : size * 2f;
        float pushOffY = (horizontal) ? 0f : -size * 0.5f;
        float pushOffZ = (horizontal) ? size * 0.25f : 0f;

        Matrix.translateM(getModelMatrix(), 0, pushOffX, pushOffY, pushOffZ);

    }

    /**
     * Marks dirty when the orientation changes, so the model matrix is rebuilt on the next draw.
     */
    public void setHorizontal(boolean horizontal) {
        //  Toggles from horizontal to vertical labels
        if (this.horizontal != horizontal) {
            // Dirty is set only on an actual change, so calling this on every update does not
            // force a rebuild each frame.
            super.markDirty();
        }
        this.horizontal = horizontal;
    }

    /**
     * Stores the view angles and marks dirty on every call, even with unchanged values; only the
     * horizontal branch reads the azimuth, while both branches read the altitude.
     */
    public void applyViewAngles(float angleAzimuth, float angleAltitude) {
        angles[0] = angleAzimuth; //bearing [0] , altitude [1]
        angles[1] = angleAltitude;
        super.markDirty(); // rebuild model matrix on next draw
    }

    @Override
    public void update(RenderConfig config) {
        // The base call sets visibility and lit state only when a key is set; the orientation flag
        // is set in every case.
        super.update(config);
        // Compass mode selects horizontal labels; otherwise labels are vertical.
        setHorizontal(config.isCompassMode());
    }

    @Override
    public void onDraw(float[] mvpMatrix) {
        // Must run first: it rebuilds a dirty model matrix and satisfies the check in draw().
        super.onDraw(mvpMatrix);    // required:

        // Disable depth writes but keep depth test
        glDepthMask(false);

        // A null blend mode passed to the constructor makes this switch throw NullPointerException
        // at draw time.
        switch (blendMode) {
            case REPLACE:
                glEnable(GL_BLEND);
                glBlendFunc(GL_ONE, GL_ZERO);
                break;
            case ALPHA:
                glEnable(GL_BLEND);
                glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
                break;
            case NONE:
                glDisable(GL_BLEND);
                break;
        }

        // Use our shader program
        glUseProgram(program);

        // Unlit labels hide their parts below the world x-y plane; the lit flag is set through
        // setLit, which the base update calls when a key is set.
        glUniform1i(hideBelowLocation, !isLit() ? 1 : 0);

        // Calculate MVP matrix
        Matrix.multiplyMM(this.mvpMatrix, 0, mvpMatrix, 0, getModelMatrix(), 0);
        // Set shader uniforms
        glUniformMatrix4fv(mvpLocation, 1, false, this.mvpMatrix, 0);
        glUniformMatrix4fv(modelMatrixLocation, 1, false, getModelMatrix(), 0);

        // Bind texture
        GLES20.glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, texture[0]);
        // The sampler reads texture unit 0, where the label's texture was just bound.
        glUniform1i(textureLocation, 0);

        // Bind VAO and draw
        glBindVertexArray(vertexArray[0]);
        // Six indices draw the two triangles from the index buffer stored in the vertex array.
        glDrawElements(DRAW_MODE_TRIANGLES, 6, GL_UNSIGNED_SHORT, 0);
        glBindVertexArray(0);

        // Disable blending and restore states
        glDisable(GL_BLEND);
        // Blending is left disabled and depth writes re-enabled whatever their state was before
        // this draw, so models drawn next start from that state.
        glDepthMask(true);
    }

    @Override
    public void onAnglesChanged(float angleAzimuth, float angleAltitude) {
        // The base method does nothing; forwarding to applyViewAngles stores the angles and marks
        // the matrix for rebuild.
        super.onAnglesChanged(angleAzimuth, angleAltitude);
        applyViewAngles(angleAzimuth, angleAltitude);
    }

}

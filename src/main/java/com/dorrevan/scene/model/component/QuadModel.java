package com.dorrevan.scene.model.component;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.util.GlUtils;

import java.nio.FloatBuffer;

import sky.RenderConfig;

/**
 * QuadModel is a simple single-colored quad.
 */
public class QuadModel extends SceneModel {
    /**
     * Unit quad spanning x 0..1 and y -0.5..0.5, stretched by uScale in the shader. The left edge
     * stays at the model origin, and scaling grows it along +X.
     */
    private static final String VERTEX_SHADER =
        "#version 300 es\n" +
        "uniform mat4 uMVPMatrix;" +
        "uniform vec2 uScale;" +
        "in vec3 aPosition;" +
        "void main() {" +
        "    vec3 scaled = vec3(aPosition.x * uScale.x, aPosition.y * uScale.y, aPosition.z);" +
        "    gl_Position = uMVPMatrix * vec4(scaled, 1.0);" +
        "}";
   
    private static final String FRAGMENT_SHADER =
        "#version 300 es\n" +
        "precision mediump float;" +
        "uniform vec4 uColor;" +
        "out vec4 fragColor;" +
        "void main() {" +
        "  fragColor = uColor;" +
        "}";
   
    private static final int POSITION_COMPONENTS = 3;
    /**
     * Stride equals 12 bytes, three floats; tightly packed.
     */
    private static final int VERTEX_STRIDE = POSITION_COMPONENTS * 4; // 12 bytes per vertex

    private float scaleX;
    private float scaleY;

    private float[] color;
    private float depth;
    
    private int program = 0;

    private int positionLocation;

    private int mvpLocation;

    private int colorLocation;
    private int scaleLocation;

    private int vertexArray;
    private int vertexBuffer;

    public QuadModel(int renderOrder, float iScaleX, float iScaleY, float[] iColor, float iDepth) {
        super(renderOrder);
        initialize(iScaleX, iScaleY, iColor, iDepth);
    }

    /**
     * Creates a new quad model with the specified dimensions, color and depth.
     * 
     * @param name	Model name.
     * @param renderOrder	Model render order.
     * @param iScaleX   X Scale factor (relative length in X direction)
     * @param iScaleY   Y Scale factor (relative length in Y direction)
     * @param iColor float array with the color in RGBA format.
     * @param iDepth float z axis depth of the model.
     */
    public QuadModel(String name, int renderOrder, float iScaleX, float iScaleY, float[] iColor, float iDepth) {
        super(name, renderOrder);
        initialize(iScaleX, iScaleY, iColor, iDepth);
    }

    private void initialize(float iScaleX, float iScaleY, float[] iColor, float iDepth) {
        this.scaleX = iScaleX;
        this.color = iColor;
        this.depth = iDepth;
        scaleY = iScaleY;
        // Depth is used both as the stored value and, multiplied by 10, as the z position.
        // Example: depth 0.5 places the quad at z 5.
        setTranslation(0.0f, 0.0f, iDepth * 10.0f);
        initGl();
    }

    private void initGl() {
        program = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");

        mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        colorLocation = GLES20.glGetUniformLocation(program, "uColor");
        scaleLocation = GLES20.glGetUniformLocation(program, "uScale");

        float[] vertexData = {
            0.0f, -0.5f, 0.0f,
            1.0f, -0.5f, 0.0f,    
            0.0f,  0.5f, 0.0f,

            1.0f, -0.5f, 0.0f,    
            1.0f,  0.5f, 0.0f,    
            0.0f,  0.5f, 0.0f
        };

        int[] tempArrays = new int[1];
        GLES30.glGenVertexArrays(1, tempArrays, 0);
        vertexArray = tempArrays[0];
        GLES30.glBindVertexArray(vertexArray);

        int[] tempBuffers = new int[1];
        GLES20.glGenBuffers(1, tempBuffers, 0);
        vertexBuffer = tempBuffers[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        // FloatBuffer.wrap gives a heap buffer, and GLES20.glBufferData requires a direct buffer.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexData.length * 4,
                FloatBuffer.wrap(vertexData), GLES20.GL_STATIC_DRAW);

        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, POSITION_COMPONENTS, 
                GLES20.GL_FLOAT, false, VERTEX_STRIDE, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES30.glBindVertexArray(0);
    }

    public void release() {
        GLES20.glDeleteProgram(program);
        GLES20.glDeleteBuffers(1, new int[] {vertexBuffer}, 0);
        GLES30.glDeleteVertexArrays(1, new int[] {vertexArray}, 0);
    }

    public void setTilt(float iTilt) {
        // Rotation around z is 90 - tilt, so a tilt of 90 leaves the quad unrotated.
        setRotation(0.0f, 0.0f, -iTilt + 90.0f);
    }

    public void setScaleX(float iScaleX) {
        this.scaleX = iScaleX;
    }

    /**
     * Updates the QuadModel by setting the visibility and display mode based on the configuration.
     *
     * @param renderConfig The RenderConfig object containing the visibility settings.
     */
    @Override
    public void update(RenderConfig renderConfig) {
        // Models without a visibility key keep their current visibility and display mode.
        if (getKey() != null) {
            setVisible(renderConfig.getLayerEnabled(getKey()) && renderConfig.isEnabled());
            setLit(renderConfig.isArModeOrDisabled());
        }
    }
    
    /**
     * Draws the quad model using OpenGL ES.
     * 
     * This method overrides the draw method from SceneModel. It performs the following steps:
     * 1. Calls the superclass draw method.
     * 2. Sets the shader program and binds the vertex array.
     * 3. Enables blending for transparency.
     * 4. Calculates the Model View Projection Matrix (MVPMatrix).
     * 5. Sets the color, MVPMatrix and scale uniforms in the shader.
     * 6. Draws the quad using OpenGL ES drawing commands.
     * 
     * @param vpMatrix The View/Projection matrix used for rendering the quad.
     */
    @Override
    public void onDraw(float[] vpMatrix) {
        super.onDraw(vpMatrix);

        GLES20.glUseProgram(program);
        GLES30.glBindVertexArray(vertexArray);

        // Enable blending
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        float[] mvpMatrix = new float[16];
        Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, getModelMatrix(), 0);

        // Set uniforms
        GLES20.glUniform4fv(colorLocation, 1, color, 0);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniform2f(scaleLocation, this.scaleX, this.scaleY);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        // Disable blending and cleanup
        GLES30.glBindVertexArray(0);
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}

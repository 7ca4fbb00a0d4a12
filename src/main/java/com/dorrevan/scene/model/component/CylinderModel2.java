package com.dorrevan.scene.model.component;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.util.GlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * An open band of unit radius around the vertical axis, centred on the horizon plane, in one
 * color (the horizon ring of the compass). The band's height is the given height times the
 * thickness set by setThickness. GL objects are made in the constructor, so it must run on the
 * GL thread.
 */
public class CylinderModel2 extends SceneModel {

    private static final String VERTEX_SHADER =
            "#version 300 es\n" +
            "uniform mat4 uMVPMatrix;\n" +
            "uniform float uHalfHeight;\n" +
            "in vec3 aPosition;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * vec4(aPosition.xy, aPosition.z * uHalfHeight, 1.0);\n" +
            "}";

    private static final String FRAGMENT_SHADER =
            "#version 300 es\n" +
            "precision mediump float;\n" +
            "uniform vec4 uColor;\n" +
            "out vec4 fragColor;\n" +
            "void main() {\n" +
            "    fragColor = uColor;\n" +
            "}";

    private final int program;
    private final int[] buffer = new int[1];
    private final int[] vertexArray = new int[1];
    private final int vertexCount;
    private final float height;
    private final float[] color;
    private final float[] mvpMatrix = new float[16];
    private final int mvpLocation;
    private final int halfHeightLocation;
    private final int colorLocation;

    private float thickness = 1f;

    /**
     * @param renderOrder draw order
     * @param height      band height at thickness 1, in units of the radius
     * @param segments    number of flat faces around the band
     * @param color       RGBA
     */
    public CylinderModel2(int renderOrder, float height, int segments, float[] color) {
        super(renderOrder);
        this.height = height;
        this.color = color.clone();

        program = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        halfHeightLocation = GLES20.glGetUniformLocation(program, "uHalfHeight");
        colorLocation = GLES20.glGetUniformLocation(program, "uColor");
        final int positionLocation = GLES20.glGetAttribLocation(program, "aPosition");

        // A triangle strip alternating the top (z = 1) and bottom (z = -1) edges; the last pair
        // repeats the first to close the band.
        vertexCount = (segments + 1) * 2;
        FloatBuffer vertices = ByteBuffer.allocateDirect(vertexCount * 3 * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int i = 0; i <= segments; i++) {
            double angle = 2.0 * Math.PI * i / segments;
            float x = (float) Math.sin(angle);
            float y = (float) Math.cos(angle);
            vertices.put(x).put(y).put(1f);
            vertices.put(x).put(y).put(-1f);
        }
        vertices.position(0);

        GLES20.glGenBuffers(1, buffer, 0);
        GLES30.glGenVertexArrays(1, vertexArray, 0);
        GLES30.glBindVertexArray(vertexArray[0]);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexCount * 3 * 4, vertices, GLES20.GL_STATIC_DRAW);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES30.glBindVertexArray(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public void setThickness(float thickness) {
        this.thickness = thickness;
    }

    @Override
    protected void onDraw(float[] vpMatrix) {
        super.onDraw(vpMatrix);

        GLES20.glUseProgram(program);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, getModelMatrix(), 0);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniform1f(halfHeightLocation, height * thickness / 2f);
        GLES20.glUniform4fv(colorLocation, 1, color, 0);

        GLES30.glBindVertexArray(vertexArray[0]);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GLES30.glBindVertexArray(0);

        GLES20.glDisable(GLES20.GL_BLEND);
    }
}

/*
 * Helpers for OpenGL ES 2.0 setup. createProgram compiles and links a shader pair on the thread's
 * current GL context, throwing RuntimeException with the driver log after deleting the objects it
 * created. The buffer methods copy boxed lists into direct, native-order buffers rewound for GL,
 * and normalizeDegrees wraps an angle.
 */
package com.dorrevan.scene.util;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.List;

public class GlUtils {

    public static int createProgram(String vertexSrc, String fragmentSrc) {
        int vertex = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vertex, vertexSrc);
        GLES20.glCompileShader(vertex);
        // One-element out-parameter reused for both compile statuses and then the link status; 0
        // means failure.
        int[] status = new int[1];
        GLES20.glGetShaderiv(vertex, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String error = GLES20.glGetShaderInfoLog(vertex);
            GLES20.glDeleteShader(vertex);
            throw new RuntimeException("Vertex shader compilation failed: " + error);
        }

        int fragment = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(fragment, fragmentSrc);
        GLES20.glCompileShader(fragment);
        GLES20.glGetShaderiv(fragment, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String error = GLES20.glGetShaderInfoLog(fragment);
            // The vertex shader already compiled, so it is deleted here as well.
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            throw new RuntimeException("Fragment shader compilation failed: " + error);
        }

        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            String error = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            throw new RuntimeException("Program linking failed: " + error);
        }

        // GL only flags attached shaders for deletion, so the linked program stays usable once
        // they are released.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        return program;
    }

    /**
     * Each element is unboxed, so a null entry throws NullPointerException; three floats give a
     * 12-byte buffer.
     */
    public static FloatBuffer toFloatBuffer(List<Float> floats) {
        FloatBuffer buffer = ByteBuffer
                .allocateDirect(floats.size() * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        for (float v : floats) {
            buffer.put(v);
        }
        // Rewinds from the end where put left it, so a GL read starts at the first value.
        buffer.position(0);
        return buffer;
    }

    public static ShortBuffer toShortBuffer(List<Short> shorts) {
        ShortBuffer buffer = ByteBuffer
                .allocateDirect(shorts.size() * Short.BYTES)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        for (short v : shorts) {
            buffer.put(v);
        }
        buffer.position(0);
        return buffer;
    }

    public enum BlendMode {
        REPLACE,
        ALPHA,
        NONE
    }

    public static float normalizeDegrees(float value) {
        // Ensure the value is within the 0-360 range
        value = value % 360.0f;
        if (value < 0) {
            value += 360.0f;
        }
        return value;
    }
}

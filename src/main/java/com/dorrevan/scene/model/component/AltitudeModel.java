/*
 * Draws a low-resolution sphere whose fragments are colored by their altitude angle in world
 * space. The constructor compiles the shader pair, fills a sphere mesh into direct buffers,
 * uploads it into two buffer objects and records them in a vertex array, so it must run where a GL
 * context is current. Each onDraw binds that vertex array and draws every index, and release frees
 * the same objects.
 */
package com.dorrevan.scene.model.component;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.util.GlUtils;
import com.dorrevan.scene.util.SphereFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class AltitudeModel extends SceneModel {
    /**
     * Altitude is the world-space angle above the x-y plane, atan of z over horizontal distance,
     * converted to degrees; a world point at (1, 0, 1) gives 45. Because the model matrix is
     * applied first, translating the model moves the bands.
     */
    private static final String ALTITUDE_VERTEX_SHADER = "#version 300 es\n" +
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uModelMatrix;\n" +
            "in vec4 aPosition;\n" +
            "out float vAltitude;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    // Transform to world space for altitude calculation\n" +
            "    vec4 worldPos = uModelMatrix * aPosition;\n" +
            "    \n" +
            "    // Calculate altitude angle in world space\n" +
            "    vAltitude = atan(worldPos.z, length(vec2(worldPos.x, worldPos.y))) * 57.295779513;\n" +
            "}";

    /**
     * Colors by band: above 12 a fixed color; from 0 to 12 a linear blend away from the horizon
     * color, so 6 gives t = 0.5; from -20 up to 0 a blend with t = |altitude| / 20, so -10 also
     * gives 0.5; below -20 a fixed night color.
     */
    private static final String ALTITUDE_FRAGMENT_SHADER = "#version 300 es\n" +
            "precision mediump float;\n" +
            "uniform vec4 uColor;\n" +
            "in float vAltitude;\n" +
            "out vec4 fragColor;\n" +
            "void main() {\n" +
            "    vec4 aboveColor = vec4(253.0 / 255.0, 193.0 / 255.0, 23.0 / 255.0, 1.0);\n" +
            "    vec4 horizonColor = vec4(1.0, 0.0, 0.0, 1.0);\n" +
            "    vec4 belowHorizonColor = vec4(0.9, 0.4, 1.0, 1.0);\n" +
            "    vec4 belowHorizonBlendColor = vec4(0.25, 0.25, 0.8, 1.0);\n" +
            "    vec4 nightColor = vec4(0.0, 0.0, 0.7, 1.0);\n" +
            "    \n" +
            "    if (vAltitude > 12.0) {\n" +
            "        fragColor = aboveColor;\n" +
            "    } else if (vAltitude >= 0.0) {\n" +
            "        float t = vAltitude / 12.0;\n" +
            "        fragColor = mix(horizonColor, aboveColor, t);\n" +
            "    } else if (vAltitude >= -20.0) {\n" +
                    "float t = abs(vAltitude) / 20.0;\n" +
                    "fragColor =  mix(belowHorizonColor, belowHorizonBlendColor, t);\n" +
            "    } else {\n" +
            "        fragColor = nightColor;\n" +
            "    }\n" +
            "}\n";

    /**
     * 8 stacks by 12 slices size the buffers for (8+1)*(12+1) = 117 vertices of 3 floats (1404
     * bytes) and 2*3*2*8*12 = 1152 index bytes, that is 576 shorts or 192 triangles.
     */
    private static final int SLICES = 12;
    private static final int STACKS = 8;
    private static final int POSITION_COMPONENTS = 3;
    private final float[] mvpMatrix = new float[16];
    private int program;
    private int mvpLocation;
    private int colorLocation;
    private int positionLocation;
    private int vertexBuffer;
    private int indexBuffer;
    private int vertexArray;
    private float[] color;
    private int modelMatrixLocation;
    private int indexCount;


    public AltitudeModel(int renderOrder, float[] color) {
        super(renderOrder);
        setup(color);
    }

    public AltitudeModel(String key, int renderOrder, float[] color) {
        super(key, renderOrder);
        setup(color);
    }

    private void setup(float[] color) {
        this.color = color.clone();

        program = GlUtils.createProgram(
                ALTITUDE_VERTEX_SHADER,
                ALTITUDE_FRAGMENT_SHADER
        );

        // Get uniform locations
        mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        colorLocation = GLES20.glGetUniformLocation(program, "uColor");

        // Get attribute locations
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        modelMatrixLocation = GLES20.glGetUniformLocation(program, "uModelMatrix");

        ByteBuffer vbb = ByteBuffer.allocateDirect(
                POSITION_COMPONENTS * 4 * (STACKS + 1) * (SLICES + 1)  // 3 components * 4 bytes per float
        );
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer vertexBuffer = vbb.asFloatBuffer();

        // Generate indices
        ByteBuffer ibb = ByteBuffer.allocateDirect(2 * 3 * 2 * STACKS * SLICES);  // 2 bytes per short
        ibb.order(ByteOrder.nativeOrder());
        ShortBuffer indexBuffer = ibb.asShortBuffer();

        SphereFactory.fillSphereBuffers(vertexBuffer, indexBuffer, STACKS, SLICES);

        // The index count comes from the buffer's capacity, not from how many indices were
        // written, so it assumes fillSphereBuffers fills the whole buffer.
        this.indexCount = indexBuffer.capacity();

        // Create and bind VBO for vertices
        final int[] buffers = new int[1];
        GLES30.glGenBuffers(1, buffers, 0);
        this.vertexBuffer = buffers[0];
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, this.vertexBuffer);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER,
                vertexBuffer.capacity() * 4,  // 4 bytes per float
                vertexBuffer,
                GLES30.GL_STATIC_DRAW);

        // Create and bind VBO for indices
        GLES30.glGenBuffers(1, buffers, 0);
        this.indexBuffer = buffers[0];
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, this.indexBuffer);
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER,
                indexBuffer.capacity() * 2,  // 2 bytes per short
                indexBuffer,
                GLES30.GL_STATIC_DRAW);

        // Create and configure VAO
        final int[] vaos = new int[1];
        GLES30.glGenVertexArrays(1, vaos, 0);
        this.vertexArray = vaos[0];
        GLES30.glBindVertexArray(this.vertexArray);

        // Bind VBOs
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, this.vertexBuffer);
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, this.indexBuffer);

        // Configure position attribute
        GLES30.glEnableVertexAttribArray(this.positionLocation);
        // The attribute reads tightly packed x, y, z floats from offset 0 of the array buffer
        // bound at this call, and the vertex array keeps that pairing.
        GLES30.glVertexAttribPointer(
                this.positionLocation,
                POSITION_COMPONENTS,  // 3 components (x,y,z)
                GLES30.GL_FLOAT,
                false,
                0,
                0
        );

        // Unbind VAO
        GLES30.glBindVertexArray(0);

        // Unbind VBOs
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        // The index buffer is unbound only after the vertex array is, since unbinding it while the
        // vertex array is bound would remove it from that array's state.
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * Frees the vertex array, both buffers and the program; it needs the same context current, and
     * an onDraw afterwards would bind deleted names.
     */
    public void release() {
        final int[] deleteBuffer = new int[]{vertexArray};
        GLES30.glDeleteVertexArrays(1, deleteBuffer, 0);

        deleteBuffer[0] = vertexBuffer;
        GLES30.glDeleteBuffers(1, deleteBuffer, 0);

        deleteBuffer[0] = indexBuffer;
        GLES30.glDeleteBuffers(1, deleteBuffer, 0);

        GLES20.glDeleteProgram(this.program);
    }

    @Override
    public void onDraw(float[] mvpMatrix) {
        // The base call rebuilds a dirty model matrix and sets the flag draw() checks, so it must
        // come before getModelMatrix is read.
        super.onDraw(mvpMatrix); // required:

        GLES20.glUseProgram(this.program);

        // The incoming matrix is view-projection; combined with the model matrix it places
        // vertices, while the model matrix alone goes to the shader for world-space altitude.
        Matrix.multiplyMM(this.mvpMatrix, 0, mvpMatrix, 0, getModelMatrix(), 0);
        GLES20.glUniformMatrix4fv(this.mvpLocation, 1, false, this.mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(this.modelMatrixLocation, 1, false, getModelMatrix(), 0);

        GLES20.glUniform4fv(this.colorLocation, 1, this.color, 0);

        // Bind VAO and draw
        GLES30.glBindVertexArray(this.vertexArray);
        // Draws all 576 indices as triangles from the element buffer recorded in the vertex array,
        // starting at offset 0.
        GLES20.glDrawElements(
                GLES20.GL_TRIANGLES,
                this.indexCount,
                GLES20.GL_UNSIGNED_SHORT,
                0
        );
        GLES30.glBindVertexArray(0);
    }
}

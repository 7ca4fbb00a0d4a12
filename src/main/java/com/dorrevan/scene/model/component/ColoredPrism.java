/*
 * Builds a triangular prism on the GPU once, in the constructor, and draws it each frame in the
 * single RGBA color given at construction. The constructor compiles the shader pair and looks up
 * its uniform and attribute locations. It then fills an interleaved position-plus-color list
 * through buildGeometry and addVertex, uploads that list with a short index list, and records the
 * layout in a vertex array object. draw combines the caller's view-projection matrix with the
 * model matrix and issues one indexed draw, and release frees the GL objects. All GL calls need a
 * current OpenGL ES 3 context on the calling thread.
 */
package com.dorrevan.scene.model.component;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.util.GlUtils;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple triangular prism drawn in a single color.
 */
public class ColoredPrism extends SceneModel {

    private static final String VERTEX_SHADER =
            "#version 300 es\n" +
            "uniform mat4 uMVPMatrix;\n" +
            "in vec4 aPosition;\n" +
            "in vec4 aColor;\n" +
            "out vec4 vColor;\n" +
            "void main() {\n" +
            "    vColor = aColor;\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "}";

    private static final String FRAGMENT_SHADER =
            "#version 300 es\n" +
            "precision mediump float;\n" +
            "in vec4 vColor;\n" +
            "out vec4 fragColor;\n" +
            "void main() {\n" +
            "    fragColor = vColor;\n" +
            "}";

    /**
     * Floats per vertex: three position components followed by four color components, so each
     * interleaved vertex is 7 floats, or 28 bytes.
     */
    private static final int POSITION_SIZE = 3;
    private static final int COLOR_SIZE = 4;
    private static final int RGBA_SIZE = 4;

    private final int program;
    private final int mvpLocation;
    private final int positionLocation;
    private final int colorLocation;

    private final int vertexArray;
    private final int vertexBuffer;
    private final int indexBuffer;
    private final int indexCount;

    /**
     * Private copy of the caller's color, read by addVertex for every vertex; it must hold at
     * least four values (r, g, b, a).
     */
    private final float[] color;
    /**
     * Scratch matrix reused by draw so that drawing does not allocate.
     */
    private final float[] mvpMatrix = new float[16];

    public ColoredPrism(int renderOrder, float[] color) {
        super(renderOrder);
        // The clone has to happen before buildGeometry runs, since addVertex reads this field;
        // later edits of the caller's array no longer reach the geometry.
        this.color = color.clone();

        program = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        colorLocation = GLES20.glGetAttribLocation(program, "aColor");

        List<Float> positions = new ArrayList<>();
        List<Short> indices = new ArrayList<>();

        // Produces 6 vertices of 7 floats each (42 floats) and 24 indices: two triangular caps of
        // 3 indices and three sides of 6.
        buildGeometry(positions, indices);

        // Create vertex buffer with color interleaved
        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        vertexBuffer = buffers[0];
        Buffer vertexData = GlUtils.toFloatBuffer(positions);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        // Byte size is the float count times 4, so 42 floats give 168 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexData.capacity() * 4,
                vertexData, GLES20.GL_STATIC_DRAW);

        // Create index buffer
        int[] indexBuffers = new int[1];
        GLES20.glGenBuffers(1, indexBuffers, 0);
        indexBuffer = indexBuffers[0];
        Buffer indexData = GlUtils.toShortBuffer(indices);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        // Indices are 16-bit, so 2 bytes each: 24 indices give 48 bytes.
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexData.capacity() * 2,
                indexData, GLES20.GL_STATIC_DRAW);

        // Create VAO
        int[] vaos = new int[1];
        GLES30.glGenVertexArrays(1, vaos, 0);
        vertexArray = vaos[0];
        GLES30.glBindVertexArray(vertexArray);

        // Binding both buffers while the VAO is bound records the index buffer in the VAO and ties
        // the attribute pointers below to the vertex buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);

        // Position attribute
        GLES20.glEnableVertexAttribArray(positionLocation);
        // Stride is (3 + 4) * 4 = 28 bytes, and positions start at byte 0 of each vertex.
        GLES20.glVertexAttribPointer(positionLocation, POSITION_SIZE, GLES20.GL_FLOAT, false,
                (POSITION_SIZE + COLOR_SIZE) * 4, 0);

        // Color attribute
        GLES20.glEnableVertexAttribArray(colorLocation);
        // Color starts after the three position floats, at byte offset 12.
        GLES20.glVertexAttribPointer(colorLocation, COLOR_SIZE, GLES20.GL_FLOAT, false,
                (POSITION_SIZE + COLOR_SIZE) * 4, POSITION_SIZE * 4);

        indexCount = indices.size();

        // The VAO is unbound before the index buffer, because unbinding the index buffer while the
        // VAO is still bound would clear it from the VAO's state.
        GLES30.glBindVertexArray(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * Appends one interleaved vertex (x, y, z, then the stored color), which matches the 28-byte
     * layout set up in the constructor.
     */
    private void addVertex(List<Float> positions, float x, float y, float z) {
        positions.add(x);
        positions.add(y);
        positions.add(z);
        // Each position is followed by the RGBA color
        positions.add(color[0]);
        positions.add(color[1]);
        positions.add(color[2]);
        positions.add(color[3]);
    }

    /**
     * The triangle has its apex at y = 0.5 and its base at y = -0.5, spanning x from -0.5 to 0.5.
     * Vertices 0 to 2 sit at z = -0.5 and vertices 3 to 5 at z = 0.5, and each side uses two
     * triangles over its four corners. Vertices are shared between faces, which a single flat
     * color permits.
     */
    private void buildGeometry(List<Float> positions, List<Short> indices) {
        // Create a triangular prism (two triangular faces and three rectangular sides)
        // Front face (z = -0.5)
        addVertex(positions, 0.0f, 0.5f, -0.5f);   // Top
        addVertex(positions, 0.5f, -0.5f, -0.5f);  // Right
        addVertex(positions, -0.5f, -0.5f, -0.5f); // Left

        // Back face (z = 0.5)
        addVertex(positions, 0.0f, 0.5f, 0.5f);    // Top
        addVertex(positions, 0.5f, -0.5f, 0.5f);   // Right
        addVertex(positions, -0.5f, -0.5f, 0.5f);  // Left

        // Indices for front face
        indices.add((short) 0);
        indices.add((short) 1);
        indices.add((short) 2);

        // Indices for back face
        indices.add((short) 3);
        indices.add((short) 5);
        indices.add((short) 4);

        // Indices for left side
        indices.add((short) 0);
        indices.add((short) 2);
        indices.add((short) 3);
        indices.add((short) 2);
        indices.add((short) 5);
        indices.add((short) 3);

        // Indices for right side
        indices.add((short) 0);
        indices.add((short) 3);
        indices.add((short) 1);
        indices.add((short) 1);
        indices.add((short) 3);
        indices.add((short) 4);

        // Indices for bottom
        indices.add((short) 1);
        indices.add((short) 4);
        indices.add((short) 2);
        indices.add((short) 2);
        indices.add((short) 4);
        indices.add((short) 5);
    }

    /**
     * Deletes the VAO, both buffers and the program; draw must not run afterwards, because it
     * would bind deleted names.
     */
    public void release() {
        int[] vaos = new int[]{vertexArray};
        GLES30.glDeleteVertexArrays(vaos.length, vaos, 0);

        int[] buffers = new int[]{vertexBuffer};
        GLES20.glDeleteBuffers(buffers.length, buffers, 0);
        buffers = new int[]{indexBuffer};
        GLES20.glDeleteBuffers(buffers.length, buffers, 0);

        GLES20.glDeleteProgram(program);
    }

    @Override
    public void onDraw(float[] vpMatrix) {
        super.onDraw(vpMatrix);

        GLES20.glUseProgram(program);

        // The product is vpMatrix × model, so the model transform applies to the vertices first.
        Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, getModelMatrix(), 0);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);

        GLES30.glBindVertexArray(vertexArray);
        // GL_UNSIGNED_SHORT matches the 16-bit indices uploaded in the constructor; indexCount is
        // 24.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES30.glBindVertexArray(0);
    }
}

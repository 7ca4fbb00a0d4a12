/*
 * Builds a cone with its apex at the origin and a flat cap at height h, uploads it once, and draws
 * it with a shader that darkens the rim. The constructor compiles the program, fills one
 * interleaved buffer holding position, normal and color per vertex plus an index buffer, and
 * records both in a VAO. Each onDraw derives the camera's world position from the inverted view
 * matrix so the fragment shader can darken surfaces seen edge-on. release deletes the GL objects,
 * and all GL calls need a current GL ES 3 context.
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

public class CylinderModel extends SceneModel {
    
    private static final String VERTEX_SHADER =
        "#version 300 es\n" +
        "uniform mat4 uMVPMatrix;\n" +
        "uniform mat4 uModelMatrix;\n" +
        "in vec4 aPosition;\n" +
        "in vec4 aColor;\n" +
        "in vec3 aNormal;\n" +
        "out vec4 vColor;\n" +
        "out vec3 vWorldPos;\n" +
        "out vec3 vNormal;\n" +
        "void main() {\n" +
        "    vColor = aColor;\n" +
        "    gl_Position = uMVPMatrix * aPosition;\n" +
        "    vWorldPos = (uModelMatrix * aPosition).xyz;\n" +
        "    vNormal = normalize((uModelMatrix * vec4(aNormal, 0.0)).xyz);\n" +
        "}";
        
    /**
     * NdotV is 1 for a surface facing the camera and 0 edge-on, and (1 − NdotV)³ moves the factor
     * from 1.0 toward 0.8. For NdotV 0.5 the rim term is 0.125, so the color is scaled by 1 −
     * 0.2×0.125 = 0.975. Alpha is scaled as well, because the whole vec4 is multiplied.
     */
    private static final String FRAGMENT_SHADER =
        "#version 300 es\n" +
        "precision mediump float;\n" +
        "uniform vec3 uCameraPosition;\n" +
        "in vec4 vColor;\n" +
        "in vec3 vWorldPos;\n" +
        "in vec3 vNormal;\n" +
        "out vec4 fragColor;\n" +
        "void main() {\n" +
        "    // Ensure normal is normalized\n" +
        "    vec3 normal = normalize(vNormal);\n" +
        "    \n" +
        "    // Calculate view direction from fragment to camera\n" +
        "    vec3 viewDir = normalize(uCameraPosition - vWorldPos);\n" +
        "    \n" +
        "    // Dot product between view and normal for fresnel effect\n" +
        "    float NdotV = max(dot(normal, viewDir), 0.0);\n" +
        "    \n" +
        "    // Rim darkening - invert the dot product to darken edges\n" +
        "    float rimLight = clamp(pow(1.0 - NdotV, 3.0), 0.0, 1.0);\n" +
        "    \n" +
        "    // Mix between original color and darkened rim\n" +
        "    float finalDarkening = mix(1.0, 0.8, rimLight);\n" +
        "    \n" +
        "    fragColor = vColor * finalDarkening;\n" +
        "}";

    /**
     * 32 segments give 33 vertices per ring; the literal indices 34, 35 and 67 in buildGeometry
     * hold only for this count.
     */
    private static final int SEGMENT_COUNT = 32;
    private static final int POSITION_COMPONENTS = 3;
    private static final int NORMAL_COMPONENTS = 3;
    private static final int COLOR_COMPONENTS = 4;
    private static final int BYTES_PER_FLOAT = 4;

    private final int program;
    private final int vertexArray;
    private final int vertexBuffer;
    private final int indexBuffer;
    private final float[] color;
    /**
     * This array is reused on every draw, so onDraw allocates no matrix.
     */
    private final float[] mvpMatrix = new float[16];
    private final int indexCount;

    private final int positionLocation;
    private final int normalLocation;
    private final int colorLocation;
    private final int mvpLocation;
    private final int modelMatrixLocation;
    private final int cameraPositionLocation;
    
    private float[] inverseViewMatrix = new float[16];
    private float[] cameraPosition = new float[3];

    public CylinderModel(int renderOrder, float radius, float h, float[] color) {
        super(renderOrder);
        // The copy keeps later changes to the caller's array out of this model. It must be set
        // before buildGeometry, because addVertex writes it into every vertex, and it needs at
        // least four floats.
        this.color = color.clone();

        program = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);

        mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        modelMatrixLocation = GLES20.glGetUniformLocation(program, "uModelMatrix");
        cameraPositionLocation = GLES20.glGetUniformLocation(program, "uCameraPosition");
        // Attributes are looked up by name because the vertex shader declares no explicit
        // locations.
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        normalLocation = GLES20.glGetAttribLocation(program, "aNormal");
        colorLocation = GLES20.glGetAttribLocation(program, "aColor");

        List<Float> vertexData = new ArrayList<>();
        List<Short> indexData = new ArrayList<>();
        buildGeometry(radius, h, vertexData, indexData);

        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        vertexBuffer = buffers[0];
        Buffer floatBuffer = GlUtils.toFloatBuffer(vertexData);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, floatBuffer.capacity() * BYTES_PER_FLOAT, floatBuffer, GLES20.GL_STATIC_DRAW);

        int[] indexBuffers = new int[1];
        GLES20.glGenBuffers(1, indexBuffers, 0);
        indexBuffer = indexBuffers[0];
        Buffer indexBufferData = GlUtils.toShortBuffer(indexData);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferData.capacity() * 2, indexBufferData, GLES20.GL_STATIC_DRAW);

        int[] vaos = new int[1];
        GLES30.glGenVertexArrays(1, vaos, 0);
        vertexArray = vaos[0];
        // Both buffers are bound again after the VAO so that the VAO records the attribute source
        // and the element-array binding.
        GLES30.glBindVertexArray(vertexArray);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);

        // 3 + 3 + 4 floats make a 40-byte stride, with the normal at byte 12 and the color at byte
        // 24.
        int strideBytes = (POSITION_COMPONENTS + NORMAL_COMPONENTS + COLOR_COMPONENTS) * BYTES_PER_FLOAT;
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, POSITION_COMPONENTS, GLES20.GL_FLOAT, false, strideBytes, 0);
        GLES20.glEnableVertexAttribArray(normalLocation);
        GLES20.glVertexAttribPointer(normalLocation, NORMAL_COMPONENTS, GLES20.GL_FLOAT, false, strideBytes, POSITION_COMPONENTS * BYTES_PER_FLOAT);
        GLES20.glEnableVertexAttribArray(colorLocation);
        GLES20.glVertexAttribPointer(colorLocation, COLOR_COMPONENTS, GLES20.GL_FLOAT, false, strideBytes, (POSITION_COMPONENTS + NORMAL_COMPONENTS) * BYTES_PER_FLOAT);

        // 192 indices: 32 side triangles and 32 cap triangles, three indices each.
        indexCount = indexData.size();

        // The VAO is unbound before the element-array buffer; the other order would clear the
        // index binding stored in the VAO.
        GLES30.glBindVertexArray(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * Every vertex gets the same RGBA from color, so the per-vertex color attribute is the same
     * across the whole mesh.
     */
    private void addVertex(List<Float> vertexData, float x, float y, float z, float nx, float ny, float nz) {
        vertexData.add(x);
        vertexData.add(y);
        vertexData.add(z);
        vertexData.add(nx);
        vertexData.add(ny);
        vertexData.add(nz);
        vertexData.add(color[0]);
        vertexData.add(color[1]);
        vertexData.add(color[2]);
        vertexData.add(color[3]);
    }

    /**
     * The vertex layout is apex 0, side ring 1–33, cap ring 34–66 and cap center 67. Side normals
     * use h/slant radially and radius/slant along Z: radius 3 and h 4 give a slant of 5, a radial
     * part of 0.8 and a Z part of 0.6.
     */
    private void buildGeometry(float radius, float h, List<Float> vertexData, List<Short> indexData) {
        float slantLength = (float) Math.sqrt(radius * radius + h * h);
        float normalZ = radius / slantLength;
        float normalRadial = h / slantLength;

        // Apex at the origin
        addVertex(vertexData, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f);

        // Side ring at height h
        for (int segment = 0; segment <= SEGMENT_COUNT; ++segment) {
            float theta = (float) (2.0f * Math.PI * segment / SEGMENT_COUNT);
            double cosTheta = Math.cos(theta);
            double sinTheta = Math.sin(theta);
            addVertex(vertexData, (float) (cosTheta * radius), (float) (sinTheta * radius), h,
                    (float) (cosTheta * normalRadial), (float) (sinTheta * normalRadial), normalZ);
        }

        // Cap ring at height h
        for (int segment = 0; segment <= SEGMENT_COUNT; ++segment) {
            float theta = (float) (2.0f * Math.PI * segment / SEGMENT_COUNT);
            double cosTheta = Math.cos(theta);
            double sinTheta = Math.sin(theta);
            // The rim is duplicated so that the same positions carry the cap normal (0,0,−1)
            // instead of the side normal.
            addVertex(vertexData, (float) (cosTheta * radius), (float) (sinTheta * radius), h, 0.0f, 0.0f, -1.0f);
        }

        // Cap center
        addVertex(vertexData, 0.0f, 0.0f, h, 0.0f, 0.0f, -1.0f);

        // This is a fan around apex 0: segment s uses ring vertices s+1 and s+2, and segment 31
        // ends on vertex 33, which repeats vertex 1's position to close the ring.
        for (int segment = 0; segment < SEGMENT_COUNT; ++segment) {
            indexData.add((short) 0);
            indexData.add((short) (segment + 1));
            indexData.add((short) (segment + 2));
        }

        // sideStart 34 is the first cap-ring vertex, so each cap triangle joins center 67 with
        // cap-ring vertices 34+s and 35+s.
        int sideStart = 34;
        int capCenter = 67;
        int capStart = 35;
        for (int segment = 0; segment < SEGMENT_COUNT; ++segment) {
            indexData.add((short) capCenter);
            indexData.add((short) (sideStart + segment));
            indexData.add((short) (capStart + segment));
        }
    }

    public void release() {
        int[] ids = new int[1];
        ids[0] = vertexArray;
        GLES30.glDeleteVertexArrays(1, ids, 0);
        ids[0] = vertexBuffer;
        GLES20.glDeleteBuffers(1, ids, 0);
        ids[0] = indexBuffer;
        GLES20.glDeleteBuffers(1, ids, 0);
        GLES20.glDeleteProgram(program);
    }

    @Override
    public void onDraw(float[] viewMatrix) {
        super.onDraw(viewMatrix);

        // The model matrix is sent separately from the MVP so the vertex shader can output
        // world-space positions and normals for the rim term.
        GLES20.glUseProgram(program);
        
        // Set model matrix uniform for world position calculation
        GLES20.glUniformMatrix4fv(modelMatrixLocation, 1, false, getModelMatrix(), 0);
        
        // Extract camera position from inverse view matrix
        Matrix.invertM(inverseViewMatrix, 0, getViewMatrix(), 0);
        // Elements 12–14 of a column-major matrix are its translation. After the matrix from
        // getViewMatrix is inverted, they hold the camera's world position when that matrix is a
        // view matrix.
        cameraPosition[0] = inverseViewMatrix[12];
        cameraPosition[1] = inverseViewMatrix[13];
        cameraPosition[2] = inverseViewMatrix[14];
        GLES20.glUniform3fv(cameraPositionLocation, 1, cameraPosition, 0);

        // The MVP is the passed matrix times the model matrix, written into the reused field.
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, getModelMatrix(), 0);

        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        GLES30.glBindVertexArray(vertexArray);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES30.glBindVertexArray(0);
    }
}

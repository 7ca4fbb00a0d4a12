/*
 * Renders a horizontal ring of translucent spheres with OpenGL ES 3 instancing. One sphere mesh
 * lives in a vertex array object, and a second buffer holds per-instance centers, colors and sizes
 * that the vertex shader applies to each copy. The constructor builds the shader program, the
 * mesh, the instance data and a fixed base rotation, in that order, all of which need a current GL
 * context. updateModelMatrix folds translation, rotation angles, that base rotation and scale into
 * the model matrix that onDraw combines with the incoming matrix. setScale and setShaded rewrite
 * the size or color block of the instance buffer through runOnGlThread, and onDraw issues one
 * instanced draw with blending enabled.
 */
package com.dorrevan.scene.model.component;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.dorrevan.scene.data.Vector3;
import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.util.GlUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class InstancedSphereModel extends SceneModel {
    /**
     * Instance data is applied in object space: each mesh vertex is scaled by aInstanceScale,
     * offset by aInstancePos, then projected with uMVPMatrix, which onDraw sets to the incoming
     * matrix times the model matrix. uModelMatrix alone yields world positions for lighting.
     * vAltitude has the sign of world z. The normal points from the instance's world center to the
     * vertex.
     */
    private final static String VERTEX_SHADER =
            "#version 300 es\n" +
                    "uniform mat4 uMVPMatrix;\n" +
                    "uniform mat4 uModelMatrix;\n" +
                    "in vec3 aPosition;\n" +
                    "in vec3 aInstancePos;\n" +
                    "in vec4 aInstanceColor;\n" +
                    "in float aInstanceScale;\n" +
                    "out float vAltitude;\n" +
                    "out vec3 vPosition;\n" +
                    "out vec4 vColor;\n" +
                    "out vec3 vNormal;\n" +
                    "out vec3 vWorldPos;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    // Scale the local position by the instance scale\n" +
                    "    vec3 localPos = aPosition * aInstanceScale;\n" +
                    "    \n" +
                    "    // Add the instance position to get the object-space position\n" +
                    "    vec3 objectPos = localPos + aInstancePos;\n" +
                    "    \n" +
                    "    // Transform to world space using the model matrix\n" +
                    "    vec4 worldPosVec = uModelMatrix * vec4(objectPos, 1.0);\n" +
                    "    vec3 worldPos = worldPosVec.xyz;\n" +
                    "    \n" +
                    "    // Set the output position\n" +
                    "    gl_Position = uMVPMatrix * vec4(objectPos, 1.0);\n" +
                    "    \n" +
                    "    // Calculate altitude angle from the world position\n" +
                    "    vAltitude = atan(worldPos.z, length(vec2(worldPos.x, worldPos.y))) * 57.295779513;\n" +
                    "    \n" +
                    "    // Pass world position to the fragment shader\n" +
                    "    vWorldPos = worldPos;\n" +
                    "    \n" +
                    "    // For a sphere, the normal is the normalized direction from the center of that specific instance\n" +
                    "    // First calculate the center of this instance in world space\n" +
                    "    vec4 instanceCenterWorld = uModelMatrix * vec4(aInstancePos, 1.0);\n" +
                    "    \n" +
                    "    // The normal is the direction from instance center to vertex position (in world space)\n" +
                    "    vec3 worldNormal = normalize(worldPos - instanceCenterWorld.xyz);\n" +
                    "    vNormal = worldNormal;\n" +
                    "    \n" +
                    "    // Pass original position and color\n" +
                    "    vPosition = objectPos;\n" +
                    "    vColor = aInstanceColor;\n" +
                    "}\n";

    /**
     * Below-horizon fragments are discarded only when uHideBelow is set. Otherwise color darkens
     * toward the silhouette: facing the camera (NdotV 1) keeps full color, NdotV 0.5 gives 1 - 0.6
     * * 0.5^2.5, about 0.89, and an edge (NdotV 0) gives 0.4. The factor multiplies alpha too, so
     * an instance alpha of 0.6 drops to 0.24 at the edge.
     */
    private final static String FRAGMENT_SHADER =
            "#version 300 es\n" +
                    "precision mediump float;\n" +
                    "uniform bool uHideBelow;\n" +
                    "uniform vec3 uCameraPosition;\n" +
                    "in float vAltitude;\n" +
                    "in vec3 vPosition;\n" +
                    "in vec4 vColor;\n" +
                    "in vec3 vNormal;\n" +
                    "in vec3 vWorldPos;\n" +
                    "out vec4 fragColor;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    if (uHideBelow && vAltitude < 0.0) {\n" +
                    "        discard;\n" +
                    "    }\n" +
                    "    \n" +
                    "    // Calculate view direction from world position to camera\n" +
                    "    vec3 viewDir = normalize(uCameraPosition - vWorldPos);\n" +
                    "    \n" +
                    "    // Dot product for fresnel effect - using proper world-space normal\n" +
                    "    float NdotV = max(dot(normalize(vNormal), viewDir), 0.0);\n" +
                    "    \n" +
                    "    // Rim effect - stronger at glancing angles (when NdotV is small)\n" +
                    "    float rimEffect = clamp(pow(1.0 - NdotV, 2.5), 0.0, 1.0);\n" +
                    "    \n" +
                    "    // Adjust the strength of the rim effect - tuned for better visual appearance\n" +
                    "    float rimStrength = 0.6; // Increase slightly for more noticeable effect\n" +
                    "    float finalDarkening = 1.0 - (rimStrength * rimEffect);\n" +
                    "    \n" +
                    "    // Apply the rim effect to the final color\n" +
                    "    fragColor = clamp(vColor * finalDarkening, 0.0, 1.0);\n" +
                    "}\n";

    /**
     * Alpha written for every instance by initInstanceBuffers and setShaded; only RGB varies
     * between instances.
     */
    private final static float ALPHA = 0.6f;
    /**
     * Initial sphere radius as a fraction of skyRadius; with skyRadius 100 the largest instance
     * starts at radius 8.
     */
    private final static float RADIUS_RATIO = 0.08f;

    /**
     * Number of instances; with 48 the centers sit 7.5 degrees apart.
     */
    private final static int DEFAULT_SAMPLES = 48;
    /**
     * Mesh resolution passed to SphereFactory; it sizes the vertex buffer to (12+1)*(24+1) = 325
     * positions and the index buffer to 12*24*6 = 1728 shorts, so every vertex index fits in an
     * unsigned short.
     */
    private static final int RINGS = 12;
    private static final int SECTORS = 24;
    private static final int COLOR_COMPONENTS = 4;
    private static final int PAIR_SIZE = 2;
    /**
     * Byte offsets of the three blocks in instanceBuffer, set in initInstanceBuffers; setScale and
     * setShaded write at the scale and color offsets.
     */
    private int instancePosOffset;
    private int instanceColorOffset;
    private int instanceScaleOffset;
    private int vertexArray;
    /**
     * Index 0 is the mesh vertex buffer, index 1 the index buffer.
     */
    private int[] buffers;
    private int indexCount;
    /**
     * Scratch for the incoming matrix times the model matrix in onDraw.
     */
    private final float[] mvpMatrix = new float[16];
    /**
     * Fixed rotation built once in initBaseRotation and applied between the caller's rotations and
     * the scale.
     */
    private final float[] baseRotation = new float[16];
    /**
     * Scratch for translation-rotation times baseRotation in updateModelMatrix; onDraw uses a
     * local of the same name instead.
     */
    private final float[] modelMatrix = new float[16];
    /**
     * Starts at -1 so the first setScale call with a non-negative value is not skipped.
     */
    private float currentScale = -1f;
    private boolean shaded = false;
    /**
     * Stays false until the first setShaded task runs, so that first call uploads even when its
     * flag matches the default.
     */
    private boolean shadingInitialized = false;

    private final int program;
    private final int mvpLocation;
    private final int positionLocation;
    private final int instancePosLocation;
    private final int instanceColorLocation;
    private final int instanceScaleLocation;
    private final int hideBelowLocation;
    private final int modelMatrixLocation;
    private final int cameraPositionLocation;
    
    /**
     * Holds positions, then colors, then scales, each block tightly packed for all instances.
     */
    private int instanceBuffer;
    private int sampleCount = DEFAULT_SAMPLES;

    // Scratch arrays reused by draw()
    float[] inverseView = new float[16];
    float[] cameraPosition = new float[3];

    /**
     * Needs a current GL context on the calling thread. The program and attribute locations come
     * first because both init methods bind attributes by location. initMeshBuffers must precede
     * initInstanceBuffers, which adds its attributes to the vertex array object the former
     * creates.
     */
    public InstancedSphereModel(int renderOrder, float skyRadius) {
        super(renderOrder, skyRadius);
        this.program = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        this.mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        this.positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        this.instancePosLocation = GLES20.glGetAttribLocation(program, "aInstancePos");
        this.instanceColorLocation = GLES20.glGetAttribLocation(program, "aInstanceColor");
        this.instanceScaleLocation = GLES20.glGetAttribLocation(program, "aInstanceScale");
        this.hideBelowLocation = GLES20.glGetUniformLocation(program, "uHideBelow");
        this.modelMatrixLocation = GLES20.glGetUniformLocation(program, "uModelMatrix");
        this.cameraPositionLocation = GLES20.glGetUniformLocation(program, "uCameraPosition");
        
        initMeshBuffers();
        initInstanceBuffers(sampleCount, RADIUS_RATIO * skyRadius, skyRadius);
        initBaseRotation();
    }

    /**
     * Spreads indices over 0 up to but not including 360; index 47 of 48 gives 352.5, so no two
     * instances coincide.
     */
    private static float sampleAngle(int index, int count) {
        return (float) (index * 360.0 / count);
    }

    // Creates a curve that starts and ends with higher values and dips in the middle
    private static float fadeCurve(int index, int count) {
        // Progress is folded to f = 2p in the first half and 2(1 - p) after, and the result is 1 -
        // 0.8 * (1 - (1 - f)^3). With 48 samples, index 0 gives 1.0, index 12 gives 0.3 and index
        // 24 gives 0.2.
        double progress = (double) index / count;
        float maxAlpha = 1.0f;
        float midDip = 0.8f; // maximum reduction (0.8 = 80% reduction)
        return (float) (maxAlpha - midDip * (1.0 - Math.pow(1.0 - (progress <= 0.5 ? progress * 2.0 : (1.0 - progress) * 2.0), 3.0f)));
    }

    // Pulse curve for radius/scale - full size at both ends, shrinking toward the middle
    private static float pulseCurve(int index, int count) {
        double progress = (double) index / count;
        // Fold into 0-1: 0 at both ends, 1 in the middle
        progress = progress <= 0.5 ? progress * 2.0 : (1.0 - progress) * 2.0;
        // Create a pulse with sharp falloff
        float pulseAmplitude = 0.75f; // How much to reduce the radius
        // The two branches meet at folded progress 0.3, where (1 - f/0.3)^3.5 is zero and both
        // give 0.25. With 48 samples only indices 0 to 7 and 41 to 47 fall inside the pulse; index
        // 3 gives about 0.36, and every index from 8 to 40 gets 0.25.
        float pulseWidth = 0.3f; // How wide the pulse is (smaller = narrower)
        
        // Calculate only when progress is within the pulse width
        if (progress <= pulseWidth) {
            // This creates a smooth pulse shape; returns a multiplier between 0.25 and 1.0
            return (float) (1.0f - pulseAmplitude * (1.0 - Math.pow(1.0 - (progress / pulseWidth), 3.5f)));
        } else {
            // Beyond pulse width, flatten to consistent value
            return 1.0f - pulseAmplitude;
        }
    }

    /**
     * Fills direct native-order buffers through SphereFactory, uploads them as static data and
     * records the position attribute and index buffer in a new vertex array object, so onDraw only
     * has to bind that object.
     */
    private void initMeshBuffers() {
        final ByteBuffer vbb = ByteBuffer.allocateDirect(
                ((RINGS + 1) * (SECTORS + 1)) * 3 * Float.BYTES).order(ByteOrder.nativeOrder());
        final FloatBuffer vertexBuffer = vbb.asFloatBuffer();
        
        final ByteBuffer ibb = ByteBuffer.allocateDirect(
                (RINGS * SECTORS * 6) * Short.BYTES).order(ByteOrder.nativeOrder());
        final ShortBuffer indexBuffer = ibb.asShortBuffer();
        
        com.dorrevan.scene.util.SphereFactory.fillSphereBuffers(vertexBuffer, indexBuffer, RINGS, SECTORS);

        int[] vaos = new int[1];
        GLES30.glGenVertexArrays(1, vaos, 0);
        vertexArray = vaos[0];
        GLES30.glBindVertexArray(vertexArray);

        buffers = new int[2];
        GLES20.glGenBuffers(2, buffers, 0);

        // VBO
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        // Sizes come from buffer capacity, so the whole allocated region is uploaded.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() * Float.BYTES,
                vertexBuffer, GLES20.GL_STATIC_DRAW);
        // Offset 0 with stride 0 reads tightly packed xyz floats from the buffer bound to
        // GL_ARRAY_BUFFER, and the vertex array object records that binding.
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(positionLocation);

        // IBO
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[1]);
        // Binding the index buffer while the vertex array object is bound stores it in that
        // object, which the instanced draw in onDraw relies on.
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * Short.BYTES,
                indexBuffer, GLES20.GL_STATIC_DRAW);
        // Taken from capacity, 1728 with the current ring and sector counts.
        indexCount = indexBuffer.capacity();

        // unbind buffers
        GLES30.glBindVertexArray(0);
        // The vertex array object is unbound first; clearing the element-array binding while it
        // was still bound would detach the index buffer from it.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        // Clean up temporary buffers
        ((Buffer) vertexBuffer).clear();
        ((Buffer) indexBuffer).clear();
    }

    /**
     * Arrays and loops are sized by the sampleCount field while angles divide by count; the
     * constructor passes sampleCount for both. radius is the largest sphere size, and scale is the
     * distance handed to Vector3.fromAzimuthAltitude for each center at altitude 0.
     */
    private void initInstanceBuffers(int count, float radius, float scale) {
        float[] pos = new float[sampleCount * 3];
        float[] cols = new float[sampleCount * COLOR_COMPONENTS];
        float[] scales = new float[sampleCount];

        int posIdx = 0;
        for (int i = 0; i < sampleCount; i++) {
            float azi = sampleAngle(i, count);
            Vector3 p = Vector3.fromAzimuthAltitude(azi, 0f, scale);
            pos[posIdx++] = p.x;
            pos[posIdx++] = p.y;
            pos[posIdx++] = p.z;
        }
        
        // Set alpha based on fade curve
        int colIdx = 0;
        for (int i = 0; i < sampleCount; i++) {
            // Initial colors match what setShaded(true) writes.
            float alpha = fadeCurve(i, sampleCount);
            cols[colIdx++] = alpha;      // R
            cols[colIdx++] = alpha;      // G
            cols[colIdx++] = alpha;      // B
            cols[colIdx++] = ALPHA; // A
        }
        
        // Initialize scale values with pulse curve
        for (int i = 0; i < sampleCount; i++) {
            // With radius 8, index 0 gets 8 and the flat middle indices get 2.
            scales[i] = pulseCurve(i, sampleCount) * radius;
        }

        int[] ids = new int[1];
        GLES20.glGenBuffers(1, ids, 0);
        instanceBuffer = ids[0];

        instancePosOffset = 0;
        // With 48 samples the blocks are 576 bytes of positions, 768 of colors and 192 of scales,
        // so colors start at 576, scales at 1344, and the buffer holds 1536 bytes.
        int posBytes = pos.length * Float.BYTES;
        instanceColorOffset = posBytes;
        int colBytes = cols.length * Float.BYTES;
        instanceScaleOffset = posBytes + colBytes;
        int scaleBytes = scales.length * Float.BYTES;
        int total = posBytes + colBytes + scaleBytes;

        // Binding the vertex array object first makes the attribute pointers below part of it,
        // each pointing into instanceBuffer.
        GLES30.glBindVertexArray(vertexArray);

        // Instance data
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, instanceBuffer);
        // Allocates the whole buffer without data, then fills each block separately;
        // GL_DYNAMIC_DRAW because setScale and setShaded overwrite blocks later.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, total, null, GLES20.GL_DYNAMIC_DRAW);
        // Each block is copied into a direct native-order buffer and rewound to position 0 before
        // upload.
        FloatBuffer buf = ByteBuffer.allocateDirect(posBytes).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) buf.put(pos)).position(0);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, instancePosOffset, posBytes, buf);
        buf = ByteBuffer.allocateDirect(colBytes).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) buf.put(cols)).position(0);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, instanceColorOffset, colBytes, buf);
        buf = ByteBuffer.allocateDirect(scaleBytes).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) buf.put(scales)).position(0);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, instanceScaleOffset, scaleBytes, buf);

        // Position attribute
        GLES20.glVertexAttribPointer(instancePosLocation, 3, GLES20.GL_FLOAT, false, 0, instancePosOffset);
        GLES20.glEnableVertexAttribArray(instancePosLocation);
        // Divisor 1 advances this attribute once per instance instead of once per vertex; color
        // and scale use the same setting.
        GLES30.glVertexAttribDivisor(instancePosLocation, 1);

        // Color attribute
        GLES20.glVertexAttribPointer(instanceColorLocation, 4, GLES20.GL_FLOAT, false, 0, instanceColorOffset);
        GLES20.glEnableVertexAttribArray(instanceColorLocation);
        GLES30.glVertexAttribDivisor(instanceColorLocation, 1);

        // Scale attribute
        GLES20.glVertexAttribPointer(instanceScaleLocation, 1, GLES20.GL_FLOAT, false, 0, instanceScaleOffset);
        GLES20.glEnableVertexAttribArray(instanceScaleLocation);
        GLES30.glVertexAttribDivisor(instanceScaleLocation, 1);

        // unbind instance buffers
        GLES30.glBindVertexArray(0);
        // GL_ARRAY_BUFFER is not part of vertex array state, so unbinding it leaves the recorded
        // pointers intact.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Builds Rz(-266.405) * Rx(28.936172) * Ry(63) from fixed angles. pos stays identity, so temp
     * is just tilt. Since Matrix.rotateM post-multiplies, vertices get the y rotation first, then
     * x, then z.
     */
    private void initBaseRotation() {
        float[] tilt = new float[16];
        float[] pos = new float[16];
        float[] rot = new float[16];
        float[] temp = new float[16];

        Matrix.setIdentityM(tilt, 0);
        Matrix.setIdentityM(pos, 0);
        Matrix.setIdentityM(rot, 0);
        Matrix.setIdentityM(baseRotation, 0);

        Matrix.rotateM(tilt, 0, 28.936172f, 1f, 0f, 0f);
        Matrix.rotateM(rot, 0, -266.405f, 0f, 0f, 1f);
        Matrix.multiplyMM(temp, 0, pos, 0, tilt, 0);
        Matrix.multiplyMM(baseRotation, 0, rot, 0, temp, 0);
        Matrix.rotateM(baseRotation, 0, 63f, 0f, 1f, 0f);
    }

    @Override
    public void updateModelMatrix() {
        // The getModelMatrix() array is rebuilt from identity on each call and ends as T * Rx * Ry
        // * Rz * baseRotation * S. getRotation() supplies three angles in degrees, not a matrix; a
        // zero angle is skipped because rotating by it would change nothing.
        float[] translationMatrix = getModelMatrix();
        float[] translation = getTranslation();
        float[] scalingMatrix = getScale();
        float[] rotationMatrix = getRotation();

        Matrix.setIdentityM(translationMatrix, 0);
        Matrix.translateM(translationMatrix, 0, translation[0], translation[1], translation[2]);
        if (rotationMatrix[0] != 0f) Matrix.rotateM(translationMatrix, 0, rotationMatrix[0], 1f, 0f, 0f);
        if (rotationMatrix[1] != 0f) Matrix.rotateM(translationMatrix, 0, rotationMatrix[1], 0f, 1f, 0f);
        if (rotationMatrix[2] != 0f) Matrix.rotateM(translationMatrix, 0, rotationMatrix[2], 0f, 0f, 1f);

        Matrix.multiplyMM(modelMatrix, 0, translationMatrix, 0, baseRotation, 0);
        // scaleM reads the product from the modelMatrix field and writes the scaled result back
        // into the getModelMatrix() array, so that array, not the field, holds the final matrix.
        Matrix.scaleM(translationMatrix, 0, modelMatrix, 0, scalingMatrix[0], scalingMatrix[1], scalingMatrix[2]);
    }

    /**
     * newScale is the absolute size multiplier, replacing RADIUS_RATIO * skyRadius from
     * construction; newScale 5 gives 5 for index 0 and 1.25 for the flat middle indices.
     */
    public void setScale(float newScale) {
        // The comparison runs on the caller's thread, while currentScale changes only inside the
        // queued task, so equal calls made before that task runs may each queue an upload.
        if(newScale == currentScale) return;
        runOnGlThread(() -> {
            currentScale = newScale;
            // Per-instance scale values follow the pulse curve
            FloatBuffer buf = ByteBuffer.allocateDirect(sampleCount * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
            for (int i = 0; i < sampleCount; i++) {
                float pulse = pulseCurve(i, sampleCount) * newScale;
                buf.put(pulse);
            }
            ((Buffer) buf).position(0);
            
            // Only the scale block at instanceScaleOffset is rewritten; a buffer update needs no
            // bound vertex array object, and its pointers keep referring to instanceBuffer.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, instanceBuffer);
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, instanceScaleOffset, sampleCount * Float.BYTES, buf);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        });
    }

    /**
     * Shaded instances get the fadeCurve brightness (1.0 at index 0, down to 0.2 midway), unshaded
     * ones a flat 0.2; alpha stays ALPHA either way.
     */
    public void setShaded(boolean shouldShade) {
        if(shouldShade == shaded && shadingInitialized) return;
        runOnGlThread(() -> {
            shaded = shouldShade;
            shadingInitialized = true;
            FloatBuffer buf = ByteBuffer.allocateDirect(sampleCount * COLOR_COMPONENTS * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
            for (int i = 0; i < sampleCount; i++) {
                float brightness = shouldShade ? fadeCurve(i, sampleCount) : 0.2f;
                buf.put(brightness);  // R
                buf.put(brightness);  // G
                buf.put(brightness);  // B
                buf.put(ALPHA); // A - maintaining the transparency
            }
            ((Buffer) buf).position(0);
            
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, instanceBuffer);
            // Rewrites just the color block at instanceColorOffset, leaving positions and scales
            // untouched.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, instanceColorOffset, sampleCount * COLOR_COMPONENTS * Float.BYTES, buf);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        });
    }

    @Override
    public void onDraw(float[] mvpMatrix) {
        super.onDraw(mvpMatrix);

        // Color uses ordinary source-alpha blending, while destination alpha accumulates as src +
        // dst * (1 - srcA); blending is disabled again after the draw.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        
        GLES20.glUseProgram(program);

        // Combine the incoming matrix with the model matrix
        float[] modelMatrix = getModelMatrix();
        // this.mvpMatrix becomes the incoming matrix times the model matrix; the shader applies it
        // to instance-offset positions, so gl_Position needs no separate model multiply.
        Matrix.multiplyMM(this.mvpMatrix, 0, mvpMatrix, 0, modelMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, this.mvpMatrix, 0);
        // When isLit() is false, uHideBelow is 1 and fragments with negative world z are
        // discarded.
        GLES20.glUniform1i(hideBelowLocation, isLit() ? 0 : 1);
        GLES20.glUniformMatrix4fv(modelMatrixLocation, 1, false, getModelMatrix(), 0);

        // Extract camera position from the view matrix for lighting calculations
        Matrix.invertM(inverseView, 0, getViewMatrix(), 0);
        // The camera's world position is the translation column of the inverse view matrix, stored
        // at elements 12 to 14 in column-major order.
        cameraPosition[0] = inverseView[12]; // Camera world position X
        cameraPosition[1] = inverseView[13]; // Camera world position Y
        cameraPosition[2] = inverseView[14]; // Camera world position Z
        GLES20.glUniform3fv(cameraPositionLocation, 1, cameraPosition, 0);

        GLES30.glBindVertexArray(vertexArray);
        // One call draws indexCount indices for each of sampleCount instances, reading
        // per-instance attributes from instanceBuffer through the bound vertex array object.
        GLES30.glDrawElementsInstanced(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0, sampleCount);
        GLES30.glBindVertexArray(0);

        GLES20.glDisable(GLES20.GL_BLEND);
    }
}

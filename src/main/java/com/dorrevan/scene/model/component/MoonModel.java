/*
 * Draws the moon as a textured, bump-lit unit sphere through an OpenGL ES 3.0 shader pair, with a
 * soft terminator set by the phase. The constructor compiles the program, reads the uniform
 * locations, and uploads the sphere mesh into one vertex array object with three buffers. It also
 * uploads mipmapped color and displacement textures, so it must run on a thread with a current GL
 * ES 3 context. Setters and input callbacks store the phase, limb angle, waxing flag and
 * orientation angles. updateModelMatrix turns the stored translation, rotation and scale into the
 * model matrix, using the orientation mode that update takes from the render config. onDraw then
 * combines that matrix with the caller's matrix, uploads the uniforms, binds the color texture to
 * unit 0 and the displacement map to unit 1, and draws indexed triangles.
 */
package com.dorrevan.scene.model.component;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.util.GlUtils;
import com.dorrevan.scene.util.SphereFactory;
import sky.Drawable2;
import sky.RenderConfig;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * The Moon model in our solar system.
 */
public class MoonModel extends SceneModel implements Drawable2 {
    // Vertex shader with model position output
    private static final String VERTEX_SHADER =
            "#version 300 es\n" +
                    "uniform mat4 uMVPMatrix;\n" +
                    "uniform mat4 uModelMatrix;\n" +
                    "layout(location = 0) in vec3 aPosition;\n" +
                    "layout(location = 1) in vec2 aTexCoord;\n" +
                    "out vec2 vTexCoord;\n" +
                    "out vec3 vModelPosition;\n" +
                    "void main() {\n" +
                    "    gl_Position = uMVPMatrix * vec4(aPosition, 1.0);\n" +
                    "    vTexCoord = aTexCoord;\n" +
                    "    // Transform position by model matrix only\n" +
                    "    vModelPosition = (uModelMatrix * vec4(aPosition, 1.0)).xyz;\n" +
                    "}\n";

    // Fragment shader with phase shading and displacement map bump lighting
    private static final String FRAGMENT_SHADER =
            "#version 300 es\n" +
                    "precision mediump float;\n" +
                    "\n" +
                    "uniform sampler2D uTexture;\n" +
                    "uniform sampler2D uDisplacementMap;\n" +
                    "uniform float uPhase;\n" +
                    "uniform float uLimbAngle;\n" +
                    "uniform bool uIsWaxing;\n" +
                    "uniform bool uHideBelow;\n" +
                    "uniform float uBumpStrength;\n" +
                    "\n" +
                    "in vec2 vTexCoord;\n" +
                    "in vec3 vModelPosition;\n" +
                    "out vec4 fragColor;\n" +
                    "\n" +
                    "// Function to calculate normal from heightmap with multi-scale sampling\n" +
                    "vec3 calculateNormal(vec2 texCoord, float bumpStrength) {\n" +
                    "    // Sample at multiple scales for more detail\n" +
                    "    float step1 = 1.0/1024.0;\n" +
                    "    float step2 = 1.0/512.0;\n" +
                    "    \n" +
                    "    // Fine detail normals\n" +
                    "    float h = texture(uDisplacementMap, texCoord).r;\n" +
                    "    float hLeft1 = texture(uDisplacementMap, texCoord + vec2(-step1, 0.0)).r;\n" +
                    "    float hRight1 = texture(uDisplacementMap, texCoord + vec2(step1, 0.0)).r;\n" +
                    "    float hUp1 = texture(uDisplacementMap, texCoord + vec2(0.0, -step1)).r;\n" +
                    "    float hDown1 = texture(uDisplacementMap, texCoord + vec2(0.0, step1)).r;\n" +
                    "    \n" +
                    "    // Broader detail normals\n" +
                    "    float hLeft2 = texture(uDisplacementMap, texCoord + vec2(-step2, 0.0)).r;\n" +
                    "    float hRight2 = texture(uDisplacementMap, texCoord + vec2(step2, 0.0)).r;\n" +
                    "    float hUp2 = texture(uDisplacementMap, texCoord + vec2(0.0, -step2)).r;\n" +
                    "    float hDown2 = texture(uDisplacementMap, texCoord + vec2(0.0, step2)).r;\n" +
                    "    \n" +
                    "    // Combine both scales\n" +
                    "    vec3 normal = normalize(vec3(\n" +
                    "        ((hLeft1 - hRight1) + (hLeft2 - hRight2) * 0.5) * bumpStrength * 10.0,\n" +
                    "        ((hDown1 - hUp1) + (hDown2 - hUp2) * 0.5) * bumpStrength * 10.0,\n" +
                    "        0.7\n" +
                    "    ));\n" +
                    "    \n" +
                    "    return normal;\n" +
                    "}\n" +
                    "\n" +
                    "// Function to add simulated ambient occlusion for darker craters\n" +
                    "float calculateAO(vec2 texCoord) {\n" +
                    "    float step = 1.0/512.0;\n" +
                    "    float center = texture(uDisplacementMap, texCoord).r;\n" +
                    "    \n" +
                    "    // Sample in a cross pattern\n" +
                    "    float s1 = texture(uDisplacementMap, texCoord + vec2(-step, 0.0)).r;\n" +
                    "    float s2 = texture(uDisplacementMap, texCoord + vec2(step, 0.0)).r;\n" +
                    "    float s3 = texture(uDisplacementMap, texCoord + vec2(0.0, -step)).r;\n" +
                    "    float s4 = texture(uDisplacementMap, texCoord + vec2(0.0, step)).r;\n" +
                    "    \n" +
                    "    // Calculate local curvature - lower areas (craters) will have higher values\n" +
                    "    float curvature = 4.0 * center - (s1 + s2 + s3 + s4);\n" +
                    "    \n" +
                    "    // Map curvature to AO factor\n" +
                    "    return 1.0 - clamp(curvature * 8.0, 0.0, 0.6);\n" +
                    "}\n" +
                    "\n" +
                    "// Calculate illumination from the edge-darkening effect\n" +
                    "float calculateEdgeDarkening(vec3 modelPos) {\n" +
                    "    vec3 viewDir = normalize(vec3(0.0, 0.0, -1.0));\n" +
                    "    float cosAngle = abs(dot(normalize(modelPos), viewDir));\n" +
                    "    float sphereEdgeFactor = smoothstep(0.1, 0.8, cosAngle);\n" +
                    "    return pow(sphereEdgeFactor, 0.2); // Adjust curve of the falloff\n" +
                    "}\n" +
                    "float calculateEdgeDarkeningTex(vec2 texCoord) {\n" +
                    "    // For a moon texture, the center of the visible face is usually at:\n" +
                    "    // x = 0.5 (center of texture width)\n" +
                    "    // y = 0.5 (center of texture height)\n" +
                    "    \n" +
                    "    // Calculate angular distance from center\n" +
                    "    // Convert to angles first - subtract 0.5 to center\n" +
                    "    float x = (texCoord.x - 0.5) * 2.0 * 3.14159; // Range from -π to π\n" +
                    "    float y = (texCoord.y - 0.5) * 3.14159;       // Range from -π/2 to π/2\n" +
                    "    \n" +
                    "    // Calculate a simple radial distance from center (0,0)\n" +
                    "    // This approach is more intuitive for a texture mapped to a sphere\n" +
                    "    float distance = sqrt(x*x + y*y) / 3.14159; // Normalize to [0,1] range\n" +
                    "    \n" +
                    "    float edgeFactor = smoothstep(0.75, 0.2, distance);\n" +
                    "    \n" +
                    "    return pow(edgeFactor, 2.2);\n" +
                    "}\n" +
                    "\n" +
                    "mat4 rotateX(float angle) {\n" +
                    "    float c = cos(angle);\n" +
                    "    float s = sin(angle);\n" +
                    "    return mat4(\n" +
                    "        1.0, 0.0, 0.0, 0.0,\n" +
                    "        0.0,  c,  -s, 0.0,\n" +
                    "        0.0,  s,   c, 0.0,\n" +
                    "        0.0, 0.0, 0.0, 1.0\n" +
                    "    );\n" +
                    "}\n" +
                    "\n" +
                    "void main() {\n" +
                    "    // Maintain original hideBelow behavior - key difference from MoonStationary\n" +
                    "    if (uHideBelow && vModelPosition.z < 0.0) {\n" +
                    "        discard;\n" +
                    "    }\n" +
                    "    \n" +
                    "    // Get base moon color\n" +
                    "    vec4 moonColor = texture(uTexture, vTexCoord);\n" +
                    "    \n" +
                    "    // Calculate normal and ambient occlusion\n" +
                    "    vec3 normal = calculateNormal(vTexCoord, uBumpStrength);\n" +
                    "    float ao = calculateAO(vTexCoord);\n" +
                    "    \n" +
                    "    // Lighting calculation\n" +
                    "    vec3 lightDir = normalize(vec3(0.4, 0.2, 0.9));\n" +
                    "    float diffuse = pow(max(dot(normal, lightDir), 0.0), 1.3);\n" +
                    "    \n" +
                    "    // Specular calculation\n" +
                    "    vec3 viewDir = normalize(vec3(0.0, 0.0, 1.0));\n" +
                    "    vec3 reflectDir = reflect(-lightDir, normal);\n" +
                    "    float spec = pow(max(dot(viewDir, reflectDir), 0.0), 24.0);\n" +
                    "    vec3 specular = vec3(0.25, 0.25, 0.3) * spec;\n" +
                    "    \n" +
                    "    // Rim lighting\n" +
                    "    float rim = smoothstep(0.6, 1.0, 1.0 - max(dot(normal, viewDir), 0.0));\n" +
                    "    vec3 rimLight = rim * vec3(0.15, 0.15, 0.2);\n" +
                    "    \n" +
                    "    // Combine base lighting\n" +
                    "    vec4 litColor = moonColor * (0.65 + 0.35 * diffuse * ao) + vec4(specular + rimLight, 0.0);\n" +
                    "    \n" +
                    "    // For full moon, use the enhanced lit color\n" +
                    "    if (uPhase >= 0.995) {\n" +
                    "       fragColor = litColor * 1.6;\n" + // Brightness boost
                    "       // Apply edge darkening\n" +
                    "       fragColor.rgb *= calculateEdgeDarkeningTex(vTexCoord);\n" +
                    "       \n" +
                    "       // Final contrast adjustment\n" +
                    "       fragColor.rgb = pow(fragColor.rgb, vec3(1.1));\n" +
                    "       \n" +
                    "       // Ensure alpha is 1.0\n" +
                    "       fragColor.a = 1.0;" +
                    "       return;" +
                    "    }\n" +
                    "    \n" +
                    "    // Phase calculation\n" +
                    "    float baseWidth = 0.1; // Base fuzziness\n" +
                    "    float phaseComponent = 0.05 * (1.0 - abs(2.0 * uPhase - 1.0)); // Small phase-dependent component\n" +
                    "    float smoothWidth = baseWidth + phaseComponent; // Combined fuzziness\n" +
                    "    float phi = vTexCoord.y * 3.14159;\n" +
                    "    float theta = vTexCoord.x * 2.0 * 3.14159;\n" +
                    "    \n" +
                    "    vec3 spherePos = vec3(\n" +
                    "        sin(phi) * cos(theta),\n" +
                    "        cos(phi),\n" +
                    "        sin(phi) * sin(theta)\n" +
                    "    );\n" +
                    "    \n" +
                    "    vec4 rotatedPos = rotateX(-uLimbAngle) * vec4(spherePos, 1.0);\n" +
                    "    float angle = atan(rotatedPos.x, rotatedPos.z);\n" +
                    "    float threshold = -1.0 + 2.0 * (uIsWaxing ? (1.0 - uPhase) : uPhase);\n" +
                    "    float dist = uIsWaxing ? -cos(angle) - threshold : threshold + cos(angle);\n" +
                    "    float illumination = smoothstep(-smoothWidth, smoothWidth, dist);\n" +
                    "    \n" +
                    "    // Mix the enhanced lit color with a darker version\n" +
                    "    vec4 darkSide = litColor * vec4(0.07, 0.07, 0.09, 1.0);\n" +
                    "    litColor = mix(darkSide, litColor, illumination);\n" +
                    "    \n" +
                    "    // Apply brightness boost and edge darkening\n" +
                    "    fragColor = litColor * 1.7;\n" + // Brightness boost factor
                    "    fragColor.rgb = min(fragColor.rgb, vec3(0.95));\n" + // Clamp to slightly below max brightness
                    "    \n" +
                    "    // Apply edge darkening\n" +
                    "    fragColor.rgb *= calculateEdgeDarkeningTex(vTexCoord);\n" +
                    "    \n" +
                    "    // Final contrast adjustment\n" +
                    "    fragColor.rgb = pow(fragColor.rgb, vec3(0.9));\n" +
                    "    fragColor.a = 1.0;\n" +
                    "}";

    // Vertex attribute locations
    private static final int POSITION_ATTRIB = 0;
    /**
     * Must match the layout locations declared in VERTEX_SHADER: position at 0, texture coordinate
     * at 1.
     */
    private static final int TEX_COORD_ATTRIB = 1;
    private static final int NORMAL_ATTRIB = 3;
    private static final int INDEX_BUFFER_SLOT = 2;

    // OpenGL handles
    private final int[] bufferIds = new int[3];
    /**
     * Single-element arrays because the glGen* calls write the generated names into an array at an
     * offset; bufferIds holds positions at 0, texture coordinates at 1 and indices at 2.
     */
    private final int[] vertexArrayId = new int[1];
    private final int[] colorTextureId = new int[1];
    /**
     * Scratch matrix that each onDraw overwrites, so no array is allocated per frame.
     */
    private final float[] mvpMatrix = new float[16];

    // Shader program
    private final int shaderProgram;

    // Uniform locations
    private final int mvpLocation;
    /**
     * glGetUniformLocation returns -1 for a name the compiler did not keep active, and GL ignores
     * uniform calls at -1; only the bump and displacement locations are checked before use.
     */
    private final int phaseLocation;
    private final int limbAngleLocation;
    private final int waxingLocation;
    private final int textureLocation;
    private final int hideBelowLocation;
    private final int modelMatrixLocation;

    // Moon-specific properties
    private float phase = 0.5f;  // Range: 0.0 to 1.0
    /**
     * Sent as uLimbAngle, where the shader passes it to cos and sin, so it is in radians.
     */
    private float limbAngle = 0.0f;
    private boolean waxing = true;
    /**
     * Degrees, because updateModelMatrix feeds these values to Matrix.rotateM; index 0 is used
     * only in direct mode, index 1 in both modes.
     */
    private float[] orientation = {0f, 0f}; // Pitch, yaw

    /**
     * Only pitch and yaw are kept here for offset mode; roll is only passed on to the base class.
     */
    private float[] rotationOffset = {0f, 0f};
    private boolean useDirectOrientation = true;
    private final int[] displacementTextureId = new int[1];
    private int displacementLocation;
    /**
     * The shader scales neighbouring height differences by bumpStrength times 10, so 0.5
     * multiplies the normal's x and y slope by 5 against a fixed z of 0.7.
     */
    private float bumpStrength = 0.5f; // Adjust this value to control bump intensity
    private int bumpStrengthLocation;

    /**
     * Number of shorts in the element buffer, passed as the count to glDrawElements.
     */
    private int indexCount;

    /**
     * The vertex array is bound before any buffer or attribute setup so that it records the
     * attribute pointers and the element buffer binding; onDraw relies on binding only the vertex
     * array.
     */
    public MoonModel(String name,
                     int renderOrder,
                     Bitmap colorBitmap,
                     Bitmap displacementBitmap) {
        super(name, renderOrder);

        // Create shaders
        shaderProgram = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);

        // Get uniform locations
        mvpLocation = GLES20.glGetUniformLocation(shaderProgram, "uMVPMatrix");
        phaseLocation = GLES20.glGetUniformLocation(shaderProgram, "uPhase");
        limbAngleLocation = GLES20.glGetUniformLocation(shaderProgram, "uLimbAngle");
        waxingLocation = GLES20.glGetUniformLocation(shaderProgram, "uIsWaxing");
        textureLocation = GLES20.glGetUniformLocation(shaderProgram, "uTexture");
        hideBelowLocation = GLES20.glGetUniformLocation(shaderProgram, "uHideBelow");
        modelMatrixLocation = GLES20.glGetUniformLocation(shaderProgram, "uModelMatrix");
        displacementLocation = GLES20.glGetUniformLocation(shaderProgram, "uDisplacementMap");
        bumpStrengthLocation = GLES20.glGetUniformLocation(shaderProgram, "uBumpStrength");

        // Create sphere geometry
        SphereFactory.MeshData meshData = SphereFactory.createSphereSwappedUv(1f, 30, 30);

        // Generate OpenGL buffers
        GLES30.glGenVertexArrays(1, vertexArrayId, 0);
        // Three buffer names, one each for positions, texture coordinates and indices.
        GLES20.glGenBuffers(3, bufferIds, 0);

        // Bind VAO
        GLES30.glBindVertexArray(vertexArrayId[0]);

        // Vertex buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[0]);
        // GL reads this memory directly, so it must be a direct buffer in native byte order; 4
        // bytes per float.
        FloatBuffer vertexBufferData = ByteBuffer
                .allocateDirect(meshData.vertices.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) vertexBufferData.put(meshData.vertices)).position(0);
        // The size is given in bytes: the float count times 4.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBufferData.capacity()
                * 4, vertexBufferData, GLES20.GL_STATIC_DRAW);
        // Stride 0 means tightly packed xyz triples, and offset 0 is into the buffer bound to
        // GL_ARRAY_BUFFER just above.
        GLES20.glVertexAttribPointer(POSITION_ATTRIB, 3,
                GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(POSITION_ATTRIB);

        // Texture coordinate buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[1]);
        FloatBuffer texCoordBufferData = ByteBuffer
                .allocateDirect(meshData.texCoords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) texCoordBufferData.put(meshData.texCoords)).position(0);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, texCoordBufferData.capacity()
                * 4, texCoordBufferData, GLES20.GL_STATIC_DRAW);
        GLES20.glVertexAttribPointer(TEX_COORD_ATTRIB, 2,
                GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(TEX_COORD_ATTRIB);

        // Index buffer
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferIds[2]);
        // The element array binding made while this vertex array is bound is stored in it, which
        // is why onDraw binds no index buffer itself.
        ShortBuffer indexBufferData = ByteBuffer
                .allocateDirect(meshData.indices.length * 2)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        ((Buffer) indexBufferData.put(meshData.indices)).position(0);
        // Two bytes per short; onDraw reads these values as GL_UNSIGNED_SHORT.
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferData.capacity() * 2,
                indexBufferData, GLES20.GL_STATIC_DRAW);

        indexCount = meshData.indices.length;

        // Create texture and displacement map
        createColorTexture(colorBitmap);
        // Texture bindings are not vertex array state, so creating the textures while the vertex
        // array is bound does not change it; the vertex array is unbound afterwards so that later
        // buffer binds cannot alter it.
        createDisplacementTexture(displacementBitmap);

        // Unbind VAO
        GLES30.glBindVertexArray(0);
    }

    /**
     * Leaves the new texture bound on whatever unit is active. No wrap mode is set, so the GL
     * default GL_REPEAT applies to the shader's neighbour samples that step past the texture
     * edges.
     */
    private void createDisplacementTexture(Bitmap bitmap) {
        GLES20.glGenTextures(1, displacementTextureId, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, displacementTextureId[0]);

        // Need higher quality filtering for normal mapping
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);

        // Uploads the bitmap as mip level 0 with border 0, taking the internal format and type
        // from the bitmap.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // Required because the minification filter uses mipmaps; without the extra levels the
        // texture would be incomplete when sampled.
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
    }

    /**
     * Same setup as the displacement map, but for the color texture sampled as uTexture.
     */
    private void createColorTexture(Bitmap bitmap) {
        GLES20.glGenTextures(1, colorTextureId, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, colorTextureId[0]);

        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
    }

    /**
     * Pitch and yaw are used only in offset mode, where pitch sets the Z rotation and yaw is
     * subtracted from the orientation yaw; all three angles also go to the base class rotation.
     */
    public void setRotationOffset(float pitch, float yaw, float roll) {
        rotationOffset[0] = pitch;
        rotationOffset[1] = yaw;
        super.setRotation(pitch, yaw, roll);
    }

    /**
     * Rotations and scale are post-multiplied, so vertices are scaled first, then rotated about Y,
     * then about Z, then translated. Example: in direct mode with orientation (0, 0), the sphere
     * turns 90 degrees about Y and then 90 degrees about Z. Any rotation stored in the base class
     * is not applied here.
     */
    @Override
    public void updateModelMatrix() {
        // Get model parameters
        float[] localPosition = this.getTranslation();
        float[] localScale = this.getScale();

        // Reset model matrix
        Matrix.setIdentityM(getModelMatrix(), 0);

        // Translate to the model's position
        Matrix.translateM(getModelMatrix(), 0,
                localPosition[0],
                localPosition[1],
                localPosition[2]);

        // The flag is refreshed from the config on every update call, so a value set through
        // setOrientationMode lasts only until the next update.
        if (useDirectOrientation) {
            // Direct orientation mode
            // Rotate around Z first
            Matrix.rotateM(getModelMatrix(), 0, 90 - orientation[0], 0f, 0f, 1f);

            // Then apply yaw (around Y)
            Matrix.rotateM(getModelMatrix(), 0, 90 + orientation[1], 0f, 1f, 0f);
        } else {
            // Rotation offset mode
            // Rotate around Z first
            Matrix.rotateM(getModelMatrix(), 0, 90 - rotationOffset[0], 0f, 0f, 1f);

            // Then apply yaw (around Y)
            Matrix.rotateM(getModelMatrix(), 0, -rotationOffset[1] + orientation[1], 0f, 1f, 0f);
        }

        // Scale after rotation
        Matrix.scaleM(getModelMatrix(), 0,
                localScale[0] * getUniformScale(),
                localScale[1] * getUniformScale(),
                localScale[2] * getUniformScale());
    }

    /**
     * Sizes the unit sphere to the body's angular size seen from the scene distance, times a
     * magnification: diameter 3474.8 km at 384400 km, 1000 units away and 4 times gives 18 units.
     */
    public void setMoonGeometry(float diameterMeters, float distanceMeters, float sceneDistance, float magnification) {
        // The mesh has radius 1, so half the diameter is used and the scale equals the apparent
        // radius in scene units; a zero distanceMeters makes the scale infinite.
        setScale(sceneDistance * (diameterMeters / 2f) / distanceMeters * magnification);
    }

    /**
     * Only stored; the value goes to the shader on each onDraw, so no matrix rebuild is needed.
     */
    public void setLimbAngle(float angle) {
        this.limbAngle = angle;
    }

    /**
     * True selects the orientation angles for both rotations; false selects the rotation offset
     * for Z and the difference of yaws for Y.
     */
    public void setOrientationMode(boolean useDirectOrientation) {
        this.useDirectOrientation = useDirectOrientation;
    }

    /**
     * Clamped to [0, 1]; an input of 1.2 becomes 1, which takes the shader's full-moon branch for
     * any phase of 0.995 or more.
     */
    public void setPhase(float phase) {
        this.phase = Math.max(0, Math.min(1, phase));
    }

    /**
     * Chooses in the shader which side of the terminator is lit and whether the threshold uses
     * phase or 1 minus phase.
     */
    public void setWaxing(boolean waxing) {
        this.waxing = waxing;
    }

    /**
     * Overwrites both angles rather than adding to them; markDirty is called here, but it is not
     * called by setLimbAngle, setPhase or setWaxing, whose values do not enter the model matrix.
     */
    public void setOrientation(float pitch, float yaw) {
        orientation[0] = pitch;
        orientation[1] = yaw;
        markDirty();
    }

    /**
     * Runs the base update first, then copies the config's compass mode into the orientation mode.
     */
    @Override
    public void update(RenderConfig config) {
        super.update(config);
        this.setOrientationMode(config.isCompassMode());
    }

    @Override
    public void onDraw(float[] viewMatrix) {
        // The base class runs first; the model matrix read below is whatever it holds at that
        // point.
        super.onDraw(viewMatrix);

        // Activate shader and set uniforms
        GLES20.glUseProgram(shaderProgram);

        // Enable transparent blending:
        GLES20.glEnable(GLES20.GL_BLEND);
        // The fragment shader always writes alpha 1.0 or discards, so this blend writes the shaded
        // color as it is.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Calculate MVP matrix from the given matrix and model matrix
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, getModelMatrix(), 0);


        // The phase drives the terminator. Example: phase 0.5, waxing: threshold = -1 + 2 * (1 -
        // 0.5) = 0, and the blur width = 0.1 + 0.05 * (1 - |2 * 0.5 - 1|) = 0.15. Illumination is
        // then smoothstep(-0.15, 0.15, -cos(angle)), and the unlit side keeps 7 to 9 percent of
        // the lit color.
        GLES20.glUniform1f(phaseLocation, phase);
        // The shader rebuilds a sphere point from the texture coordinates, rotates it about X by
        // minus this angle, and takes atan(x, z) as the angle the terminator test uses.
        GLES20.glUniform1f(limbAngleLocation, limbAngle);
        GLES20.glUniform1i(waxingLocation, waxing ? 1 : 0);
        // When the model is not lit, the shader discards fragments whose model-matrix position,
        // translation included, has z below 0.
        GLES20.glUniform1i(hideBelowLocation, isLit() ? 0 : 1);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(modelMatrixLocation, 1, false, getModelMatrix(), 0);

        // Bump texture & parameters. Note: Our color and bump textures are in separate
        //  texture units so we can configure them separately.
        if (bumpStrengthLocation != -1) {
            GLES20.glUniform1f(bumpStrengthLocation, bumpStrength);
        }

        // Bind texture.
        //  We create a texture and we will associate that texture with a texture unit,
        //  so we can use it in the shader.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, colorTextureId[0]);
        GLES20.glUniform1i(textureLocation, 0);

        // Bind the displacement map to texture unit 1
        if (displacementTextureId[0] != 0 && displacementLocation != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, displacementTextureId[0]);
            GLES20.glUniform1i(displacementLocation, 1);
        }

        // Draw the moon's sphere
        GLES30.glBindVertexArray(vertexArrayId[0]);
        // Uses the element buffer recorded in the vertex array, starting at byte offset 0.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);

        // Unbind VAO
        GLES30.glBindVertexArray(0);

        // Clean up texture resources
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Unit 0 is made active again last so that later code starts from the default unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        if (displacementTextureId[0] != 0 && displacementLocation != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

        // Blending is disabled on the way out, so later draws do not inherit it from this model.
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Each call's deltas replace the stored orientation through setOrientation, so the angles hold
     * the latest change and not a running total.
     */
    @Override
    public void onAnglesChanged(float deltaPitch, float deltaYaw) {
        super.onAnglesChanged(deltaPitch, deltaYaw);
        setOrientation(deltaPitch, deltaYaw);
    }
}

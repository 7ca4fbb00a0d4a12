/*
 * Draws the Moon as an indexed unit sphere whose fragments are lit to show the current phase, with
 * bump detail from a displacement map and a libration shift of the texture coordinates. The
 * constructor needs a current GLES 3.0 context. It compiles the program, looks up each uniform,
 * records the sphere's position, texcoord and index buffers in one vertex array, and uploads two
 * mipmapped textures. The setters only store values on the CPU side. onDraw pushes all of them as
 * uniforms every frame, binds both textures and issues a single draw call, so setter changes show
 * up on the next frame.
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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Renders the Moon at a given phase on a textured sphere. The fragment shader
 *  computes the phase lighting, the vertex shader applies the libration offset
 *  to the texture coordinates.
 */
public class MoonPhaseRenderer extends SceneModel implements Drawable2
{
    private static final int INDEX_ZERO = 0;
    private static final int INDEX_ONE = 1;
    private static final int INDEX_TWO = 2;
    private static final int INDEX_THREE = 3;

    /**
     * GL buffer names for positions, texture coordinates and indices, in that order; the first two
     * feed attribute locations 0 and 1 of the vertex shader.
     */
    private final int vertexBuffers[] = new int[3];
    /**
     * Vertex array that records both attribute pointers and the element buffer binding, so onDraw
     * only has to bind it before drawing.
     */
    private final int vertexArray[] = new int[1];

    private final int surfaceTexture[] = new int[1];  // GL_TEXTURE_2D  (uTexture)
    /**
     * Scratch matrix reused every frame to hold view-projection times model, so onDraw allocates
     * nothing.
     */
    private final float[] mvpMatrix = new float[16];

    // Moon phase parameters
    private float phase = 0.5f;       // 0.0 (new) to 1.0 (full)
    /**
     * Passed unchanged to uLimbAngle; the shader turns it into a rotation of pi minus the angle
     * when waxing, and the negated angle when waning.
     */
    private float limbAngle = 0.0f;   // Bright limb angle in radians
    private boolean waxing = true;    // Whether moon is waxing or waning
    private boolean belowHorizon = false;  // Whether moon is below horizon

    /**
     * Both libration values are in degrees, written by updateLibration; the vertex shader negates
     * them and converts them to radians before shifting the texture lookup.
     */
    private float librationLongitude = 0.0f;
    private float librationLatitude = 0.0f;

    // Surface displacement map   GL_TEXTURE_2D   (uDisplacementMap)
    private final int[] displacementTexture = new int[1];
    /**
     * In calculateNormal, height differences are multiplied by this times 10, and the resulting
     * normal is added to the sphere normal at only 0.05 weight, so bump detail stays a small tilt.
     */
    private float bumpStrength = 2.5f;

    // Vertex shader with libration support
    private final static String VERTEX_SHADER_SOURCE =
            "#version 300 es\n" +
            "uniform mat4 uMVPMatrix;\n" +

            "uniform mat4 uModelMatrix;\n" +  // Add model matrix for 3D position

            "uniform float uLibrationLatitude;\n" +
            "uniform float uLibrationLongitude;\n" +

            "layout(location = 0) in vec3 aPosition;\n" +
            "layout(location = 1) in vec2 aTexCoord;\n" +
            "out vec2 vTexCoord;\n" +
            "out vec3 vModelPosition;\n" +  // Pass model position for fragment shader
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * vec4(aPosition, 1.0);\n" +
            "    \n" +
            "    // Apply libration rotation to texture coordinates\n" +
            "    // Convert libration angles from degrees to radians\n" +
            "    float latRad = radians(-uLibrationLatitude);\n" +
            "    float lonRad = radians(-uLibrationLongitude);\n" +
            "    \n" +
            "    // Convert texture coordinates to spherical coordinates\n" +
            "    float theta = (aTexCoord.x - 0.5) * 2.0 * 3.14159; // longitude: -π to π\n" +
            "    float phi = (aTexCoord.y - 0.5) * 3.14159;         // latitude: -π/2 to π/2\n" +
            "    \n" +
            "    // Apply libration rotations\n" +
            "    phi += latRad;    // Latitude libration (north-south wobble)\n" +
            "    theta += lonRad;  // Longitude libration (east-west wobble)\n" +
            "    \n" +
            "    // Convert back to texture coordinates\n" +
            "    vTexCoord.x = (theta / (2.0 * 3.14159)) + 0.5;\n" +
            "    vTexCoord.y = (phi / 3.14159) + 0.5;\n" +
            "    \n" +
            "    // Wrap texture coordinates to handle boundary conditions\n" +
            "    vTexCoord.x = fract(vTexCoord.x);\n" +
            "    vTexCoord.y = clamp(vTexCoord.y, 0.0, 1.0);\n" +
            "    \n" +
            "    // Transform position by model matrix only (no libration here)\n" +
            "    vModelPosition = (uModelMatrix * vec4(aPosition, 1.0)).xyz;\n" +
            "}\n";

    /**
     * Light direction comes from phaseAngle = acos(2*phase - 1): phase 0 gives pi, 0.5 gives pi/2,
     * 1 gives 0. Example: phase 0.5 gives phaseBasedAngle 0 and a sun vector (1, 0, 0) before the
     * limb rotation. Lighting is mu/(mu+1)*2.4, so NdotL 0.5 gives 0.8 and NdotL 1 gives 1.2.
     * Weights above 1 push mix past the lit colour, and the 0.7 cap then limits the result. Alpha
     * stays the texture's alpha, because both mix inputs keep it.
     */
    private final static String FRAGMENT_SHADER_SOURCE =
            "#version 300 es\n" +
            "precision mediump float;\n" +
            "\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform sampler2D uDisplacementMap;\n" +
            "uniform float uPhase;\n" +
            "uniform float uLimbAngle;\n" +
            "uniform bool uIsWaxing;\n" +
            "uniform bool uIsBelow;\n" +
            "uniform float uBumpStrength;\n" +
            "\n" +
            "in vec2 vTexCoord;\n" +
            "in vec3 vModelPosition;\n" +
            "out vec4 fragColor;\n" +
            "\n" +
            "// Simplified normal calculation with single-scale sampling\n" +
            "vec3 calculateNormal(vec2 texCoord, float bumpStrength) {\n" +
            "    float step = 1.0/512.0;\n" +
            "    \n" +
            "    float hLeft = texture(uDisplacementMap, texCoord + vec2(-step, 0.0)).r;\n" +
            "    float hRight = texture(uDisplacementMap, texCoord + vec2(step, 0.0)).r;\n" +
            "    float hUp = texture(uDisplacementMap, texCoord + vec2(0.0, -step)).r;\n" +
            "    float hDown = texture(uDisplacementMap, texCoord + vec2(0.0, step)).r;\n" +
            "    \n" +
            "    vec3 normal = normalize(vec3(\n" +
            "        (hLeft - hRight) * bumpStrength * 10.0,\n" +
            "        (hDown - hUp) * bumpStrength * 10.0,\n" +
            "        0.7\n" +
            "    ));\n" +
            "    \n" +
            "    return normal;\n" +
            "}\n" +
            "\n" +
            "void main() {\n" +
            "    // Get base moon color\n" +
            "    vec4 moonColor = texture(uTexture, vTexCoord);\n" +
            "    \n" +
            "    // Start with base moon color\n" +
            "    vec4 litColor = moonColor;\n" +
            "    \n" +
            "    // Apply lunar phase lighting using light direction approach\n" +
            "        // Calculate light direction based on phase and bright limb rotation\n" +
            "        // Android coordinate system: +Y=forward, +X=right, +Z=up, camera at (0,0,2) looking down\n" +
            "        float phaseAngle = acos(clamp(2.0 * uPhase - 1.0, -1.0, 1.0));\n" +
            "        float phaseBasedAngle = 1.5708 - phaseAngle; // pi/2 - phaseAngle\n" +
            "        \n" +
            "        // Sun position in X-Z plane (phase varies along Z-axis depth)\n" +
            "        // Camera at (0,0,2) looking down, so phase angle varies Z position\n" +
            "        float sunX = cos(phaseBasedAngle);\n" +
            "        float sunZ = sin(phaseBasedAngle);\n" +
            "        \n" +
            "        // Apply bright limb rotation around Z-axis (rotates in X-Y plane)\n" +
            "        // iOS formula adapted for Android: subtract π for correct orientation\n" +
            "        float brightLimbRadians = uIsWaxing ? (3.14159 - uLimbAngle) : (-uLimbAngle);\n" +
            "        float cosRot = cos(brightLimbRadians);\n" +
            "        float sinRot = sin(brightLimbRadians);\n" +
            "        float rotatedSunX = sunX * cosRot;\n" +
            "        float rotatedSunY = sunX * sinRot; // Creates Y component from X rotation\n" +
            "        float rotatedSunZ = sunZ; // Z position unchanged by bright limb rotation\n" +
            "        \n" +
            "        // Light direction = normalized vector from light to moon\n" +
            "        vec3 lightDirection = normalize(vec3(-rotatedSunX, -rotatedSunY, -rotatedSunZ));\n" +
            "        \n" +
            "        // Use world-space sphere normal from model position (vModelPosition is already in world space)\n" +
            "        // Since the moon is a unit sphere at origin, the model position IS the surface normal\n" +
            "        vec3 sphereNormal = normalize(vModelPosition);\n" +
            "        \n" +
            "        // Apply subtle bump mapping as small perturbation\n" +
            "        vec3 bumpPerturbation = calculateNormal(vTexCoord, uBumpStrength);\n" +
            "        // Apply bump in tangent space scaled down significantly\n" +
            "        vec3 finalNormal = normalize(sphereNormal + bumpPerturbation * 0.05);\n" +
            "        \n" +
            "        // Calculate lighting using dot product\n" +
            "        float NdotL = dot(finalNormal, lightDirection);\n" +
            "        \n" +
            "        // Apply Lommel-Seeliger law for realistic lunar surface\n" +
            "        float lighting = 0.0;\n" +
            "        float brightnessFactor = 2.4;\n" +
            "        \n" +
            "        if (NdotL > 0.0) {\n" +
            "            // Lommel-Seeliger law for more realistic lunar surface\n" +
            "            float mu = NdotL;  // cosine of incident angle\n" +
            "            float mu0 = 1.0;   // cosine of emission angle (viewing straight on)\n" +
            "            lighting = (mu / (mu + mu0)) * brightnessFactor;// * ao;\n" +
            "            \n" +
            "            // This naturally creates a gentler falloff than Lambert\n" +
            "            // and is more accurate for the powdery lunar regolith\n" +
            "        }\n" +
            "        \n" +
            "        // Create dark side with subtle illumination\n" +
            "        vec4 darkSide = litColor * vec4(0.05, 0.05, 0.07, 1.0);\n" +
            "        \n" +
            "        // Brighten lit areas - lifts shadows more than highlights (70% effect)\n" +
            "        litColor.rgb = mix(litColor.rgb, sqrt(litColor.rgb), 0.3);\n" +
            "        \n" +
            "        // Mix based on lighting\n" +
            "        litColor = mix(darkSide, litColor, lighting);\n" +
            "        litColor.rgb = min(litColor.rgb, vec3(0.7)); \n" +
            "        \n" +
            "        // Darken lit areas when moon is below horizon\n" +
            "        if (uIsBelow) {\n" +
            "            litColor.rgb *= 0.5;\n" +
            "        }\n" +
            "    \n" +
            "    // Apply edge darkening and final output\n" +
            "    fragColor = litColor;// * calculateEdgeDarkening(vModelPosition);\n" +
            "    \n" +
            "    // Final contrast adjustment\n" +
            "    fragColor.rgb = pow(fragColor.rgb, vec3(0.95));\n" +
            "}";

    private final int program;
    private final int mvpLocation;
    private final int phaseLocation;
    private final int limbAngleLocation;
    private final int waxingLocation;
    private final int textureLocation;
    private final int belowLocation;
    private final int modelMatrixLocation;
    /**
     * Not final, but written only here in the constructor; a location of -1 makes the later
     * glUniform calls for it no-ops under the GL rules.
     */
    private int displacementLocation ;
    private int bumpStrengthLocation ;
    private final int librationLatitudeLocation;
    private final int librationLongitudeLocation;

    /**
     * Number of 16-bit indices uploaded, used as the element count in glDrawElements.
     */
    private int indexCount;

    // Phase rendering and surface texture
    public MoonPhaseRenderer(String name, int renderOrder, Bitmap mapTexture, Bitmap displacementTexture)
    {
        // Every GL call below runs during construction, so the object must be built on the thread
        // that owns the GL context.
        super(name, renderOrder);

        // Create program
        program = GlUtils.createProgram(VERTEX_SHADER_SOURCE, FRAGMENT_SHADER_SOURCE);


        // Get uniform locations
        mvpLocation = GLES30.glGetUniformLocation(program, "uMVPMatrix");
        // Each location is looked up once and reused every frame; a name the linker dropped would
        // come back as -1.
        phaseLocation = GLES30.glGetUniformLocation(program, "uPhase");
        limbAngleLocation = GLES30.glGetUniformLocation(program, "uLimbAngle");
        waxingLocation = GLES30.glGetUniformLocation(program, "uIsWaxing");
        textureLocation = GLES30.glGetUniformLocation(program, "uTexture");
        belowLocation = GLES30.glGetUniformLocation(program, "uIsBelow");

        modelMatrixLocation = GLES30.glGetUniformLocation(program, "uModelMatrix");
        displacementLocation = GLES30.glGetUniformLocation(program, "uDisplacementMap");
        bumpStrengthLocation = GLES30.glGetUniformLocation(program, "uBumpStrength");

        librationLatitudeLocation = GLES30.glGetUniformLocation(program, "uLibrationLatitude");
        librationLongitudeLocation = GLES30.glGetUniformLocation(program, "uLibrationLongitude");

        // Create sphere mesh
        SphereFactory.MeshData meshData = SphereFactory.createSphereOffsetUv(1.0f, 32, 32);

        // Create and bind VAO
        GLES30.glGenVertexArrays(1, vertexArray, 0);
        GLES30.glGenBuffers(3, vertexBuffers, 0);
        // The vertex array is bound before any buffer setup, so the attribute pointers and the
        // element-array binding made below are stored in it.
        GLES30.glBindVertexArray(vertexArray[0]);

        // Position buffer
        ByteBuffer byteBuffer;
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertexBuffers[0]);
        // Four bytes per float in a direct buffer with native byte order, which is the layout
        // glBufferData expects from a Java NIO buffer.
        byteBuffer = ByteBuffer.allocateDirect(meshData.vertices.length * 4).
                order(ByteOrder.nativeOrder());
        FloatBuffer positionBuffer = byteBuffer.asFloatBuffer();
        // Rewinding to 0 after the put is required; otherwise glBufferData would read from the end
        // of the buffer.
        positionBuffer.put(meshData.vertices).position(0);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, positionBuffer.capacity() * 4,
                positionBuffer, GLES30.GL_STATIC_DRAW);
        // Three tightly packed floats per vertex at offset 0 of the buffer currently bound,
        // matching aPosition at location 0.
        GLES30.glVertexAttribPointer(0, 3, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(0);

        // Texture coordinate buffer
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertexBuffers[1]);
        byteBuffer = ByteBuffer.allocateDirect(meshData.texCoords.length * 4).
                order(ByteOrder.nativeOrder());
        FloatBuffer texCoordBuffer = byteBuffer.asFloatBuffer();
        texCoordBuffer.put(meshData.texCoords).position(0);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, texCoordBuffer.capacity() * 4,
                texCoordBuffer, GLES30.GL_STATIC_DRAW);
        // Two floats per vertex for aTexCoord at location 1; this buffer must hold as many entries
        // as the position buffer.
        GLES30.glVertexAttribPointer(1, 2, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(1);

        // Index buffer
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, vertexBuffers[2]);
        // Two bytes per index, because onDraw draws with GL_UNSIGNED_SHORT, so each index is read
        // as an unsigned 16-bit value.
        ByteBuffer indexBufferUpcast = ByteBuffer.allocateDirect(meshData.indices.length * 2).
                order(ByteOrder.nativeOrder());
        ShortBuffer indexBuffer = indexBufferUpcast.asShortBuffer();
        indexBuffer.put(meshData.indices).position(0);
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * 2,
                indexBuffer, GLES30.GL_STATIC_DRAW);
        // Captured before the arrays go out of scope; the draw call uses only this count and the
        // GPU-side copy.
        indexCount = meshData.indices.length;

        // Load the surface texture
        loadSurfaceTexture(mapTexture);

        // Load the displacement map texture
        loadDisplacementTexture(displacementTexture);

        // Unbind VAO
        GLES30.glBindVertexArray(0);
    }

    /**
     * Converts days from a fixed reference date into a sine-wave libration. Days times 360 divided
     * by a period in days gives an angle in degrees, and % 360 keeps it within one turn. Java's %
     * keeps the sign for earlier dates, which sin handles. Example: 13.7772 days gives 4959.8 /
     * 27.554449 = 180 degrees, so longitude is 7.9·sin(180°) = 0. 6.8304 days gives 2458.95 /
     * 27.321661 = 90 degrees, so latitude is 6.7.
     */
    private void updateLibration(double julianDate) {
        double dyear = (julianDate - 2451545.0) * 360.0;

        // Longitude libration (east/west tilt)
        double rotperiod = 27.554449;
        double av = dyear / rotperiod;
        double librationlongitude = 7.9 * Math.sin(av % 360.0 * Math.PI / 180.0);

        // Latitude libration (north/south tilt)
        av = dyear / 27.321661;
        double librationlatitude = 6.7 * Math.sin(av % 360.0 * Math.PI / 180.0);

        this.librationLongitude = (float) librationlongitude;
        this.librationLatitude = (float) librationlatitude;
    }

    /**
     * Maps distance linearly between min and max and clamps it to [0, 1], then removes up to 14%.
     * 363104 km or closer gives 1.0, 384400 km gives 0.93, and 405696 km or farther gives 0.86.
     */
    private static float distanceDimming(float distanceKm) {
        float max = 405696.0f;
        float min = 363104.0f;
        float brightnessDiffPercent = 0.14f;
        float dimming = 1.0f - brightnessDiffPercent * Math.max(0.0f, Math.min(1.0f, (distanceKm - min) / (max - min)));
        return dimming;
    }

    /**
     * Mipmaps are generated right after the upload; with a mipmap minification filter and no
     * mipmaps the texture would be incomplete and sample as black. Wrap mode stays at the GL
     * default, so the ±1/512 offsets in calculateNormal behave by that default at the edges.
     */
    private void loadDisplacementTexture(Bitmap bitmap) {
        GLES30.glGenTextures(1, displacementTexture, 0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, displacementTexture[0]);

        // Same filtering as main texture for consistency
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER,
                GLES30.GL_LINEAR_MIPMAP_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER,
                GLES30.GL_LINEAR);

        // GLUtils picks the internal format and type from the bitmap's own configuration.
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D);
    }

    /**
     * Uses the same steps as loadDisplacementTexture, and leaves the new texture bound on
     * whichever unit is active.
     */
    private void loadSurfaceTexture(Bitmap bitmap) {
        GLES30.glGenTextures(1, surfaceTexture, 0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, surfaceTexture[0]);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER,
                GLES30.GL_LINEAR_MIPMAP_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER,
                GLES30.GL_LINEAR);
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D);
    }

    public void setBelowHorizon(boolean isBelow)
    {
        // Read only in onDraw, where it becomes uIsBelow; the shader then halves the final lit
        // colour.
        this.belowHorizon = isBelow;
    }

    /**
     * Recomputes both libration angles at once; they reach the GPU on the next onDraw.
     */
    public void setJulianDate(double JulianDate) {
        updateLibration(JulianDate);
    }

    public void setLimbAngle(float LimbAngle)
    {
        this.limbAngle = LimbAngle;
    }

    /**
     * The dimming factor, from 1.0 at nearest to 0.86 at farthest, is passed to setUniformScale
     * rather than to any shader uniform.
     */
    public void setDistanceKm(float Distance)
    {
        float dimming = distanceDimming(Distance);
        setUniformScale(dimming);
    }

    /**
     * Clamping here keeps the stored value in range; for example, 1.2 becomes 1.0 and -0.1 becomes
     * 0.
     */
    public void setPhase(float Phase)
    {
        // Clamp phase to [0, 1]
        this.phase = Math.max(0.0f, Math.min(1.0f, Phase));
    }

    public void setWaxing(boolean isWaxing)
    {
        this.waxing = isWaxing;
    }

    @Override
    public void onDraw(float[] vpMatrix)
    {
        super.onDraw(vpMatrix);

        // Blending is switched on for this draw only and switched off at the end, so models drawn
        // later are not affected.
        GLES30.glUseProgram(program);
        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);

        // Calculate MVP matrix
        Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, getModelMatrix(), 0);

        // Set uniforms
        GLES30.glUniform1f(phaseLocation, phase);
        GLES30.glUniform1f(limbAngleLocation, limbAngle);
        // GLES sets bool uniforms through glUniform1i, so 1 means true and 0 means false.
        GLES30.glUniform1i(waxingLocation, waxing ? 1 : 0);
        GLES30.glUniform1i(belowLocation, belowHorizon ? 1 : 0);
        GLES30.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);

        // The model matrix is sent on its own because the fragment shader uses the model-space
        // position as the sphere normal for lighting.
        GLES30.glUniformMatrix4fv(modelMatrixLocation, 1, false, getModelMatrix(), 0);
        GLES30.glUniform1f(bumpStrengthLocation, bumpStrength);
        GLES30.glUniform1f(librationLatitudeLocation, librationLatitude);
        GLES30.glUniform1f(librationLongitudeLocation, librationLongitude);

        // Bind and set surface texture
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, surfaceTexture[0]);
        // Sampler uTexture reads texture unit 0, which must match the glActiveTexture call just
        // above it.
        GLES30.glUniform1i(textureLocation, 0);

        // Bind displacement texture to GL_TEXTURE1 if available
        if (displacementTexture[0] != 0) {
            GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, displacementTexture[0]);
            // uDisplacementMap reads unit 1, so the two textures never share a unit.
            GLES30.glUniform1i(displacementLocation, 1);
        }

        // Draw sphere
        GLES30.glBindVertexArray(vertexArray[0]);
        // One indexed triangle-list draw of the whole sphere, using the vertex array built in the
        // constructor.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, indexCount, GLES30.GL_UNSIGNED_SHORT, 0);
        // Unbinding the vertex array stops later buffer binds elsewhere from changing its recorded
        // state.
        GLES30.glBindVertexArray(0);

        // Clean up
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        // Unit 0 is unbound and left active, so later code starts from texture unit 0.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        if (displacementTexture[0] != 0) {
            GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        }
        // Matches the glEnable at the start of onDraw.
        GLES30.glDisable(GLES30.GL_BLEND);
    }

}

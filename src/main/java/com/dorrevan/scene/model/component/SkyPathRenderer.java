/*
 * Draws a path across the sky as a thin tube plus small instanced spheres, colored by elevation
 * above the XY plane unless fixed colors are given. setPoints doubles the input resolution by
 * inserting a midpoint between each pair of points. It then queues GL work that builds the
 * geometry on the first call and refills it in place on later calls: one small VAO per two tube
 * segments, and one instance buffer holding every fourth raw input point. onDraw draws the tube
 * chunks, hiding or dashing those below the horizon, then the spheres with a rim-darkening shader.
 * nearestSample picks against the merged points, and setRadius refills the tube geometry.
 */
package com.dorrevan.scene.model.component;

import static android.opengl.GLES20.*;

import android.opengl.GLES30;
import android.opengl.Matrix;

import com.dorrevan.scene.data.TimedDirection;
import com.dorrevan.scene.data.Vector3;
import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.util.GlUtils;
import com.dorrevan.scene.util.SphereFactory;
import logging.Logger;
import sky.RenderConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds two GL programs, one for the tube and one for the instanced spheres; the shader constants
 * above are used only when the matching color argument is null.
 */
public class SkyPathRenderer extends SceneModel {

    // Vertex shader for the path tube
    private static final String PATH_VERTEX_SHADER =
        "#version 300 es\n" +
            "uniform mat4 uMVPMatrix;\n" +
            "in vec3 aPosition;\n" +
            "out float vAltitude;\n" +
            // vAltitude is the angle above the XY plane in degrees (atan times 180/PI)
            "out vec3 vPosition;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * vec4(aPosition, 1.0);\n" +
            "    vAltitude = atan(aPosition.z, length(vec2(aPosition.x, aPosition.y))) * 57.295779513;\n" +
            "    vPosition = aPosition;\n" +
            "}\n";

    // Fragment shader colors each segment based on altitude
    private static final String PATH_FRAGMENT_SHADER =
        "#version 300 es\n" +
            "precision mediump float;\n" +
            "uniform bool uHideBelow;\n" +
            "in float vAltitude;\n" +
            "in vec3 vPosition;\n" +
            "out vec4 fragColor;\n" +
            "void main() {\n" +
            "    if (uHideBelow && vPosition.z < 0.0) {\n" +
            "        discard;\n" +
            "    }\n" +
            "    vec4 aboveColor = vec4(253.0 / 255.0, 193.0 / 255.0, 23.0 / 255.0, 1.0);\n" +
            "    vec4 horizonColor = vec4(1.0, 0.0, 0.0, 1.0);\n" +
            "    vec4 belowHorizonColor = vec4(0.9, 0.4, 1.0, 1.0);\n" +
            "    vec4 belowHorizonBlendColor = vec4(0.25, 0.25, 0.8, 1.0);\n" +
            "    vec4 nightColor = vec4(0.0, 0.0, 0.7, 1.0);\n" +
            "    \n" +
            "    if (vAltitude > 12.0) {\n" +
            "        fragColor = aboveColor;\n" +
            "    } else if (vAltitude >= 0.0) {\n" +
            // Transition from red to yellow (0 to 12 degrees)
            "        float t = vAltitude / 12.0;\n" +
            "        fragColor = mix(horizonColor, aboveColor, t);\n" +
            "    } else if (vAltitude >= -20.0) {\n" +
// Transition from purple to blue (0 to -20 degrees)
"float t = abs(vAltitude) / 20.0;\n" +
"fragColor =  mix(belowHorizonColor, belowHorizonBlendColor, t);\n" +
            "    } else {\n" +
            "        fragColor = nightColor;\n" +
            "    }\n" +
            "}\n";

    // Instanced sphere vertex shader using an explicit model matrix
    private static final String SPHERE_VERTEX_SHADER =
        "#version 300 es\n" +
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uModelMatrix;\n" +
            "uniform float uSphereScale;\n" +
            "in vec3 aPosition;\n" +
            "in vec3 aInstancePos;\n" +
            "out float vAltitude;\n" +
            "out vec3 vPosition;\n" +
            "out vec3 vNormal;\n" +
            "out vec3 vWorldPos;\n" +
            "void main() {\n" +
            "    vec3 localPos = aPosition * uSphereScale;\n" +
            "    vec3 worldPos = localPos + aInstancePos;\n" +
            // Calculate world position for lighting
            "    vec4 modelWorldPos = uModelMatrix * vec4(worldPos, 1.0);\n" +
            // Final clip space position for rendering
            "    gl_Position = uMVPMatrix * vec4(worldPos, 1.0);\n" +
            "    vAltitude = atan(worldPos.z, length(vec2(worldPos.x, worldPos.y))) * 57.295779513;\n" +
            "    vPosition = worldPos;\n" +
            "    vNormal = normalize(aPosition);\n" +
            "    vWorldPos = modelWorldPos.xyz;\n" +
            "}\n";

    // Fragment shader with explicit lighting calculations
    private static final String SPHERE_FRAGMENT_SHADER =
        "#version 300 es\n" +
            "precision mediump float;\n" +
            "uniform bool uHideBelow;\n" +
            "uniform vec3 uCameraPosition;\n" +
            "in float vAltitude;\n" +
            "in vec3 vPosition;\n" +
            "in vec3 vNormal;\n" +
            "in vec3 vWorldPos;\n" +
            "out vec4 fragColor;\n" +
            "void main() {\n" +
            "    if (uHideBelow && vPosition.z < 0.0) {\n" +
            "        discard;\n" +
            "    }\n" +
            "    vec4 aboveColor = vec4(253.0 / 255.0, 193.0 / 255.0, 23.0 / 255.0, 1.0);\n" +
            "    vec4 horizonColor = vec4(1.0, 0.0, 0.0, 1.0);\n" +
            "    vec4 belowHorizonColor = vec4(0.9, 0.4, 1.0, 1.0);\n" +
            "    vec4 belowHorizonBlendColor = vec4(0.25, 0.25, 0.8, 1.0);\n" +
            "    vec4 nightColor = vec4(0.0, 0.0, 0.7, 1.0);\n" +
            "    \n" +
            "    vec4 baseColor;\n" +
            "    if (vAltitude > 12.0) {\n" +
            "        baseColor = aboveColor;\n" +
            "    } else if (vAltitude >= 0.0) {\n" +
            "        float t = vAltitude / 12.0;\n" +
            "        baseColor = mix(horizonColor, aboveColor, t);\n" +
            "    } else if (vAltitude >= -20.0) {\n" +
            "        float t = abs(vAltitude) / 20.0;\n" +
            "        baseColor = mix(belowHorizonColor, belowHorizonBlendColor, t);\n" +
            "    } else {\n" +
            "        baseColor = nightColor;\n" +
            "    }\n" +
            "    \n" +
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
            "\n" +
            "    \n" +
            "    // Mix between original color and darkened rim\n" +
            "    float finalDarkening = mix(1.0, 0.7, rimLight);\n" +
            "    \n" +
            "    fragColor = baseColor * finalDarkening;\n" +
            "}\n";

    /**
     * One VAO with its vertex and index buffer covering three consecutive merged points, that is
     * two tube segments; the CPU-side buffers are kept so later rebuilds can refill them and
     * upload with glBufferSubData.
     */
    private static class PathChunk {
        FloatBuffer vertices; // Vertex buffer for this chunk
        ShortBuffer indices;  // Index buffer for this chunk
        int vao = 0;             // VAO for this chunk
        int[] buffers = new int[2];      // [0] = VBO, [1] = EBO
        int indexCount;          // Number of indices in this chunk
        /**
         * Altitude range of the chunk's points, recomputed on every rebuild; onDraw uses
         * maxAltitude to find chunks lying wholly below the horizon.
         */
        float minAltitude;
        float maxAltitude;

        PathChunk(int numVertices, int numIndices) {
            // Direct native-order buffers are used for GL uploads; sizes are in elements, so bytes
            // are 4 per float and 2 per short.
            vertices = ByteBuffer.allocateDirect(numVertices * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
            indices = ByteBuffer.allocateDirect(numIndices * 2)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        }

        PathChunk() {
        }
    }

    private final int pathProgram;
    private final int pathMvpLocation;
    private final int pathPositionLocation;
    private final int pathHideBelowLocation;
    private final int sphereProgram;
    private final int sphereMvpLocation;
    private int sphereModelLocation;
    private int sphereCameraLocation;
    private final int sphereScaleLocation;
    private final int sphereVertexLocation;
    private final int instancePosLocation;
    private final int sphereHideBelowLocation;
    /**
     * Sphere mesh and instance state, set by createSphere and the first updateInstances call on
     * the GL thread; instanceCount is fixed by the first point list.
     */
    private int sphereVao;
    private int instanceBuffer;
    private int sphereIndexCount;
    private int instanceCount;

    private final float[] mvpMatrix = new float[16];
    private final List<PathChunk> chunks = new ArrayList<>();
    /**
     * Set only on the GL thread after the first full build; until then onDraw and nearestSample
     * return early and setPoints queues the initial build.
     */
    private boolean built = false;
    /**
     * Aliases mergedPoints, so it reflects each setPoints call at once, even before the queued GL
     * rebuild runs.
     */
    private List<TimedDirection> sortedPoints;
    private final Vector3 scratch = new Vector3();
    /**
     * Filled with new objects on the first merge and overwritten element by element afterwards;
     * mergeSamples uses its emptiness to recognize the first call.
     */
    private final List<TimedDirection> mergedPoints = new ArrayList<>();

    /**
     * With two points per segment and a stride of two, each chunk spans three merged points and
     * shares its last point with the next chunk's first, so the tube has no gaps.
     */
    private static final int SEGMENT_STRIDE = 2;      // Points advanced per chunk
    private static final int CIRCLE_SEGMENTS = 5;    // Number of segments in circular cross-section
    private static final int SAMPLES_PER_CHUNK = 4;   // Every this many points a sphere is drawn
    private static final int POINTS_PER_SEGMENT = 2;  // Number of points used to form each segment
    /**
     * Six ring positions (the last repeats the first to close the seam), each with one vertex at
     * either end of the segment: (5 + 1) * 2 = 12.
     */
    private static final int VERTICES_PER_SEGMENT = (CIRCLE_SEGMENTS + 1) * 2;  // Vertices for each position

    /**
     * Per-segment scratch vectors reused by fillChunk so no allocation happens per segment; up is
     * overwritten while the frame is built, so it is reset before each segment.
     */
    private final Vector3 axisU = new Vector3();
    private final Vector3 up = new Vector3(0, 1, 0);
    private final Vector3 tangent = new Vector3();
    private final Vector3 ringOffsetA = new Vector3();
    private final Vector3 ringOffsetB = new Vector3();
    private final Vector3 ringPointA = new Vector3();
    private final Vector3 ringPointB = new Vector3();

    /**
     * Returned by nearestSample and overwritten by every successful call, so a caller must copy it
     * to keep it.
     */
    private final TimedDirection hitPoint = new TimedDirection(new Vector3(), 0f, 0f, -1);
    private final Vector3 hitScratch = new Vector3();

    /**
     * Tube radius baked into the chunk vertices; the spheres are drawn at twice this value through
     * a uniform.
     */
    private float radius;

    /**
     * Reused every frame to recover the camera position from the view matrix.
     */
    private final float[] inverseView = new float[16];
    private final float[] cameraPosition = new float[3];
    private boolean sphereVisible = true;

    /**
     * Compiles both programs and caches their locations, so it needs a current GL context. A null
     * uprightColor gives the tube the elevation gradient and a null lowerColor does the same for
     * the spheres; otherwise each is drawn in its four-component color.
     */
    public SkyPathRenderer(String name, int order, float scale, float radius,
                            float[] uprightColor, float[] lowerColor) {
        super(name, order, scale);

        this.radius = radius;

        pathProgram = GlUtils.createProgram(PATH_VERTEX_SHADER, pathFragmentSource(uprightColor));
        pathMvpLocation = glGetUniformLocation(pathProgram, "uMVPMatrix");
        pathPositionLocation = glGetAttribLocation(pathProgram, "aPosition");
        pathHideBelowLocation = glGetUniformLocation(pathProgram, "uHideBelow");

        sphereProgram = GlUtils.createProgram(SPHERE_VERTEX_SHADER, sphereFragmentSource(lowerColor));
        sphereMvpLocation = glGetUniformLocation(sphereProgram, "uMVPMatrix");
        sphereModelLocation = glGetUniformLocation(sphereProgram, "uModelMatrix");
        sphereCameraLocation = glGetUniformLocation(sphereProgram, "uCameraPosition");
        sphereScaleLocation = glGetUniformLocation(sphereProgram, "uSphereScale");
        sphereVertexLocation = glGetAttribLocation(sphereProgram, "aPosition");
        instancePosLocation = glGetAttribLocation(sphereProgram, "aInstancePos");
        sphereHideBelowLocation = glGetUniformLocation(sphereProgram, "uHideBelow");
    }

    /**
     * Writes tube geometry for the merged points into chunks. On initial setup it creates one
     * chunk per stride step and uploads full buffers with glBufferData; afterwards it refills the
     * existing chunks with glBufferSubData, so the point count must not grow. Example: 4 input
     * points merge to 7, giving chunks at i = 0, 2 and 4 that cover points 0-2, 2-4 and 4-6.
     */
    private void rebuildChunks(final List<TimedDirection> points, final float radius, final boolean isInitialSetup) {
        glUseProgram(pathProgram);

        if (isInitialSetup) {
            chunks.clear();
            // Each chunk reserves 60 indices, exactly two segments of 30, and 216 floats, more
            // than the 72 floats two segments write; the tail stays zero and no index reaches it.
            for (int i = 0; i < points.size() - (POINTS_PER_SEGMENT - 1); i += SEGMENT_STRIDE) {
                // Create buffers
                PathChunk chunk = new PathChunk(216, 60);
                int[] vaos = new int[1];
                GLES30.glGenVertexArrays(1, vaos, 0);
                chunk.vao = vaos[0];
                glGenBuffers(2, chunk.buffers, 0);

                chunks.add(chunk);
            }
        }

        int chunkCount = 0;
        int pointsProcessed = 0;

        // The chunk-count bound keeps refills within the chunks created on initial setup.
        while (pointsProcessed < points.size() - (POINTS_PER_SEGMENT - 1) && chunkCount < chunks.size()) {
            PathChunk chunk = chunks.get(chunkCount);

            // Fill chunk buffers
            chunk.vertices.clear();
            chunk.indices.clear();

            // Takes up to three points. With 2n - 1 merged points, an odd count, every chunk gets
            // exactly three and so two full segments; the advance below of pointsInChunk - 1 makes
            // the next chunk start on this chunk's last point.
            int remainingPoints = points.size() - pointsProcessed;
            int pointsInChunk = Math.min(remainingPoints, SEGMENT_STRIDE + (POINTS_PER_SEGMENT - 1));

            // subList is a view, so fillChunk reads the merged points directly without copying.
            List<TimedDirection> chunkPoints = points.subList(pointsProcessed, pointsProcessed + pointsInChunk);
            fillChunk(chunkPoints, radius, chunk.vertices, chunk.indices);

            // Starting from the extreme float values lets the first point set both bounds.
            chunk.minAltitude = Float.MAX_VALUE;
            chunk.maxAltitude = -Float.MAX_VALUE;

            // Find min and max altitudes for this chunk
            for (TimedDirection point : chunkPoints) {
                chunk.minAltitude = Math.min(chunk.minAltitude, point.altitude);
                chunk.maxAltitude = Math.max(chunk.maxAltitude, point.altitude);
            }

            // Update VAO
            GLES30.glBindVertexArray(chunk.vao);

            // While the chunk's VAO is bound, the attribute pointer and the element buffer binding
            // are recorded in it, so refills only need to bind and upload.
            glBindBuffer(GL_ARRAY_BUFFER, chunk.buffers[0]);
            if (isInitialSetup) {
                // Tightly packed xyz floats; the layout is set once and the VAO keeps it.
                glVertexAttribPointer(pathPositionLocation, 3, GL_FLOAT, false, 0, 0);
                glEnableVertexAttribArray(pathPositionLocation);
                // Uploads the full capacity in bytes (4 per float); GL_DYNAMIC_DRAW because later
                // setPoints and setRadius calls overwrite the same storage.
                glBufferData(GL_ARRAY_BUFFER, chunk.vertices.capacity() * 4, chunk.vertices, GL_DYNAMIC_DRAW);
            } else {
                // Replaces the whole store with the refilled CPU buffer, which fillChunk left at
                // position 0.
                glBufferSubData(GL_ARRAY_BUFFER, 0, chunk.vertices.capacity() * 4, chunk.vertices);
            }

            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, chunk.buffers[1]);
            if (isInitialSetup) {
                // A GL error is only logged; the build continues.
                int err = glGetError();
                if (err != GL_NO_ERROR) {
                    Logger.log("SkyPath: Error binding element buffer: " + err);
                }
                glBufferData(GL_ELEMENT_ARRAY_BUFFER, chunk.indices.capacity() * 2, chunk.indices, GL_DYNAMIC_DRAW);
                err = glGetError();
                if (err != GL_NO_ERROR) {
                    Logger.log("SkyPath: Error updating element buffer: " + err);
                }
            } else {
                // Same in-place replacement for the indices, at 2 bytes per short.
                glBufferSubData(GL_ELEMENT_ARRAY_BUFFER, 0, chunk.indices.capacity() * 2, chunk.indices);
            }
            // Every reserved index is drawn, 60 per chunk.
            chunk.indexCount = chunk.indices.capacity();

            // Move to next chunk
            pointsProcessed += pointsInChunk - (POINTS_PER_SEGMENT - 1);
            chunkCount++;
        }

        // The VAO is unbound before the element buffer, so the final unbind does not detach the
        // element buffer from the last chunk's VAO.
        GLES30.glBindVertexArray(0);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * Writes each consecutive pair of points as a closed tube segment of 12 vertices and 30
     * indices, then leaves both buffers at position 0 for upload. Vertex 2i of a segment is ring
     * position i at the first point, and 2i + 1 is the same offset at the second point; the second
     * segment starts at vertex 12.
     */
    private void fillChunk(List<TimedDirection> points, float radius, FloatBuffer vertices, ShortBuffer indices) {
        short baseVertexIndex = 0;

        for (int segmentNumber = 0; segmentNumber < points.size() - (POINTS_PER_SEGMENT - 1); segmentNumber++) {
            // Calculate orthonormal basis
            TimedDirection d1 = points.get(segmentNumber);
            TimedDirection d2 = points.get(segmentNumber + 1);

            // The reset is needed because the last cross product below writes into up.
            up.setXYZ(0, 1, 0);
            // axisU is the unit direction from d1 to d2; crossing it with the world Y axis gives a
            // side vector, and crossing back gives a second perpendicular, so tangent and up span
            // the ring's plane.
            d2.direction.subtractInto(axisU, d1.direction).normalize();
            axisU.crossInto(tangent, up).normalize();
            tangent.crossInto(up, axisU).normalize();

            // Generate circle vertices and indices
            for (int i = 0; i <= CIRCLE_SEGMENTS; i++) {
                // Calculate circle points
                final float angle = (float)(2 * Math.PI * i / CIRCLE_SEGMENTS);
                // i runs from 0 to 5, so the angle steps by 72 degrees, and i = 5 lands on 360,
                // repeating position 0 with its own vertices to close the tube.
                final float cosA = (float)Math.cos(angle);
                final float sinA = (float)Math.sin(angle);

                // Calculate points on the circle
                tangent.scaleInto(ringOffsetA, cosA * radius);
                // The offset is radius * (cos * tangent + sin * up) and is the same at both ends,
                // so each segment is a straight prism along axisU.
                up.scaleInto(ringOffsetB, sinA * radius);
                ringOffsetA.addInPlace(ringOffsetB);

                // Add vertices
                d1.direction.addInto(ringPointA, ringOffsetA);
                vertices.put(ringPointA.x);
                vertices.put(ringPointA.y);
                vertices.put(ringPointA.z);

                d2.direction.addInto(ringPointB, ringOffsetA);
                vertices.put(ringPointB.x);
                vertices.put(ringPointB.y);
                vertices.put(ringPointB.z);

                // Add indices (except for last point)
                if (i < CIRCLE_SEGMENTS) {
                    // Each ring step joins positions i and i + 1 at both ends as two triangles,
                    // (c, c+1, n) and (n, c+1, n+1); for example, i = 0 in the first segment gives
                    // 0,1,2 and 2,1,3.
                    short currentBase = (short)(baseVertexIndex + i * 2);
                    short nextBase = (short)(baseVertexIndex + (i + 1) * 2);

                    indices.put(currentBase);
                    indices.put((short)(currentBase + 1));
                    indices.put(nextBase);

                    indices.put(nextBase);
                    indices.put((short)(currentBase + 1));
                    indices.put((short)(nextBase + 1));
                }
            }

            // Moves to the next segment's block of 12 vertices; indices are local to the chunk, at
            // most 23, so shorts suffice.
            baseVertexIndex += VERTICES_PER_SEGMENT;
        }

        // Rewind so glBufferData and glBufferSubData read from the start.
        vertices.position(0);
        indices.position(0);
    }

    /**
     * The gradient shader colors by elevation: above 12 degrees it is gold, 6 degrees gives the
     * halfway mix of red and gold, -10 gives the halfway mix of purple and blue, and below -20 it
     * is dark blue. A non-null color needs four components and is pasted in as float text,
     * replacing the gradient; both versions discard fragments with negative z when uHideBelow is
     * set.
     */
    private String pathFragmentSource(float[] color) {
        boolean useRgb = color == null;

        return useRgb ? PATH_FRAGMENT_SHADER :
            "#version 300 es\n" +
                "precision mediump float;\n" +
                "uniform bool uHideBelow;\n" +
                "in float vAltitude;\n" +
                "in vec3 vPosition;\n" +
                "out vec4 fragColor;\n" +
                "void main() {\n" +
                "    if (uHideBelow && vPosition.z < 0.0) {\n" +
                "        discard;\n" +
                "    }\n" +
                "    fragColor = vec4(" + color[0] + ", " + color[1] + ", " + color[2] + ", " + color[3] + ");" +
                "}\n";
    }

    /**
     * The sphere shader scales the color by mix(1.0, 0.7, rimLight), where rimLight = (1 -
     * NdotV)^3. Example: NdotV = 0.5 gives rimLight 0.125 and a factor of 0.9625, while a
     * silhouette edge with NdotV = 0 gets 0.7. With a null color the base color follows the same
     * elevation bands as the tube.
     */
    private static String sphereFragmentSource(float[] color) {
        boolean useRgb = color == null;

        return useRgb ? SPHERE_FRAGMENT_SHADER :
            "#version 300 es\n" +
            "precision mediump float;\n" +
            "uniform bool uHideBelow;\n" +
            "uniform vec3 uCameraPosition;\n" +
            "in float vAltitude;\n" +
            "in vec3 vPosition;\n" +
            "in vec3 vNormal;\n" +
            "in vec3 vWorldPos;\n" +
            "out vec4 fragColor;\n" +
            "void main() {\n" +
            "    if (uHideBelow && vPosition.z < 0.0) {\n" +
            "        discard;\n" +
            "    }\n" +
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
            "\n" +
            "    \n" +
            "    // Mix between original color and darkened rim\n" +
            "    float finalDarkening = mix(1.0, 0.7, rimLight);\n" +
            "    \n" +
            "    fragColor = vec4(" + color[0] + ", " + color[1] + ", " + color[2] + ", " + color[3] + ") * finalDarkening;\n" +
            "}\n";
    }

    /**
     * Builds the shared sphere mesh once, on the GL thread, before the first instance upload,
     * which reuses its VAO. The vertex shader takes the normalized mesh position as the normal,
     * scales the position by uSphereScale and adds the instance point. The buffers hold 975 floats
     * and 1728 shorts and every index slot is drawn, so they must match what fillSphereBuffers
     * writes for 12 and 24.
     */
    private void createSphere() {
        FloatBuffer vertices = ByteBuffer.allocateDirect(3900)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
        ShortBuffer indices = ByteBuffer.allocateDirect(3456)
            .order(ByteOrder.nativeOrder())
            .asShortBuffer();

        SphereFactory.fillSphereBuffers(vertices, indices, 12, 24);

        int[] vaos = new int[1];
        GLES30.glGenVertexArrays(1, vaos, 0);
        sphereVao = vaos[0];
        // The element buffer binding below is recorded in this VAO, which is why the VAO is
        // unbound first at the end.
        GLES30.glBindVertexArray(sphereVao);

        int[] buffers = new int[2];
        glGenBuffers(2, buffers, 0);
        glBindBuffer(GL_ARRAY_BUFFER, buffers[0]);
        // GL_STATIC_DRAW because the mesh is never uploaded again.
        glBufferData(GL_ARRAY_BUFFER, vertices.capacity() * 4, vertices, GL_STATIC_DRAW);
        glVertexAttribPointer(sphereVertexLocation, 3, GL_FLOAT, false, 0, 0);
        glEnableVertexAttribArray(sphereVertexLocation);

        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, buffers[1]);
        glBufferData(GL_ELEMENT_ARRAY_BUFFER, indices.capacity() * 2, indices, GL_STATIC_DRAW);

        sphereIndexCount = indices.capacity();

        GLES30.glBindVertexArray(0);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);

        // clear only resets position and limit; the data already lives in the GL buffers.
        vertices.clear();
        indices.clear();
    }

    /**
     * Uploads the positions of every fourth raw input point as per-instance offsets. The first
     * call fixes instanceCount as ceil(n / 4), so 10 points give 3 instances at points 0, 4 and 8;
     * it also creates the buffer and records it in the sphere VAO. Later calls overwrite the
     * buffer, so their point count must give the same instanceCount.
     */
    private void updateInstances(List<TimedDirection> points, boolean isInitialSetup) {
        if (isInitialSetup) {
            // We only need positions - 3 floats per vertex
            instanceCount = (points.size() + (SAMPLES_PER_CHUNK - 1))/ SAMPLES_PER_CHUNK;

            int[] vbos = new int[1];
            glGenBuffers(1, vbos, 0);
            instanceBuffer = vbos[0];
        }

        // The loop below writes exactly ceil(n / 4) triples, which fills this array only while
        // instanceCount is unchanged.
        float[] data = new float[instanceCount * 3];

        // Fill data array with just positions
        int dataIndex = 0;
        for (int i = 0; i < points.size(); i += SAMPLES_PER_CHUNK) {
            Vector3 dir = points.get(i).direction;
            data[dataIndex++] = dir.x;
            data[dataIndex++] = dir.y;
            data[dataIndex++] = dir.z;
        }

        // A new direct buffer is allocated on every call.
        FloatBuffer instanceData = ByteBuffer.allocateDirect(data.length * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(data);
        instanceData.position(0);  // Make sure we're at the beginning of the buffer

        if (isInitialSetup) {
            GLES30.glBindVertexArray(sphereVao);
            glBindBuffer(GL_ARRAY_BUFFER, instanceBuffer);
            glBufferData(GL_ARRAY_BUFFER, data.length * 4, instanceData, GL_DYNAMIC_DRAW);
            glVertexAttribPointer(instancePosLocation, 3, GL_FLOAT, false, 0, 0);
            glEnableVertexAttribArray(instancePosLocation);
            // Divisor 1 advances aInstancePos once per instance instead of once per vertex.
            GLES30.glVertexAttribDivisor(instancePosLocation, 1);
            GLES30.glBindVertexArray(0);
        } else {
            // No VAO bind is needed because only the buffer contents change; the attribute setup
            // stays in the VAO.
            glBindBuffer(GL_ARRAY_BUFFER, instanceBuffer);
            glBufferSubData(GL_ARRAY_BUFFER, 0, data.length * 4, instanceData);
        }

        glBindBuffer(GL_ARRAY_BUFFER, 0);
        instanceData.clear();
    }

    /**
     * Inserts a midpoint between each consecutive pair, turning n input points into 2n - 1; inputs
     * a, b, c give a, mid(a,b), b, mid(b,c), c. The first call (result empty) appends new objects
     * and uses slerp for the midpoints. Later calls overwrite existing entries through copyFrom
     * and lerpInto, so the input must have the same length as on the first call. An empty input
     * makes input.get(-1) throw; a single point yields one copy.
     */
    private void mergeSamples(List<TimedDirection> result, List<TimedDirection> input) {
        boolean isInitialSetup = result.isEmpty();
        int outIndex = 0;

        for (int i = 0; i < input.size() - 1; i++) {
            TimedDirection nowBuffer = input.get(i);
            TimedDirection nextBuffer = input.get(i + 1);

            if (isInitialSetup) {
                result.add(new TimedDirection(nowBuffer));
            } else {
                result.get(outIndex).copyFrom(nowBuffer);
                outIndex++;
            }
            // t = 1/2 places each inserted sample halfway between its pair.
            float t = 1 / (float) POINTS_PER_SEGMENT;
            if (isInitialSetup) {
                result.add(TimedDirection.slerp(nowBuffer, nextBuffer, t));
            } else {
                TimedDirection sampleBuffer = result.get(outIndex);
                TimedDirection.lerpInto(sampleBuffer, scratch, nowBuffer, nextBuffer, t);
                outIndex++;
            }
        }
        if (isInitialSetup) {
            result.add(new TimedDirection(input.get(input.size() -1)));
        } else {
            result.get(outIndex).copyFrom(input.get(input.size() -1));
        }
    }

    /**
     * Finds the two merged samples scoring lowest against the pick ray and returns a point
     * interpolated between them. It returns null when nothing is built, when fewer than two
     * samples exist, or when either score exceeds maxDistanceAngle.
     */
    public TimedDirection nearestSample(Vector3 pickRay, float maxDistanceAngle) {
        if (!built || sortedPoints == null || sortedPoints.size() < 2) {
            return null;
        }

        float pickAzimuth = pickRay.getAzimuth();
        float bestScore = Float.MAX_VALUE;
        float secondBestScore = Float.MAX_VALUE;
        TimedDirection nowBuffer = null;
        TimedDirection nextBuffer = null;

        // First find the two closest points
        for (TimedDirection point : sortedPoints) {
            float angleDistance = point.direction.distance(pickRay);

            // Calculate azimuth difference, handling the wraparound at 360
            float azimuthDiff = Math.abs(point.azimuth - pickAzimuth);
            // Folds the azimuth gap into 0 to 180, so 350 becomes 10; a 30-degree gap then adds 30
            // * 30 / 180 = 5 to the score.
            if (azimuthDiff > 180) {
                azimuthDiff = 360 - azimuthDiff;
            }

            // Score is the distance plus an azimuth penalty that grows with the square of the difference
            float score = angleDistance + (azimuthDiff * (azimuthDiff / 180f));

            // Keeps a running best and second best; a new best pushes the old best into second
            // place.
            if (score < bestScore) {
                secondBestScore = bestScore;
                nextBuffer = nowBuffer;
                bestScore = score;
                nowBuffer = point;
            } else if (score < secondBestScore) {
                secondBestScore = score;
                nextBuffer = point;
            }
        }

        // If we found two points and they're both within our maximum distance
        if (nowBuffer != null && nextBuffer != null &&
            !(bestScore > maxDistanceAngle) && !(secondBestScore > maxDistanceAngle)) {
            float distanceToNow = bestScore;
            float distanceToNext = secondBestScore;
            // t weights toward the better sample: scores 1 and 3 give t = 0.25, a quarter of the
            // way from the best toward the second.
            float t = distanceToNow / (distanceToNow + distanceToNext);
            TimedDirection.lerpInto(hitPoint, hitScratch, nowBuffer, nextBuffer, t);
            return hitPoint;
        }

        return null;
    }

    @Override
    public void update(RenderConfig sceneConfig) {
        super.update(sceneConfig);
        // Read on every update, so toggling the config shows or hides the spheres on the next
        // frame.
        sphereVisible = sceneConfig.isShowPathHours();
    }

    /**
     * Merges on the caller's thread so sortedPoints changes at once, then queues GL work. The
     * first call builds the sphere, chunks and instances and only then sets built; later calls
     * refill them in place. The queued tasks read points and mergedPoints when they run, so the
     * caller's list should stay unchanged until then. The tube uses the merged points, the
     * instances the raw ones.
     */
    public void setPoints(List<TimedDirection> points) {
        mergeSamples(mergedPoints, points);
        final List<TimedDirection> sortedTimedPoints = mergedPoints;
        sortedPoints = sortedTimedPoints;

        if (built) {
            runOnGlThread(() -> {
                rebuildChunks(sortedTimedPoints, radius, false);
                updateInstances(points, false);
            });
        } else {
            runOnGlThread(() -> {
                createSphere();
                rebuildChunks(sortedTimedPoints, radius, true);
                updateInstances(points, true);
                built = true;
            });
        }
    }

    /**
     * Work happens only when the radius changes after the first build. Tube vertices bake in the
     * radius, so chunks are refilled, while sphere size comes from a uniform at draw time; before
     * the build, the first setPoints picks up the new value.
     */
    public void setRadius(float radius) {
        if (this.radius != radius) {
            this.radius = radius;

            if (built) {
                runOnGlThread(() -> {
                    rebuildChunks(sortedPoints, this.radius, false);
                });
            }
        }
    }

    /**
     * Draws nothing until the first GL build finishes. When unlit, fragments with negative z are
     * discarded and chunks wholly below the horizon are skipped. When lit, odd-indexed
     * below-horizon chunks are skipped, giving a dashed path: below-horizon chunks 3, 4 and 5 draw
     * only chunk 4.
     */
    @Override
    protected void onDraw(float[] vpMatrix) {
        super.onDraw(vpMatrix);

        if (!built || chunks.isEmpty()) {
            return;
        }

        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

        glUseProgram(pathProgram);
        glUniform1i(pathHideBelowLocation, isLit() ? 0 : 1);

        // View-projection times model, shared by both programs; the sphere shader also gets the
        // model matrix alone for its lighting position.
        Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, getModelMatrix(), 0);
        glUniformMatrix4fv(pathMvpLocation, 1, false, mvpMatrix, 0);

        for (int i = 0; i < chunks.size(); i++) {
            PathChunk chunk = chunks.get(i);
            if (chunk.maxAltitude < 0 && (!isLit() || (i % 2) == 1)) {
                continue;
            }

            GLES30.glBindVertexArray(chunk.vao);
            glDrawElements(GL_TRIANGLES, chunk.indexCount, GL_UNSIGNED_SHORT, 0);
        }

        // Draw a sphere at every fourth point
        if (sphereVisible) {
            glUseProgram(sphereProgram);
            glUniformMatrix4fv(sphereMvpLocation, 1, false, mvpMatrix, 0);
            glUniformMatrix4fv(sphereModelLocation, 1, false, getModelMatrix(), 0);

            // Get camera position in world space
            Matrix.invertM(inverseView, 0, getViewMatrix(), 0);
            // Translation of the inverse view matrix, elements 12 to 14 in column-major order.
            cameraPosition[0] = inverseView[12];
            cameraPosition[1] = inverseView[13];
            cameraPosition[2] = inverseView[14];
            glUniform3fv(sphereCameraLocation, 1, cameraPosition, 0);

            // Spheres scale with twice the tube radius, so setRadius resizes them without touching
            // the instance buffer.
            glUniform1f(sphereScaleLocation, radius * 2.0f);
            glUniform1i(sphereHideBelowLocation, isLit() ? 0 : 1);

            GLES30.glBindVertexArray(sphereVao);
            // One draw call for all instanceCount spheres, each offset by its own aInstancePos.
            GLES30.glDrawElementsInstanced(GL_TRIANGLES, sphereIndexCount, GL_UNSIGNED_SHORT, 0, instanceCount);
        }

        // Leaves no VAO bound, so later GL calls cannot change the state recorded in these VAOs.
        GLES30.glBindVertexArray(0);

        glDisable(GL_BLEND);
    }
}

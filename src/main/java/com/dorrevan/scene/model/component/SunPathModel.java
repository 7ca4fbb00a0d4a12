/*
 * Computes sun-path curves on a sphere around an observer and renders them as flat, alpha-blended
 * ribbons with two triangles per segment. Setters store the location, date, colors, width and
 * declination toggle, and they mark the geometry dirty. The next draw then runs rebuildGeometry,
 * which clears the shared position, color and index lists and refills them through
 * buildDeclinationLines and buildDaySunPaths, both of which feed addRibbon. uploadBuffers then
 * copies those lists into GL buffers recorded in one VAO. Azimuth and altitude map to x, y and z
 * with z pointing up, so z below 0 lies below the horizon.
 */
package com.dorrevan.scene.model.component;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.SunUtil;
import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.util.GlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import sky.Drawable2;

/**
 * Renders sun path geometry for an observer location as ribbons:
 * - hourly sun positions over the year
 * - arcs of constant declination
 */
public class SunPathModel extends SceneModel implements Drawable2 {

    // Vertex shader for colored lines
    private static final String PATH_VERTEX_SHADER =
        "#version 300 es\n" +
        "uniform mat4 uMVPMatrix;\n" +
        "uniform mat4 uModelMatrix;\n" +
        "layout(location = 0) in vec3 aPosition;\n" +
        "layout(location = 1) in vec4 aColor;\n" +
        "out vec4 vColor;\n" +
        "out vec3 vWorldPos;\n" +
        "void main() {\n" +
        "    vec4 modelPos = uModelMatrix * vec4(aPosition, 1.0);\n" +
        "    gl_Position = uMVPMatrix * vec4(aPosition, 1.0);\n" +
        "    vColor = aColor;\n" +
        "    vWorldPos = modelPos.xyz;\n" +
        "}";

    // Fragment shader for colored lines
    private static final String PATH_FRAGMENT_SHADER =
        "#version 300 es\n" +
        "precision mediump float;\n" +
        "uniform bool uHideBelow;\n" +
        "in vec4 vColor;\n" +
        "in vec3 vWorldPos;\n" +
        "out vec4 fragColor;\n" +
        "void main() {\n" +
        "    if (uHideBelow && vWorldPos.z < 0.0) {\n" +
        "        discard;\n" +
        "    }\n" +
        "    fragColor = vColor;\n" +
        "}";

    /**
     * Program and uniform locations are fixed in the constructor; the vertex inputs are fed at
     * attribute locations 0 and 1 in uploadBuffers.
     */
    private final int program;
    private final int mvpLocation;
    private final int modelLocation;
    private final int hideBelowLocation;

    private final float[] mvpMatrix = new float[16];

    /**
     * Inputs for every sample computation; they stay at 0 until setObserverAndDate is called.
     */
    private double latitude;
    private double longitude;
    private double baseJulianDay;

    // Buffers for sun path geometry
    private final int[] vertexBufferIds = new int[2];  // positions, colors
    /**
     * Generated once in the constructor together with the two vertex buffers above, and refilled
     * by uploadBuffers on each rebuild.
     */
    private final int[] indexBufferId = new int[1];
    private final int vertexArray;

    /**
     * CPU-side geometry shared by addRibbon, rebuildGeometry and uploadBuffers: 3 floats per
     * vertex in positionList, 4 per vertex in colorList, and int indices into the combined vertex
     * sequence.
     */
    private List<Float> positionList = new ArrayList<>();
    private List<Float> colorList = new ArrayList<>();
    private List<Integer> indexList = new ArrayList<>();
    /**
     * vertexCount is the base index for the next ribbon quad, and indexCount is the count that
     * draw passes to glDrawElements.
     */
    private int vertexCount = 0;
    private int indexCount = 0;

    /**
     * Starts true so the first draw builds geometry; rebuildGeometry clears it at the end.
     */
    private boolean dirty = true;
    private boolean showDeclinationLines = true;

    // Colors for different elements
    private int arcColor;
    /**
     * Packed ARGB ints, unpacked in addRibbon; all three start as the constructor's arcColor.
     */
    private int declinationColor;
    private int horizonColor;

    // Line width (in world units relative to sphere)
    private float lineWidth = 0.002f;

    public SunPathModel(String key, int renderOrder, int arcColor, float radius) {
        super(key, renderOrder, radius);
        this.arcColor = arcColor;
        this.declinationColor = arcColor;
        this.horizonColor = arcColor;

        // GL objects are created here, but no geometry is uploaded until the first draw.
        program = GlUtils.createProgram(PATH_VERTEX_SHADER, PATH_FRAGMENT_SHADER);
        hideBelowLocation = GLES20.glGetUniformLocation(program, "uHideBelow");
        mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        modelLocation = GLES20.glGetUniformLocation(program, "uModelMatrix");

        int[] vaos = new int[1];
        GLES30.glGenVertexArrays(1, vaos, 0);
        vertexArray = vaos[0];

        GLES20.glGenBuffers(2, vertexBufferIds, 0);
        GLES20.glGenBuffers(1, indexBufferId, 0);
    }

    public void release() {
        GLES20.glDeleteBuffers(2, vertexBufferIds, 0);
        GLES20.glDeleteBuffers(1, indexBufferId, 0);
        GLES30.glDeleteVertexArrays(1, new int[]{vertexArray}, 0);
        GLES20.glDeleteProgram(program);
    }

    /**
     * Set the observer location and date for which to compute the sun path.
     *
     * @param latitude Observer latitude
     * @param longitude Observer longitude
     * @param julianDay Julian Day for the date
     */
    public void setObserverAndDate(double latitude, double longitude, double julianDay) {
        // Takes effect on the next draw, which rebuilds all geometry from these values.
        this.latitude = latitude;
        this.longitude = longitude;
        this.baseJulianDay = julianDay;
        dirty = true;
    }

    /**
     * Set the colors used for rendering.
     */
    public void setColors(int arcColor, int declinationColor, int horizonColor) {
        this.arcColor = arcColor;
        this.declinationColor = declinationColor;
        this.horizonColor = horizonColor;
        dirty = true;
    }

    /**
     * Width is relative to the sphere, since addRibbon offsets each side by lineWidth * radius /
     * 2. For example, 0.002 on radius 100 gives 0.1 on either side of the path.
     */
    public void setLineWidth(float width) {
        this.lineWidth = width;
        dirty = true;
    }

    public void setShowDeclinationLines(boolean showDeclinationLines) {
        // Only a real change sets dirty, so repeated calls with the same value do not force a
        // rebuild.
        if (this.showDeclinationLines != showDeclinationLines) {
            this.showDeclinationLines = showDeclinationLines;
            dirty = true;
        }
    }

    /**
     * Build one curve per hour offset (5 to 19) from the sun's position on every third day of the year.
     * Points where the sun is below the horizon are skipped.
     */
    private void buildDaySunPaths() {
        // Samples hours 5 to 19 (15 curves), each across days 0, 3, …, 363 (122 samples) counted
        // from baseJulianDay.
        float radius = getLineWidth();
        int hourStart = 5;
        int hourEnd = 20;

        for (int hour = hourStart; hour < hourEnd; hour++) {
            List<float[]> summerPoints = new ArrayList<>();
            List<float[]> winterPoints = new ArrayList<>();

            // Calculate sun position for every third day of the year
            for (int day = 0; day < 365; day+= 3) {
                // Each sample lies a whole number of days after the base date at a fixed fraction
                // of a day: hour 6 on day 9 gives baseJulianDay + 0.25 + 9.
                double jd = baseJulianDay + hour / 24.0 + day;

                // Days 0 to 180 (61 samples) give 1 and go to summerPoints; days 183 to 363 (61
                // samples) give 0 and go to winterPoints.
                int yearday = day < 182.5f ? 1 : 0; // first half of the year

                // Calculate sun position
                double[] sunPos = new double[2];
                // SunUtil.e writes into sunPos, and slot 0 is read as azimuth and slot 1 as
                // altitude, both in degrees as the toRadians calls treat them.
                SunUtil.equatorialToHorizontal(jd, latitude, longitude, sunPos);
                double az = sunPos[0];
                double alt = sunPos[1];

                // Only include points above horizon
                if (alt >= 0.0) {
                    // Convert to map coordinates
                    double mapAz = AstronomyUtil.normalizeDegrees(az + 180.0);

                    double azRad = Math.toRadians(mapAz);
                    double altRad = Math.toRadians(alt);

                    // Spherical to Cartesian with z up: mapAz 90 and alt 0 give (radius, 0, 0),
                    // and alt 90 gives (0, 0, radius). Every point therefore lies on the sphere,
                    // which addRibbon relies on.
                    float x = (float) (radius * Math.sin(azRad) * Math.cos(altRad));
                    float y = (float) (radius * Math.cos(azRad) * Math.cos(altRad));
                    float z = (float) (radius * Math.sin(altRad));

                    if (yearday != 0) {
                        summerPoints.add(new float[]{x, y, z});
                    } else {
                        winterPoints.add(new float[]{x, y, z});
                    }
                }
            }

            // Add the first half as one ribbon and the second half as separate segments
            if (summerPoints.size() > 1) {
                // First-half points form one continuous ribbon, while second-half points go
                // through addPairedSegments, whose ribbons also drop segments that cross the
                // azimuth seam.
                addRibbon(summerPoints, arcColor, false);
            }
            if (winterPoints.size() > 1) {
                addPairedSegments(winterPoints, arcColor);
            }
        }
    }

    /**
     * Add consecutive point pairs as separate segments, skipping segments that wrap around.
     */
    private void addPairedSegments(List<float[]> points, int color) {
        if (points.size() < 2) return;

        // Pair up adjacent points to form non-crossing segments
        for (int i = 0; i < points.size() - 1; i += 2) {
            // Because i < size - 1, end is always i + 1, so the pairs are (0,1), (2,3) and so on;
            // the span between points 1 and 2 is not drawn, and with 5 points, point 4 is left
            // out.
            int end = Math.min(i + 1, points.size() - 1);
            if (end > i) {
                List<float[]> pair = new ArrayList<>();
                for (int k = i; k <= end; k++) {
                    pair.add(points.get(k));
                }
                // skipWrapCheck is true, so a pair straddling the seam adds nothing.
                addRibbon(pair, color, true);
            }
        }
    }

    /**
     * Build declination lines (arcs of constant declination).
     */
    private void buildDeclinationLines() {
        // Declinations of the drawn arcs; the last one is the celestial equator
        double[] declinations = {
            -20.091428999999998,
            -12.295714499999999,
             20.091428999999998,
             10.045714499999999,
              0.0
        };
        // Each declination gives one arc sampled at hour angles 0, 2, …, 358 (180 samples),
        // keeping only samples at or above the horizon.
        float radius = getLineWidth();
        for (int d = 0; d < declinations.length; d++) {
            double dec = declinations[d];
            // Only the last entry, the celestial equator, uses horizonColor.
            int color = (d == declinations.length - 1) ? horizonColor : declinationColor;

            List<float[]> points = new ArrayList<>();

            // Sample points along the declination arc (every 2.0 of hour angle)
            for (double ha = 0.0; ha < 360.0; ha += 2.0) {
                double[] radec = new double[2];
                // AstronomyUtil.a receives the negated declination and writes into radec; slot 0
                // is read as azimuth and slot 1 as altitude.
                AstronomyUtil.equatorialToHorizontal(baseJulianDay, ha, -dec, latitude, longitude, radec);
                double az = radec[0];
                double alt = radec[1];
                // Only include points above horizon
                if (alt >= 0.0) {
                    // Same conversion for map coordinates
                    double mapAz = AstronomyUtil.normalizeDegrees(az + 180.0);

                    double azRad = Math.toRadians(mapAz);
                    double altRad = Math.toRadians(alt);

                    // Same sphere mapping as buildDaySunPaths, so both sets of curves share one
                    // frame.
                    float x = (float) (radius * Math.sin(azRad) * Math.cos(altRad));
                    float y = (float) (radius * Math.cos(azRad) * Math.cos(altRad));
                    float z = (float) (radius * Math.sin(altRad));

                    points.add(new float[]{x, y, z});
                }
            }

            if (points.size() > 1) {
                addRibbon(points, color, false);
            }
        }
    }

    /**
     * The lists and counters must be reset first, because addRibbon appends and uses vertexCount
     * as its base index. Declination arcs come first and hour curves second, so the toggle only
     * removes the arcs.
     */
    private void rebuildGeometry() {
        // Clear previous geometry
        positionList.clear();
        colorList.clear();
        indexList.clear();
        vertexCount = 0;
        indexCount = 0;

        // Build each component
        if (showDeclinationLines) {
            buildDeclinationLines();
        }
        buildDaySunPaths();
        // Cleared even when nothing was produced; draw still calls this again while vertexCount
        // stays 0.
        dirty = false;
    }

    /**
     * Add a line strip as a ribbon (two triangles per segment).
     */
    private void addRibbon(List<float[]> points, int color, boolean skipWrapCheck) {
        if (points.size() < 2) return;

        float halfWidth = lineWidth * getLineWidth() * 0.5f;
        // Color is ARGB: 0x80FF8000 unpacks to r = 1.0, g = 128/255 ≈ 0.50, b = 0 and a ≈ 0.50.
        float r = ((color >> 16) & 0xFF) / 255.0f;
        float g = ((color >> 8) & 0xFF) / 255.0f;
        float b = (color & 0xFF) / 255.0f;
        float a = ((color >> 24) & 0xFF) / 255.0f;

        for (int i = 1; i < points.size(); i++) {
            float[] p1 = points.get(i - 1);
            float[] p2 = points.get(i);

            // Skip segments that would wrap around
            if (skipWrapCheck) {
                // atan2(x, y) recovers the map azimuth of each point. For example, angles of 3.1
                // and -3.1 differ by 6.2 > π, so the segment crossing the seam is dropped instead
                // of spanning the sphere.
                double angle1 = Math.atan2(p1[0], p1[1]);
                double angle2 = Math.atan2(p2[0], p2[1]);
                if (Math.abs(angle2 - angle1) > Math.PI) {
                    continue;
                }
            }

            // Calculate perpendicular direction for ribbon width
            float dx = p2[0] - p1[0];
            float dy = p2[1] - p1[1];
            float dz = p2[2] - p1[2];
            float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Coincident points have no direction to normalise, so the segment is skipped.
            if (len < 0.0001f) continue;

            dx /= len;
            dy /= len;
            dz /= len;

            // Find perpendicular (cross product with radial direction, scaled by the sphere radius)
            float radius = getLineWidth();
            // This is a unit vector because every point lies on the sphere, so the cross product
            // below lies along the surface, across the path.
            float radial_x = p1[0] / radius;
            float radial_y = p1[1] / radius;
            float radial_z = p1[2] / radius;

            // Cross product: direction x radial = perpendicular
            float perp_x = dy * radial_z - dz * radial_y;
            float perp_y = dz * radial_x - dx * radial_z;
            float perp_z = dx * radial_y - dy * radial_x;
            float perpLen = (float) Math.sqrt(perp_x * perp_x + perp_y * perp_y + perp_z * perp_z);

            // The cross product vanishes when the segment runs along the radius. In that case the
            // fallback rotates the direction in the xy plane, and a purely vertical segment still
            // gives zero and is skipped.
            if (perpLen < 0.0001f) {
                // Fallback perpendicular
                perp_x = -dy;
                perp_y = dx;
                perp_z = 0;
                perpLen = (float) Math.sqrt(perp_x * perp_x + perp_y * perp_y + perp_z * perp_z);
                if (perpLen < 0.0001f) continue;
            }

            perp_x /= perpLen;
            perp_y /= perpLen;
            perp_z /= perpLen;
            // Scaling the offset to halfWidth makes the ribbon lineWidth * radius wide in total.
            perp_x *= halfWidth;
            perp_y *= halfWidth;
            perp_z *= halfWidth;

            // Four corners of the ribbon quad
            float[] corners = new float[12];
            // Corners run p1−, p1+, p2+, p2−, so the triangles (0,1,2) and (0,2,3) cover the quad
            // without crossing.
            corners[0] = p1[0] - perp_x; corners[1] = p1[1] - perp_y; corners[2] = p1[2] - perp_z;
            corners[3] = p1[0] + perp_x; corners[4] = p1[1] + perp_y; corners[5] = p1[2] + perp_z;
            corners[6] = p2[0] + perp_x; corners[7] = p2[1] + perp_y; corners[8] = p2[2] + perp_z;
            corners[9] = p2[0] - perp_x; corners[10] = p2[1] - perp_y; corners[11] = p2[2] - perp_z;

            // Each segment gets four vertices of its own, and neighbouring quads share none.
            int baseIdx = vertexCount;

            // Add vertices
            for (int v = 0; v < 4; v++) {
                positionList.add(corners[v * 3]);
                positionList.add(corners[v * 3 + 1]);
                positionList.add(corners[v * 3 + 2]);
                colorList.add(r);
                colorList.add(g);
                colorList.add(b);
                colorList.add(a);
            }

            // Add indices (two triangles)
            indexList.add(baseIdx);
            indexList.add(baseIdx + 1);
            indexList.add(baseIdx + 2);
            indexList.add(baseIdx);
            indexList.add(baseIdx + 2);
            indexList.add(baseIdx + 3);

            // Counters track the lists, adding 4 vertices and 6 indices per segment, so 10
            // segments add 40 and 60.
            vertexCount += 4;
            indexCount += 6;
        }
    }

    private void uploadBuffers() {
        // Leaves the GL buffers untouched when there is nothing to draw; draw also returns early
        // in that case.
        if (vertexCount == 0 || indexCount == 0) return;

        // Convert lists to arrays
        float[] positions = new float[positionList.size()];
        for (int i = 0; i < positionList.size(); i++) {
            positions[i] = positionList.get(i);
        }

        float[] colors = new float[colorList.size()];
        for (int i = 0; i < colorList.size(); i++) {
            colors[i] = colorList.get(i);
        }

        int[] indices = new int[indexList.size()];
        for (int i = 0; i < indexList.size(); i++) {
            indices[i] = indexList.get(i);
        }

        // Create buffers
        int posSize = positions.length * 4;
        FloatBuffer posBuffer = ByteBuffer.allocateDirect(posSize)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(positions);
        posBuffer.position(0);

        int colorSize = colors.length * 4;
        FloatBuffer colorBuffer = ByteBuffer.allocateDirect(colorSize)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(colors);
        colorBuffer.position(0);

        // 32-bit indices match GL_UNSIGNED_INT in draw, so vertex counts above 65535 still index
        // correctly.
        int idxSize = indices.length * 4;
        IntBuffer idxBuffer = ByteBuffer.allocateDirect(idxSize)
            .order(ByteOrder.nativeOrder())
            .asIntBuffer()
            .put(indices);
        idxBuffer.position(0);

        // Attribute pointers and the element-buffer binding set while this VAO is bound become its
        // state, so draw only needs to bind the VAO.
        GLES30.glBindVertexArray(vertexArray);

        // Position buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferIds[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, posSize, posBuffer, GLES20.GL_STATIC_DRAW);
        // Positions feed attribute location 0 as 3 tightly packed floats per vertex (stride 0).
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(0);

        // Color buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferIds[1]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, colorSize, colorBuffer, GLES20.GL_STATIC_DRAW);
        // Colors feed attribute location 1 as 4 floats per vertex from the second buffer.
        GLES20.glVertexAttribPointer(1, 4, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(1);

        // Index buffer
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, idxSize, idxBuffer, GLES20.GL_STATIC_DRAW);

        // The element buffer is still bound when the VAO is unbound, so the VAO keeps it.
        GLES30.glBindVertexArray(0);
    }

    @Override
    public void onDraw(float[] vpMatrix) {
        super.onDraw(vpMatrix);
        // Rebuilds when a setter marked the geometry dirty, and also whenever the last build
        // produced no vertices, so an empty result is recomputed on every draw.
        if (dirty || vertexCount == 0) {
            rebuildGeometry();
            uploadBuffers();
        }

        // With nothing to draw, the blend and depth state are left unchanged.
        if (vertexCount == 0 || indexCount == 0) return;

        // Enable blending for transparent lines
        GLES20.glDepthMask(false);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glUseProgram(program);
        // When isLit() is false, uHideBelow is 1 and the shader discards fragments whose
        // model-transformed z is below 0.
        GLES20.glUniform1i(hideBelowLocation, isLit() ? 0 : 1);
        // The model matrix is sent on its own so the shader can test z in transformed space, and
        // the MVP below is vpMatrix × model.
        GLES20.glUniformMatrix4fv(modelLocation, 1, false, getModelMatrix(), 0);
        Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, getModelMatrix(), 0);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);

        GLES30.glBindVertexArray(vertexArray);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_INT, 0);
        GLES30.glBindVertexArray(0);

        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDepthMask(true);
    }
}

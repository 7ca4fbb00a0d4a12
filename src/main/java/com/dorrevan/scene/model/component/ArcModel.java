/*
 * Builds a flat ring mesh once and draws only an angular slice of it, so the visible arc can
 * change without rebuilding geometry. The constructor uploads a fixed triangle-strip ring and
 * compiles the shaders. setAngles stores start, end and sweep in degrees, and onDraw converts them
 * to radians for the fragment shader, which discards each fragment whose angle around Z lies
 * outside the slice. setHeightScale stretches the ring's thickness along Z, and the constructor
 * and onDraw need a current GL ES 3 context.
 */
package com.dorrevan.scene.model.component;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.util.GlUtils;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import sky.Drawable2;

public class ArcModel extends SceneModel implements Drawable2 {
    
    /**
     * Only Z is multiplied by uHeightScale, so the scale changes the ring's thickness but never
     * the X/Y angle that the fragment shader tests.
     */
    private static final String VERTEX_SHADER =
        "#version 300 es\n" +
        "uniform mat4 uMVPMatrix;\n" +
        "uniform float uHeightScale;\n" +
        "layout(location = 0) in vec3 aPosition;\n" +
        "out vec3 vPosition;\n" +
        "\n" +
        "void main() {\n" +
        "    vec3 scaledPosition = vec3(aPosition.xy, aPosition.z * uHeightScale);\n" +
        "    gl_Position = uMVPMatrix * vec4(scaledPosition, 1.0);\n" +
        "    vPosition = scaledPosition;\n" +
        "}";
        
    /**
     * atan(x, y) measures the angle from +Y toward +X, matching the sin/cos order in buildMesh.
     * When start plus sweep passes 2π the slice wraps: with start 300° and sweep 90° the end is
     * 390°, so fragments at 300° or more, or at 30° or less, keep the color.
     */
    private static final String FRAGMENT_SHADER =
        "#version 300 es\n" +
        "precision mediump float;\n" +
        "uniform vec4 uColor;\n" +
        "uniform float uStartAngle;\n" +
        "uniform float uSweepAngle;\n" +
        "in vec3 vPosition;\n" +
        "out vec4 fragColor;\n" +
        "\n" +
        "void main() {\n" +
        "    float angle = atan(vPosition.x, vPosition.y);  // Get angle in radians\n" +
        "    if (angle < 0.0) angle += 6.28318531;  // Convert to 0-2π range\n" +
        "    \n" +
        "    // Handle zero-crossing sweep\n" +
        "    float endAngle = uStartAngle + uSweepAngle;\n" +
        "    if (endAngle > 6.28318531) {\n" +
        "        // Sweeping past 2π\n" +
        "        if (angle >= uStartAngle || angle <= mod(endAngle, 6.28318531)) {\n" +
        "            fragColor = uColor;\n" +
        "        } else {\n" +
        "            discard;\n" +
        "        }\n" +
        "    } else {\n" +
        "        // Normal case (no zero-crossing)\n" +
        "        if (angle >= uStartAngle && angle <= endAngle) {\n" +
        "            fragColor = uColor;\n" +
        "        } else {\n" +
        "            discard;\n" +
        "        }\n" +
        "    }\n" +
        "}";

    /**
     * 72 segments put a vertex every 5 degrees; the literal offsets 146, 219 and 291 in buildMesh
     * equal 2×73, 3×73 and 4×73−1 only for this count.
     */
    private final int segmentCount = 72;

    private float width;
    private float radius;
    private float startAngle = 0;  // Starting angle in degrees
    private float endAngle = 0;    // Ending angle in degrees
    private float sweepAngle = 0;  // Angle between start and end in degrees
    /**
     * The caller's array is kept rather than copied, and glUniform4fv reads its first four floats
     * as RGBA on each draw.
     */
    private float[] color;
    
    private int vertexBufferId;
    private int indexBufferId;
    
    private FloatBuffer vertexBuffer;
    private ShortBuffer indexBuffer;
    private int vertexArray;

    private int program;
    private int mvpLocation;
    private int colorLocation;
    private int startAngleLocation;
    private int sweepAngleLocation;
    private int heightScaleLocation;
    
    private float heightScale = 1.0f;

    public ArcModel(String name, int renderOrder, float width, float radius, float[] color) {
        super(name, renderOrder);
        
        this.width = width;
        this.radius = radius;
        this.color = color;
        
        buildMesh();
        initProgram();
    }
    
    /**
     * Vertices form four rings of 73, with the first and last vertex of each ring coinciding to
     * close it: outer top 0–72, inner top 73–145, outer bottom 146–218, inner bottom 219–291. The
     * indices form one 590-entry triangle strip: four 146-index bands that pair matching vertices
     * of two rings, linked by three two-index bridges whose repeated vertices make degenerate
     * triangles.
     */
    private void buildMesh() {
        List<Float> vertices = new ArrayList<>();
        List<Short> indices = new ArrayList<>();
        
        // Z runs from -width/2 to +width/2, which centers the ring's thickness on the XY plane.
        float halfWidth = width / 2.0f;

        // The outer rings sit one unit beyond radius, while the inner rings stay at radius 1
        // whatever radius is.
        float outerRadius = radius + 1;
        // Outer ring, top edge
        for (int i = 0; i <= segmentCount; i++) {
            // The angle runs from 0 to 2π; sin for X and cos for Y put angle 0 on +Y, the same
            // convention as the shader's atan(x, y).
            float angle = (float)(i * 2.0f * Math.PI / segmentCount);
            float x = outerRadius * (float)Math.sin(angle);
            float y = outerRadius * (float)Math.cos(angle);
            
            // Outer vertex
            vertices.add(x);
            vertices.add(y);
            vertices.add(halfWidth);
        }
        
        // Inner ring at unit radius, top edge
        for (int i = 0; i <= segmentCount; i++) {
            float angle = (float)(i * 2.0f * Math.PI / segmentCount);
            float unitX = (float)Math.sin(angle);
            float unitY = (float)Math.cos(angle);
            
            vertices.add(unitX);
            vertices.add(unitY);
            vertices.add(halfWidth);
        }
        
        // Outer ring, bottom edge
        for (int i = 0; i <= segmentCount; i++) {
            float angle = (float)(i * 2.0f * Math.PI / segmentCount);
            float x = outerRadius * (float)Math.sin(angle);
            float y = outerRadius * (float)Math.cos(angle);
            
            // Outer vertex
            vertices.add(x);
            vertices.add(y);
            vertices.add(-halfWidth);
        }
        
        // Inner ring at unit radius, bottom edge
        for (int i = 0; i <= segmentCount; i++) {
            float angle = (float)(i * 2.0f * Math.PI / segmentCount);
            float unitX = (float)Math.sin(angle);
            float unitY = (float)Math.cos(angle);
            
            vertices.add(unitX);
            vertices.add(unitY);
            vertices.add(-halfWidth);
        }
        
        // Top face
        for (int i = 0; i <= segmentCount; i++) {
            // Alternating outer-top and inner-top vertices (0, 73, 1, 74, …) build the top band.
            indices.add((short) i);
            indices.add((short) (i + segmentCount + 1));
        }
        
        // Bridge to the next strip section
        indices.add((short)(2*segmentCount + 1));
        // Together with the index above, 145 then 146 carries the strip from the end of the top
        // band to the start of the bottom band.
        indices.add((short)(2*segmentCount + 2));
        
        // Bottom face
        for (int i = 0; i <= segmentCount; i++) {
            indices.add((short) (i + 146));
            indices.add((short) (i + 219));
        }
        
        // 291 is the last inner-bottom vertex; 0 restarts the strip at the first outer-top vertex
        // for the outer wall.
        indices.add((short) 291);
        indices.add((short)0);

        // Outer surface
        for (int i = 0; i <= segmentCount; i++) {
            // Each outer-top vertex is paired with the outer-bottom vertex 146 places later.
            indices.add((short) i);
            indices.add((short) (i + 146));
        }

        // Bridge to the next strip section
        indices.add((short)(3*segmentCount + 2));
        // 218 then 73 bridges from the end of the outer wall to the first inner-top vertex.
        indices.add((short)(segmentCount + 1));
        
        // Inner surface
        for (int i = 0; i <= segmentCount; i++) {
            indices.add((short) (i + segmentCount + 1));
            indices.add((short) (i + 219));
        }
        
        vertexBuffer = GlUtils.toFloatBuffer(vertices);
        indexBuffer = GlUtils.toShortBuffer(indices);
        
        // Create VAO
        int[] tempVAO = new int[1];
        // The VAO is bound before the index buffer so that it stores the element-array binding;
        // onDraw then binds only the VAO.
        GLES30.glGenVertexArrays(1, tempVAO, 0);
        vertexArray = tempVAO[0];
        GLES30.glBindVertexArray(vertexArray);
        
        // Create VBO
        int[] tempVBO = new int[1];
        GLES20.glGenBuffers(1, tempVBO, 0);
        vertexBufferId = tempVBO[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        // Sizes are in bytes: 4 per float here and 2 per short for the index buffer.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.size() * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);
        
        // Create IBO
        int[] tempIBO = new int[1];
        GLES20.glGenBuffers(1, tempIBO, 0);
        indexBufferId = tempIBO[0];
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.size() * 2, indexBuffer, GLES20.GL_STATIC_DRAW);
        
        // Set vertex attribute pointer
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 0, 0);
        // Attribute 0 matches layout(location = 0) in the vertex shader, so no location lookup is
        // needed.
        GLES20.glEnableVertexAttribArray(0);
        
        // Unbind VAO
        GLES30.glBindVertexArray(0);
    }
    
    private void initProgram() {
        program = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        
        mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        colorLocation = GLES20.glGetUniformLocation(program, "uColor");
        startAngleLocation = GLES20.glGetUniformLocation(program, "uStartAngle");
        sweepAngleLocation = GLES20.glGetUniformLocation(program, "uSweepAngle");
        heightScaleLocation = GLES20.glGetUniformLocation(program, "uHeightScale");
    }
    
    public void setHeightScale(float heightScale) {
        this.heightScale = heightScale;
    }
    
    /**
     * Start 0 with end 360, and start 0 with end 0, are exact special cases that give a full ring
     * and nothing drawn. Otherwise start and end keep their order only when selfAz normalizes to
     * strictly between 90 and 270, and are swapped otherwise. The sweep is end minus start, plus
     * 360 when end is not past start: a normalized start of 300 and end of 30 give 30+360−300 =
     * 90, and equal values give 360.
     */
    public void setAngles(float start, float end, float selfAz) {
        if (start == 0.f && end == 360.f) {   // Full circle
            startAngle = 0.f;
            endAngle = 360.f;
            sweepAngle = 360.f;
        } else if (start == 0.f && end == 0.f) {    // Empty arc
            startAngle = 0.f;
            endAngle = 0.f;
            sweepAngle = 0.f;
        } else {
            float normalizedSelfAz = GlUtils.normalizeDegrees(selfAz);
            if (normalizedSelfAz > 90.0f && normalizedSelfAz < 270.0f) {
                startAngle = GlUtils.normalizeDegrees(start);
                endAngle = GlUtils.normalizeDegrees(end);
            } else {
                // Otherwise start and end trade places
                startAngle = GlUtils.normalizeDegrees(end);
                endAngle = GlUtils.normalizeDegrees(start);
            }
            
            // Calculate sweep angle
            sweepAngle = (endAngle <= startAngle ? endAngle + 360.0f : endAngle) - startAngle;
        }
    }

    @Override
    public void onDraw(float[] viewMatrix) {
        super.onDraw(viewMatrix);
        
        // A zero sweep, which is the initial value and the result of the empty-arc case, skips
        // drawing.
        if (sweepAngle == 0) return;
        
        GLES20.glUseProgram(program);
        
        float[] mvpMatrix = new float[16];
        // Each draw allocates a new 16-float array for the product of the passed matrix and the
        // model matrix.
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, getModelMatrix(), 0);
        
        // Set uniforms
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniform4fv(colorLocation, 1, color, 0);
        // The shader works in radians, so degrees are converted here; the draw that follows uses
        // all indexBuffer.capacity() indices, which is 590.
        GLES20.glUniform1f(startAngleLocation, (float)Math.toRadians(startAngle));
        GLES20.glUniform1f(sweepAngleLocation, (float)Math.toRadians(sweepAngle));
        GLES20.glUniform1f(heightScaleLocation, heightScale);
        
        // Bind VAO
        GLES30.glBindVertexArray(vertexArray);
        
        // Draw the mesh
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, 0);
        
        // Unbind VAO
        GLES30.glBindVertexArray(0);
    }
}

/*
 * Draws a thin strip along a vertical arc of the unit sphere, at a fixed azimuth. The arc runs
 * from a given angle above the bottom pole to the same angle short of the top pole. Each point
 * along the arc gives two vertices: a centre position plus or minus a horizontal offset
 * perpendicular to the arc. The vertex shader scales that offset by a uniform, which sets the
 * width. The constructor builds the mesh once into a VAO, and onDraw renders it as a blended
 * triangle strip. The fragment shader keeps only the part below z = 0 after the model transform.
 */
package com.dorrevan.scene.model.component;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.util.GlUtils;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import sky.Drawable2;

public class HorizonRing extends SceneModel implements Drawable2 {
	/**
	 * The offset is scaled by uThicknessScale before projection. The model-transformed position is
	 * passed on so the fragment stage can clip on it.
	 */
	private static final String VERTEX_SOURCE =
		"""
#version 300 es
uniform mat4 uMVPMatrix;
uniform mat4 uModelMatrix;
uniform float uThicknessScale;
layout(location = 0) in vec3 aCenterPosition;
layout(location = 1) in vec3 aThicknessOffset;
out vec3 vModelPosition;

void main() {
    vec3 finalPosition = aCenterPosition + aThicknessOffset * uThicknessScale;
    gl_Position = uMVPMatrix * vec4(finalPosition, 1.0);
    vModelPosition = (uModelMatrix * vec4(finalPosition, 1.0)).xyz;
}""";

	/**
	 * Fragments at or above z = 0, in model-transformed space, are dropped; the rest take uColor
	 * unchanged.
	 */
	private static final String FRAGMENT_SOURCE = """
#version 300 es
precision mediump float;
uniform bool uHideBelow;
in vec3 vModelPosition;
uniform vec4 uColor;
out vec4 fragColor;
void main() {
    // Only show bottom hemisphere (below horizon)
    if (vModelPosition.z >= 0.0) {
        discard;
    }    fragColor = uColor;
}
""";

	private int program = -1;
	private int mvpLocation;
	private int modelLocation;
	private int hideBelowLocation;
	private int colorLocation;
	private int thicknessLocation;
	/**
	 * Holds the constructor's altitude. buildVertices uses it as the margin in degrees that the
	 * arc stops short of each pole.
	 */
	private float radius;
	private final float[] mvpMatrix = new float[16];
	private int vertexArray = -1;
	private int vertexBuffer = -1;
	private int vertexCount = 0;
	/**
	 * Multiplies the built-in half-width in the shader. A value of 1 keeps the width chosen at
	 * construction, and 0 collapses the strip to a line.
	 */
	private float thicknessScale = 1.0f;
	/**
	 * Azimuth of the arc in degrees. At its starting value of 0 the arc lies in the x–z plane.
	 */
	private float rotation = 0;

	private final float[] color;
	private int centerAttrib, thicknessAttrib;

	/**
	 * Uses a default thickness of 0.5 degrees.
	 */
	public HorizonRing(String name, int renderOrder, float altitude, float[] color) {
		this(name, renderOrder, altitude, color, 0.5f);
	}

	/**
	 * GL objects are created here, so a GL context must be current on the calling thread. The
	 * thickness is baked into the vertex offsets.
	 */
	public HorizonRing(String name, int renderOrder, float altitude, float[] color, float thickness) {
		super(name, renderOrder);
		this.radius = altitude;

		// Create shader program
		program = GlUtils.createProgram(VERTEX_SOURCE, FRAGMENT_SOURCE);
		centerAttrib = GLES20.glGetAttribLocation(program, "aCenterPosition");
		thicknessAttrib = GLES20.glGetAttribLocation(program, "aThicknessOffset");
		mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		modelLocation = GLES20.glGetUniformLocation(program, "uModelMatrix");
		hideBelowLocation = GLES20.glGetUniformLocation(program, "uHideBelow");
		colorLocation = GLES20.glGetUniformLocation(program, "uColor");
		thicknessLocation = GLES20.glGetUniformLocation(program, "uThicknessScale");

		// copyOf keeps at most four components and pads a shorter array with zeros, so a
		// three-element colour gets alpha 0.
		this.color = Arrays.copyOf(color, 4);
		initBuffers(thickness);
	}

	/**
	 * Returns 6 floats per vertex: the centre xyz, then the offset xyz. With altitude 0 the loop
	 * runs from -90 to 89, giving 180 steps × 2 = 360 vertices. Adding 2 vertices at the start and
	 * 3 at the end makes 365.
	 */
	private static ArrayList<Float> buildVertices(float altitude, float thickness, float rotation) {
		ArrayList<Float> vertices = new ArrayList<>();
		// Half the thickness angle, taken as a sine on the unit sphere. For 0.5 degrees this is
		// sin(0.25°) ≈ 0.00436.
		float thicknessRad = (float) Math.sin(Math.toRadians(thickness) / 2.0);
		float thicknessRadRot = (float) Math.toRadians(rotation);
		// The offset (-sin az, -cos az, 0) has a zero dot product with the arc's horizontal
		// direction (cos az, -sin az, 0), so it is perpendicular to the arc. At azimuth 0 it
		// points along −y.
		float xRot = -(float) Math.sin(thicknessRadRot) * thicknessRad;
		float yRot = -(float) Math.cos(thicknessRadRot) * thicknessRad;

		float vertAngle;

		vertAngle = -90 + altitude; // The arc runs from -90 + altitude up to 90 - altitude

		float az = (float) Math.toRadians(rotation);
		float x = (float) (Math.cos(Math.toRadians(vertAngle)) * Math.cos(az));
		float y = (float) (-Math.cos(Math.toRadians(vertAngle)) * Math.sin(az));
		float z = (float) Math.sin(Math.toRadians(vertAngle));

		// First point on ring is duplicated.
		vertices.add(x);    vertices.add(y);    vertices.add(z);    vertices.add(xRot); vertices.add(yRot); vertices.add(0.0f);
		// Both start copies carry +offset, so the strip opens with degenerate triangles and starts
		// from a single point.
		vertices.add(x);    vertices.add(y);    vertices.add(z);    vertices.add(xRot); vertices.add(yRot); vertices.add(0.0f);

		// The (int) cast truncates toward zero, so an altitude of 0.5 turns -89.5 into -89. Each
		// 1-degree step adds one vertex on each edge of the strip.
		for (int i = (int) vertAngle; i < 90 - altitude; i++) {
			az = (float) Math.toRadians(rotation);
			x = (float) (Math.cos(Math.toRadians(i)) * Math.cos(az));
			y = (float) (-Math.cos(Math.toRadians(i)) * Math.sin(az));
			z = (float) Math.sin(Math.toRadians(i));

			vertices.add(x);    vertices.add(y);    vertices.add(z);    vertices.add( xRot);    vertices.add( yRot);    vertices.add(0.0f);
			vertices.add(x);    vertices.add(y);    vertices.add(z);    vertices.add(-xRot);    vertices.add(-yRot);    vertices.add(-0.0f);
		}
		// Add the final point
		vertAngle = 90 - altitude;
		// The end point is placed exactly at 90 − altitude, whether or not the loop reached it.
		az = (float) Math.toRadians(rotation);
		x = (float) (Math.cos(Math.toRadians(vertAngle)) * Math.cos(az));
		y = (float) (-Math.cos(Math.toRadians(vertAngle)) * Math.sin(az));
		z = (float) Math.sin(Math.toRadians(vertAngle));

		vertices.add(x);    vertices.add(y);    vertices.add(z);    vertices.add( xRot); vertices.add( yRot); vertices.add(0.0f);
		vertices.add(x);    vertices.add(y);    vertices.add(z);    vertices.add(-xRot); vertices.add(-yRot); vertices.add(-0.0f);

		// Repeat the last vertex once more.
		vertices.add(x);    vertices.add(y);    vertices.add(z);    vertices.add(-xRot); vertices.add(-yRot); vertices.add(-0.0f);
		return vertices;
	}

	/**
	 * The VAO id goes into slot 0 and the buffer id into slot 1, using the offset argument of
	 * glGenBuffers.
	 */
	private void initBuffers(float thickness) {
		int[] buffers = new int[2];
		GLES30.glGenVertexArrays(1, buffers, 0);
		GLES20.glGenBuffers(1, buffers, 1);
		vertexArray = buffers[0];
		vertexBuffer = buffers[1];

		ArrayList<Float> vertexData = buildVertices(radius, thickness, rotation);
		vertexCount = vertexData.size() / 6; // 6 floats per vertex: center position and thickness offset
		GLES30.glBindVertexArray(vertexArray);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);

		FloatBuffer buffer = GlUtils.toFloatBuffer(vertexData);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, buffer.capacity() * 4, buffer, GLES20.GL_STATIC_DRAW);

		// Each vertex takes 24 bytes (6 floats). The centre starts at byte 0 and the offset at
		// byte 12.
		GLES20.glVertexAttribPointer(centerAttrib, 3, GLES20.GL_FLOAT,false, 24, 0);
		GLES20.glEnableVertexAttribArray(centerAttrib);
		GLES20.glVertexAttribPointer(thicknessAttrib, 3, GLES20.GL_FLOAT,false, 24, 12);
		GLES20.glEnableVertexAttribArray(thicknessAttrib);

		// Unbind buffers
		GLES30.glBindVertexArray(0);
		// The array-buffer binding is not VAO state, and the attribute pointers have already
		// captured the buffer, so unbinding it after the VAO changes nothing.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		buffer.clear();
	}

	/**
	 * The -1 sentinels make a second call skip both deletes.
	 */
	public void release() {
		if (program != -1) {
			GLES20.glDeleteProgram(program);
			program = -1;
		}
		if (vertexArray != -1) {
			GLES30.glDeleteVertexArrays(1, new int[] {vertexArray}, 0);
			GLES20.glDeleteBuffers(1, new int[] {vertexBuffer}, 0);
			vertexArray = -1;
			vertexBuffer = -1;
		}
	}

	/**
	 * The new scale takes effect on the next onDraw.
	 */
	public void setThicknessScale(float scale) {
		this.thicknessScale = scale;
	}

	@Override
	public void onDraw(float[] vpMatrix) {
		super.onDraw(vpMatrix);
		GLES20.glUseProgram(program);

		GLES30.glBindVertexArray(vertexArray);

		// Hide below horizon
		GLES20.glUniform1i(hideBelowLocation, !isLit() ? 1 : 0);

		// The model matrix is sent separately because the fragment clip needs model-space z, while
		// the MVP only places the vertex on screen.
		GLES20.glUniformMatrix4fv(modelLocation, 1, false, getModelMatrix(), 0);
		// Set color
		GLES20.glUniform4fv(colorLocation, 1, color, 0);
		GLES20.glUniform1f(thicknessLocation, thicknessScale); // 1.0 for full thickness

		// Calculate and set MVP
		Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, getModelMatrix(), 0);
		GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);

		// Blending lets the alpha in uColor make the strip translucent.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		 GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
		GLES20.glDisable(GLES20.GL_BLEND);

		GLES30.glBindVertexArray(0);
	}
}

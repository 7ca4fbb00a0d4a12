/*
 * Draws a sphere mesh in one colour, with its edges darkened as they turn away from the camera.
 * The constructors pick the tessellation and optional clipping below z = 0, then share initialize.
 * initialize fills vertex and index buffers through SphereFactory, uploads them and records them
 * in a VAO. Each onDraw recovers the camera position from the inverse of getViewMatrix() and sets
 * the uniforms before drawing the indexed triangles.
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

public class ShadedSphere extends SceneModel {
	// Shader code
	private static final String SPHERE_VERTEX_SOURCE =
		"""
#version 300 es
uniform mat4 uMVPMatrix;
uniform mat4 uModelMatrix;
in vec4 aPosition;
out vec3 vWorldPos;
out vec3 vNormal;
void main() {
    gl_Position = uMVPMatrix * aPosition;
    vWorldPos = (uModelMatrix * aPosition).xyz;
    vNormal = normalize((uModelMatrix * vec4(aPosition.xyz, 0.0)).xyz);
}""";

	/**
	 * Darkening is 1 where the surface faces the camera and falls to 0.7 at the silhouette. For
	 * example, NdotV = 0.5 gives a rim of 0.125 and a factor of 0.9625.
	 */
	private static final String SPHERE_FRAGMENT_SOURCE =
		"""
#version 300 es
precision mediump float;
uniform vec4 uColor;
uniform vec3 uCameraPosition;
uniform bool uHideBelow;
in vec3 vWorldPos;
in vec3 vNormal;
out vec4 fragColor;
void main() {
    if (uHideBelow && vWorldPos.z < 0.0) {
        discard;
    }
   \s
    // Ensure normal is normalized
    vec3 normal = normalize(vNormal);
   \s
    // Calculate view direction from fragment to camera
    vec3 viewDir = normalize(uCameraPosition - vWorldPos);
   \s
    // Dot product between view and normal for fresnel effect
    float NdotV = max(dot(normal, viewDir), 0.0);
   \s
    // Rim darkening - invert the dot product to darken edges
    float rimLight = clamp(pow(1.0 - NdotV, 3.0), 0.0, 1.0);

   \s
    // Mix between original color and darkened rim
    float finalDarkening = mix(1.0, 0.7, rimLight);
   \s
    fragColor = uColor * finalDarkening;
}""";

	/**
	 * hideBelowLocation is only looked up when clipping is requested.
	 */
	private int program, mvpLocation, modelLocation, cameraLocation, colorLocation, positionLocation, hideBelowLocation;

	private int indexCount;
	private int slices, stacks;
	/**
	 * inverseView and cameraPosition are scratch arrays reused by every draw.
	 */
	private float[] color, inverseView, cameraPosition;
	private int vertexArray, vertexBuffer, indexBuffer;
	private final float[] mvpMatrix = new float[16];
	private static final int COORDS_PER_VERTEX = 3;
	private static final int TRIANGLE_MODE = GLES20.GL_TRIANGLES;
	private boolean hideBelow = false;

	/**
	 * This constructor takes no name and uses 12 slices and 8 stacks, without clipping.
	 */
	public ShadedSphere(int renderOrder, float[] color) {
		super(renderOrder);
		slices = 12;
		stacks = 8;
		inverseView = new float[16];
		cameraPosition = new float[3];
		initialize(color, false);
	}

	public ShadedSphere(String name, int renderOrder, float[] color) {
		this(name, renderOrder, color, false, false);
	}

	/**
	 * highDetail raises the tessellation to 30 slices and 30 stacks.
	 */
	public ShadedSphere(String name, int renderOrder, float[] color, boolean highDetail, boolean hideBelow) {
		super(name, renderOrder);
		slices = 12;
		stacks = 8;
		inverseView = new float[16];
		cameraPosition = new float[3];
		if (highDetail) {
			slices = stacks = 30;
		}
		initialize(color, hideBelow);
	}

	/**
	 * Vertices need (stacks + 1) × (slices + 1) × 3 floats. The default 8 × 12 gives 117 vertices,
	 * or 1404 bytes. Indices take 6 shorts per stack-slice cell.
	 */
	private void initialize(float[] color, boolean hideBelow) {
		this.color = color.clone();
		this.hideBelow = hideBelow;
		// Compile shaders and create program
		program = GlUtils.createProgram(SPHERE_VERTEX_SOURCE, SPHERE_FRAGMENT_SOURCE);

		// Get location of attribute and uniform
		mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		modelLocation = GLES20.glGetUniformLocation(program, "uModelMatrix");
		cameraLocation = GLES20.glGetUniformLocation(program, "uCameraPosition");
		colorLocation = GLES20.glGetUniformLocation(program, "uColor");
		positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
		// When clipping is off, the uniform is never set. GLSL uniforms start at zero, so
		// uHideBelow stays false in that case.
		if (hideBelow) {
			hideBelowLocation = GLES20.glGetUniformLocation(program, "uHideBelow");
		}

		// Vertex buffer
		FloatBuffer vertices = ByteBuffer.allocateDirect((stacks + 1) * (slices + 1) * COORDS_PER_VERTEX * 4)
			.order(ByteOrder.nativeOrder())
			.asFloatBuffer();
		// Index buffer
		ShortBuffer indices = ByteBuffer.allocateDirect(stacks * slices * 2 * 3 * 2)  // 2 triangles per slice
			.order(ByteOrder.nativeOrder())
			.asShortBuffer();
		SphereFactory.fillSphereBuffers(vertices, indices, stacks, slices);
		// The draw uses the full capacity: 8 × 12 × 6 = 576 indices by default, or 5400 for high
		// detail.
		indexCount = indices.capacity();

		// Create vertex buffer
		int[] buffers = new int[1];
		GLES20.glGenBuffers(1, buffers, 0);
		vertexBuffer = buffers[0];
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.capacity() * 4, vertices, GLES20.GL_STATIC_DRAW);

		// Create index buffer
		buffers[0] = 0;
		GLES20.glGenBuffers(1, buffers, 0);
		indexBuffer = buffers[0];
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.capacity() * 2, indices, GLES20.GL_STATIC_DRAW);

		// Create and configure VAO
		buffers[0] = 0;
		GLES30.glGenVertexArrays(1, buffers, 0);
		vertexArray = buffers[0];
		// While this VAO is bound, the array-buffer pointer and the element-buffer binding below
		// are recorded into it.
		GLES30.glBindVertexArray(vertexArray);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
		GLES20.glEnableVertexAttribArray(positionLocation);
		GLES20.glVertexAttribPointer(positionLocation, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, 0);

		// Unbind buffers
		GLES30.glBindVertexArray(0);
		// The VAO is unbound first, so unbinding the element buffer next does not clear the VAO's
		// element binding.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	public void release() {
		int[] buffers = new int[1];
		buffers[0] = vertexArray;
		GLES30.glDeleteVertexArrays(1, buffers, 0);
		buffers[0] = vertexBuffer;
		GLES20.glDeleteBuffers(1, buffers, 0);
		buffers[0] = indexBuffer;
		GLES20.glDeleteBuffers(1, buffers, 0);
		GLES20.glDeleteProgram(program);
	}

	@Override
	public void onDraw(float[] viewMatrix) {
		super.onDraw(viewMatrix); // if override is needed, call to keep all the behavior from super class
		GLES20.glUseProgram(program);
		// Set the model matrix and the camera position
		GLES20.glUniformMatrix4fv(modelLocation, 1, false, getModelMatrix(), 0);
		// The camera position is the translation column of the inverse view, which is elements
		// 12–14 in column-major order.
		Matrix.invertM(inverseView, 0, getViewMatrix(), 0);
		cameraPosition[0] = inverseView[12];
		cameraPosition[1] = inverseView[13];
		cameraPosition[2] = inverseView[14];
		GLES20.glUniform3fv(cameraLocation, 1, cameraPosition, 0);

		if (hideBelow) {
			// Clipping is on only while isLit() is false.
			GLES20.glUniform1i(hideBelowLocation, !isLit() ? 1 : 0);
		}

		// Calculate and set MVP matrix
		Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, getModelMatrix(), 0);
		GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
		GLES20.glUniform4fv(colorLocation, 1, color, 0);

		// Draw using VAO
		GLES30.glBindVertexArray(vertexArray);
		GLES20.glDrawElements(TRIANGLE_MODE, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
		GLES30.glBindVertexArray(0);
	}
}

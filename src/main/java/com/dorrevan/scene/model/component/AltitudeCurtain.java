/*
 * Draws a translucent curtain between two paired lists of directions. Each pair becomes a row of 5
 * points spread along the arc from start to end. Neighbouring rows are joined into triangles.
 * setPath posts the upload to the GL thread: the first upload creates the VAO and both buffers,
 * and later uploads refill the same objects. onDraw does nothing until that first upload has run,
 * and it turns depth writes off while blending. The shaders discard any part that lies below the
 * x–y plane.
 */
package com.dorrevan.scene.model.component;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.dorrevan.scene.data.TimedDirection;
import com.dorrevan.scene.data.Vector3;
import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.util.GlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.List;

public class AltitudeCurtain extends SceneModel {
	/**
	 * Each vertex's elevation above the x–y plane is computed in degrees as atan(z, length(xy))
	 * times 180/π. For example, the vertex (1, 0, 1) gets 45.
	 */
	private static final String VERTEX_SOURCE =
		"""
#version 300 es
uniform mat4 uMVPMatrix;
in vec4 aPosition;
uniform vec4 uColor;
  // Instead of 'in vec4 aColor'
out vec4 vColor;
out vec4 vPosition;
out float vAltitude;
void main() {
    vColor = uColor;
    vAltitude = atan(aPosition.z, length(vec2(aPosition.x, aPosition.y))) * 57.295779513;
    gl_Position = uMVPMatrix * aPosition;
}""";

	/**
	 * Fragments whose interpolated elevation is negative are discarded, so a triangle that crosses
	 * the x–y plane is cut off exactly at it.
	 */
	private static final String FRAGMENT_SOURCE =
		"""
#version 300 es
precision mediump float;
in vec4 vColor;
in vec4 vPosition;
in float vAltitude;
out vec4 fragColor;
void main() {
    if (vAltitude < 0.0) discard;
    fragColor = vColor;
}""";

	private final int program;
	private final int mvpLocation;
	private final int positionLocation;
	private final int colorLocation;
	private final float[] mvpMatrix = new float[16];
	/**
	 * Set only after the first upload has created the GL objects. setPath uses it to choose
	 * between creating and refilling them, and onDraw draws nothing while it is false.
	 */
	private boolean ready = false;
	private final float[] color;
	/**
	 * The three GL ids are created once and reused by later uploads. indexCount is recomputed on
	 * every upload and gives the draw length.
	 */
	private int vertexArray, vertexBuffer, indexBufferId, indexCount;

	/**
	 * GL calls run here, so a GL context must be current on the constructing thread. No geometry
	 * exists until setPath has run.
	 */
	public AltitudeCurtain(String name, int renderOrder, float[] color) {
		super(name, renderOrder);

		// The clone keeps later changes to the caller's array from reaching the colour uniform.
		this.color = color.clone();
		program = GlUtils.createProgram(VERTEX_SOURCE, FRAGMENT_SOURCE);
		mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
		colorLocation = GLES20.glGetUniformLocation(program, "uColor");
	}

	/**
	 * ends must hold at least as many entries as starts, because row i reads both lists at index
	 * i.
	 */
	private void uploadVertices(List<TimedDirection> starts, List<TimedDirection> ends, boolean create) {
		final int segments = 5;
		final int stride = segments * 3;
		final int rows = starts.size();
		// Size in bytes is 5 points × 3 floats × 4 bytes per row, so 10 rows need 600 bytes.
		final int bufferSize = rows * stride * 4;
		// Buffer for actual GPU transfer
		FloatBuffer buffer = ByteBuffer.allocateDirect(bufferSize)
			.order(ByteOrder.nativeOrder())
			.asFloatBuffer();
		for (int i = 0; i < rows; i++) {
			Vector3 start = starts.get(i).direction;
			Vector3 end = ends.get(i).direction;
			// Create vertices along the curtain
			for (int seg = 0; seg < segments; seg++) {
				// alpha takes the values 0, 0.25, 0.5, 0.75 and 1, so both endpoints are included
				// and the three inner points follow the slerp arc between them.
				final float alpha = (float) seg / (segments - 1);
				final Vector3 v = Vector3.slerp(start, end, alpha);
				buffer.put(v.x).put(v.y).put(v.z);
			}
		}
		// Rewinding makes glBufferData read from the first float instead of from the end position
		// left by the puts.
		buffer.position(0);
		// 24 = (5 - 1) segments * 6 indices, matching buildIndices; fewer than two rows gives zero.
		indexCount = Math.max(0, (rows - 1) * 24);
		if (create) {
			int[] buffers = new int[1];
			GLES30.glGenVertexArrays(1, buffers, 0);
			vertexArray = buffers[0];
			GLES30.glBindVertexArray(vertexArray);
			int[] bufferIds = new int[2];
			GLES20.glGenBuffers(2, bufferIds, 0);
			vertexBuffer = bufferIds[0];
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, bufferSize, buffer, GLES20.GL_STATIC_DRAW);
			// The stride is 12 bytes, three tightly packed floats, and this layout is recorded in
			// the bound VAO.
			GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 12, 0);
			GLES20.glEnableVertexAttribArray(positionLocation);
			indexBufferId = bufferIds[1];
			// buildIndices binds the element buffer while the VAO is bound, so the VAO records it.
			// That buffer is left bound until the VAO is unbound, because unbinding it first would
			// clear the VAO's element binding.
			buildIndices(rows, segments, indexBufferId);
			// Unbind buffers
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			GLES30.glBindVertexArray(0);
		} else {
			GLES30.glBindVertexArray(vertexArray);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, bufferSize, buffer, GLES20.GL_STATIC_DRAW);
			// The VAO is bound first, so rebinding the same element buffer here keeps it attached.
			// Both buffers are reallocated to the new row count.
			buildIndices(rows, segments, indexBufferId);
			// Unbind buffer
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			GLES30.glBindVertexArray(0);
		}
	}

	/**
	 * Vertex (row, seg) has index row × segments + seg, and each quad becomes two triangles. With
	 * 5 segments, row 0, seg 0 gives i0 = 0, i1 = 1, i2 = 5 and i3 = 6, which yields the triangles
	 * (0, 5, 1) and (1, 5, 6).
	 */
	private void buildIndices(int rowCount, int segments, int buffers) {
		final int indexCount = Math.max(0, (rowCount - 1) * (segments - 1) * 6);
		ShortBuffer indexBuffer = ByteBuffer.allocateDirect(indexCount * 2)
			.order(ByteOrder.nativeOrder())
			.asShortBuffer();
		for (int row = 0; row < rowCount - 1; row++) {
			for (int segment = 0; segment < segments - 1; segment++) {
				final short i0 = (short) (row * segments + segment);
				final short i1 = (short) (i0 + 1);
				final short i2 = (short) ((row + 1) * segments + segment);
				final short i3 = (short) (i2 + 1);
				indexBuffer.put(i0).put(i2).put(i1);
				indexBuffer.put(i1).put(i2).put(i3);
			}
		}
		indexBuffer.position(0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexCount * 2, indexBuffer, GLES20.GL_STATIC_DRAW);
	}

	public void setPath(List<TimedDirection> starts, List<TimedDirection> ends) {
		// The lists are read when the task runs on the GL thread, not when setPath returns, so the
		// caller's changes to them in between are picked up.
		runOnGlThread(()-> {
			if (ready) {
				// update existing arrays
				uploadVertices(starts, ends, false);
			} else {
				uploadVertices(starts, ends, true);
				ready = true;
			}
		});
	}

	@Override
	public void onDraw(float[] vpMatrix) {
		super.onDraw(vpMatrix); // if override is needed, call to keep all the behavior from super class
		if (!ready) return;
		// The curtain writes no depth, so it cannot hide what is drawn after it. Depth writing is
		// turned back on at the end.
		GLES20.glDepthMask(false);  // Disable depth writing
		GLES20.glEnable(GLES20.GL_BLEND);
		// Alpha uses ONE for the source factor, so destination alpha builds up coverage instead of
		// multiplying source alpha by itself.
		GLES20.glBlendFuncSeparate(
			GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, // RGB
			GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA // Alpha
		);
		GLES20.glUseProgram(program);
		Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, getModelMatrix(), 0);
		GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
		GLES20.glUniform4fv(colorLocation, 1, color, 0);
		GLES30.glBindVertexArray(vertexArray);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
		GLES30.glBindVertexArray(0);
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDepthMask(true);
	}
}

/*
 * In the constructor, builds a program, a vertex array over position, texture-coordinate and index
 * buffers taken from SphereFactory's mesh, and a linear-filtered texture. onDraw multiplies the
 * view-projection by the model matrix, sets opacity from the dimmed flag and the below-horizon cut
 * from isLit, and draws the indexed triangles with additive blending. Both setters only store
 * flags, which take effect on the next onDraw.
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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A unit sphere seen from inside, wrapped with a bitmap (the Milky Way band). The texture is
 * uploaded in the constructor, so the bitmap may be recycled afterwards; GL objects are made
 * there too, so it must run on the GL thread. Parts below the horizon are dropped unless the model
 * is lit. While dimmed (the moon is up) the band is drawn at a third of its strength.
 */
public class TexturedGlobeModel extends SceneModel {

    /**
     * Sends each vertex's z after the model matrix alone as vAltitude, so the horizon test works
     * in scene space and ignores the camera.
     */
    private static final String VERTEX_SHADER =
            "#version 300 es\n" +
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uModelMatrix;\n" +
            "in vec4 aPosition;\n" +
            "in vec2 aTexCoord;\n" +
            "out vec2 vTexCoord;\n" +
            "out float vAltitude;\n" +
            "void main() {\n" +
            "    vTexCoord = aTexCoord;\n" +
            "    vAltitude = (uModelMatrix * aPosition).z;\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "}";

    /**
     * When uHideBelow is 1, discards fragments whose interpolated altitude is below zero. Only
     * alpha is scaled by uOpacity; under the additive blend that alpha sets how much the band adds
     * to the frame.
     */
    private static final String FRAGMENT_SHADER =
            "#version 300 es\n" +
            "precision mediump float;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform float uOpacity;\n" +
            "uniform int uHideBelow;\n" +
            "in vec2 vTexCoord;\n" +
            "in float vAltitude;\n" +
            "out vec4 fragColor;\n" +
            "void main() {\n" +
            "    if (uHideBelow == 1 && vAltitude < 0.0) discard;\n" +
            "    vec4 color = texture(uTexture, vTexCoord);\n" +
            "    fragColor = vec4(color.rgb, color.a * uOpacity);\n" +
            "}";

    private final int program;
    /**
     * Holds the positions, the texture coordinates and the indices, in that order.
     */
    private final int[] buffers = new int[3];
    private final int[] vertexArray = new int[1];
    private final int[] texture = new int[1];
    private final int indexCount;
    private final int mvpLocation;
    private final int modelMatrixLocation;
    private final int opacityLocation;
    private final int hideBelowLocation;
    private final int textureLocation;
    private final float[] mvpMatrix = new float[16];

    private boolean dimmed;
    private boolean calculateDepth = true;

    public TexturedGlobeModel(String key, int renderOrder, Bitmap bitmap) {
        super(key, renderOrder);

        program = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        modelMatrixLocation = GLES20.glGetUniformLocation(program, "uModelMatrix");
        opacityLocation = GLES20.glGetUniformLocation(program, "uOpacity");
        hideBelowLocation = GLES20.glGetUniformLocation(program, "uHideBelow");
        textureLocation = GLES20.glGetUniformLocation(program, "uTexture");
        final int positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        final int texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");

        // Indices are uploaded as unsigned shorts, so the mesh must have at most 65536 vertices
        // for every index to address one.
        SphereFactory.MeshData mesh = SphereFactory.createSphere(1f, 36, 72);
        indexCount = mesh.indices.length;

        GLES20.glGenBuffers(3, buffers, 0);
        GLES30.glGenVertexArrays(1, vertexArray, 0);
        GLES30.glBindVertexArray(vertexArray[0]);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mesh.vertices.length * 4, floats(mesh.vertices), GLES20.GL_STATIC_DRAW);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(positionLocation);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[1]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mesh.texCoords.length * 4, floats(mesh.texCoords), GLES20.GL_STATIC_DRAW);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        ShortBuffer indices = ByteBuffer.allocateDirect(indexCount * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        indices.put(mesh.indices).position(0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[2]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexCount * 2, indices, GLES20.GL_STATIC_DRAW);

        // The vertex array is unbound before the array buffer, while the element buffer is still
        // bound, so the vertex array keeps its element buffer. Unbinding the element buffer first
        // would clear it from the vertex array.
        GLES30.glBindVertexArray(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        // Only level 0 is uploaded and the min filter is LINEAR, not a mipmap filter, so the
        // texture is complete without mipmaps.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Returns a direct buffer in native order, rewound to 0 so that glBufferData reads from the
     * start.
     */
    private static FloatBuffer floats(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * True dims the band (the moon is up and washes it out).
     */
    public void setOpacity(boolean dimmed) {
        this.dimmed = dimmed;
    }

    /**
     * False draws the band without testing or writing depth, so it stays behind everything else.
     */
    public void setCalculateDepth(boolean calculateDepth) {
        this.calculateDepth = calculateDepth;
    }

    @Override
    protected void onDraw(float[] vpMatrix) {
        super.onDraw(vpMatrix);

        GLES20.glUseProgram(program);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Source color times alpha is added to what is already drawn, so the band only brightens
        // the frame and black texels add nothing.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
        if (!calculateDepth) {
            // Only depth writes are turned off here; the depth test state is not changed.
            GLES20.glDepthMask(false);
        }

        Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, getModelMatrix(), 0);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        // The model matrix is sent separately because the altitude test needs positions before the
        // view and projection are applied.
        GLES20.glUniformMatrix4fv(modelMatrixLocation, 1, false, getModelMatrix(), 0);
        // When dimmed, opacity 0.33 draws the band at a third of its strength.
        GLES20.glUniform1f(opacityLocation, dimmed ? 0.33f : 1.0f);
        // An unlit model hides everything below the horizon; a lit one draws the whole sphere.
        GLES20.glUniform1i(hideBelowLocation, isLit() ? 0 : 1);

        // Texture unit 0 is bound, and the sampler pointed at it, on every draw, because the bound
        // texture can change between frames.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        GLES20.glUniform1i(textureLocation, 0);

        GLES30.glBindVertexArray(vertexArray[0]);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES30.glBindVertexArray(0);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Depth writes are turned back on unconditionally, leaving the mask true for later draws
        // whatever it was before this one.
        GLES20.glDepthMask(true);
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}

/*
 * Builds UV-sphere meshes. The three createSphere methods share one scheme: stacks rings from
 * polar angle 0 to pi, each of slices + 1 vertices so the seam vertex repeats with u = 1, two
 * triangles per quad between neighbouring rings, and the lists copied into a MeshData of plain
 * arrays. They differ only in the pole axis, ring orientation and, in one, the u offset.
 * fillSphereBuffers writes a unit sphere with one more ring straight into caller-supplied buffers.
 */
package com.dorrevan.scene.util;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class SphereFactory {

    public static class VertexIndexData {
        public float[] vertices;
        public short[] indices;

        public VertexIndexData(float[] v, short[] i) {
            vertices = v;
            indices = i;
        }
    }

    /**
     * Pole on z, x = r sin(phi) sin(theta), y = -r sin(phi) cos(theta), so theta 0 points along
     * -y. Needs stacks of at least 2 and slices of at least 1: stacks 1 makes stackStep infinite
     * and phi NaN, and slices 0 makes j % slices throw ArithmeticException.
     */
    public static MeshData createSphere(float radius, int stacks, int slices) {
        List<Float> positionList = new ArrayList<>();
        List<Float> uvList = new ArrayList<>();
        List<Short> indexList = new ArrayList<>();
        // Dividing by stacks - 1 lands the last ring exactly on phi = pi and v = 1; stacks 3 gives
        // phi 0, pi/2, pi and v 0, 0.5, 1.
        float stackStep = 1.0f / (stacks - 1);
        float sliceStep = 1.0f / slices;

        for (int i = 0; i < stacks; i++) {
            float phi = (float) (i * Math.PI * stackStep);
            float v_texcoord = i * stackStep;
            float sinPhi = (float) Math.sin(phi);
            float cosPhi = (float) Math.cos(phi);

            for (int j = 0; j <= slices; j++) {
                // j % slices folds the last vertex back to theta 0, repeating the first position
                // exactly while its u is 1, so u runs 0 to 1 around the ring.
                float theta = (float) (j % slices * (2.0 * Math.PI) * sliceStep);
                float u_texcoord = j * sliceStep;
                double ringRadius = radius * sinPhi;

                float x = (float) (ringRadius * Math.sin(theta));
                float y = (float) -(ringRadius * Math.cos(theta));
                float z = radius * cosPhi;

                // Position
                positionList.add(x);
                positionList.add(y);
                positionList.add(z);

                uvList.add(u_texcoord);
                uvList.add(v_texcoord);
            }
        }

        for (int i = 0; i < stacks - 1; i++) {
            for (int j = 0; j < slices; j++) {
                // Vertex j of ring i sits at i * (slices + 1) + j; p1 and p2 are on ring i, p4 and
                // p3 below on ring i + 1. Indices past 32767 become negative shorts. Example:
                // stacks 3 and slices 4 give 15 vertices and 48 indices.
                short p1 = (short) (i * (slices + 1) + j);
                short p2 = (short) (i * (slices + 1) + j + 1);
                short p3 = (short) ((i + 1) * (slices + 1) + j + 1);
                short p4 = (short) ((i + 1) * (slices + 1) + j);

                // The quad is split along the p1-p3 diagonal into two triangles listed in the same
                // rotational order.
                indexList.add(p1);
                indexList.add(p2);
                indexList.add(p3);

                indexList.add(p1);
                indexList.add(p3);
                indexList.add(p4);
            }
        }

        // Boxed lists are unboxed one by one into primitive arrays: 3 position floats and 2 uv
        // floats per vertex.
        float[] vertices = new float[positionList.size()];
        float[] uvs = new float[uvList.size()];
        short[] indices = new short[indexList.size()];

        for (int i = 0; i < positionList.size(); i++) {
            vertices[i] = positionList.get(i);
        }
        for (int i = 0; i < uvList.size(); i++) {
            uvs[i] = uvList.get(i);
        }
        for (int i = 0; i < indexList.size(); i++) {
            indices[i] = indexList.get(i);
        }


        return new MeshData(vertices, uvs, indices);
    }

    /**
     * Same rings and indices as createSphere, but the pole is the y axis and rings lie in the x-z
     * plane with theta 0 along +x.
     */
    public static MeshData createSphereOffsetUv(float radius, int stacks, int slices) {
        List<Float> positionList = new ArrayList<>();
        List<Float> uvList = new ArrayList<>();
        List<Short> indexList = new ArrayList<>();
        float stackStep = 1.0f / (stacks - 1);
        float sliceStep = 1.0f / slices;

        for (int i = 0; i < stacks; i++) {
            float phi = (float) (i * Math.PI * stackStep);
            float v_texcoord = i * stackStep;
            float sinPhi = (float) Math.sin(phi);
            float cosPhi = (float) Math.cos(phi);

            for (int j = 0; j <= slices; j++) {
                float theta = (float) (j % slices * (2.0 * Math.PI) * sliceStep);
                float u_texcoord = j * sliceStep;
                double ringRadius = radius * sinPhi;

                float x = (float) (ringRadius * Math.cos(theta));
                float y = radius * cosPhi;
                float z = (float) (ringRadius * Math.sin(theta));

                // Position
                positionList.add(x);
                positionList.add(y);
                positionList.add(z);

                // shift u by a quarter turn
                uvList.add(((u_texcoord - 0.25f) % 1.0f));
                uvList.add(v_texcoord);
            }
        }

        for (int i = 0; i < stacks - 1; i++) {
            for (int j = 0; j < slices; j++) {
                short p1 = (short) (i * (slices + 1) + j);
                short p2 = (short) (i * (slices + 1) + j + 1);
                short p3 = (short) ((i + 1) * (slices + 1) + j + 1);
                short p4 = (short) ((i + 1) * (slices + 1) + j);

                indexList.add(p1);
                indexList.add(p2);
                indexList.add(p3);

                indexList.add(p1);
                indexList.add(p3);
                indexList.add(p4);
            }
        }

        float[] vertices = new float[positionList.size()];
        float[] uvs = new float[uvList.size()];
        short[] indices = new short[indexList.size()];

        for (int i = 0; i < positionList.size(); i++) {
            vertices[i] = positionList.get(i);
        }
        for (int i = 0; i < uvList.size(); i++) {
            uvs[i] = uvList.get(i);
        }
        for (int i = 0; i < indexList.size(); i++) {
            indices[i] = indexList.get(i);
        }

        return new MeshData(vertices, uvs, indices);
    }

    /**
     * Pole on z like createSphere, but theta 0 points along +x and the ring turns toward +y; the
     * uv values are unchanged.
     */
    public static MeshData createSphereSwappedUv(float radius, int stacks, int slices) {
        List<Float> positionList = new ArrayList<>();
        List<Float> uvList = new ArrayList<>();
        List<Short> indexList = new ArrayList<>();
        float stackStep = 1.0f / (stacks - 1);
        float sliceStep = 1.0f / slices;

        for (int i = 0; i < stacks; i++) {
            float phi = (float) (i * Math.PI * stackStep);
            float v_texcoord = i * stackStep;
            float sinPhi = (float) Math.sin(phi);
            float cosPhi = (float) Math.cos(phi);

            for (int j = 0; j <= slices; j++) {
                float theta = (float) (j % slices * (2.0 * Math.PI) * sliceStep);
                float u_texcoord = j * sliceStep;
                double ringRadius = radius * sinPhi;

                float x = (float) (ringRadius * Math.cos(theta));
                float y = (float) (ringRadius * Math.sin(theta));
                float z = radius * cosPhi;

                // Position
                positionList.add(x);
                positionList.add(y);
                positionList.add(z);

                uvList.add(u_texcoord);
                uvList.add(v_texcoord);
            }
        }

        for (int i = 0; i < stacks - 1; i++) {
            for (int j = 0; j < slices; j++) {
                short p1 = (short) (i * (slices + 1) + j);
                short p2 = (short) (i * (slices + 1) + j + 1);
                short p3 = (short) ((i + 1) * (slices + 1) + j + 1);
                short p4 = (short) ((i + 1) * (slices + 1) + j);

                indexList.add(p1);
                indexList.add(p2);
                indexList.add(p3);

                indexList.add(p1);
                indexList.add(p3);
                indexList.add(p4);
            }
        }

        float[] vertices = new float[positionList.size()];
        float[] uvs = new float[uvList.size()];
        short[] indices = new short[indexList.size()];

        for (int i = 0; i < positionList.size(); i++) {
            vertices[i] = positionList.get(i);
        }
        for (int i = 0; i < uvList.size(); i++) {
            uvs[i] = uvList.get(i);
        }
        for (int i = 0; i < indexList.size(); i++) {
            indices[i] = indexList.get(i);
        }

        return new MeshData(vertices, uvs, indices);
    }

    /**
     * Writes from each buffer's current position and rewinds both at the end. With numStacks + 1
     * rings of numSlices + 1 unit-radius vertices, vertexBuffer needs (numStacks + 1) * (numSlices
     * + 1) * 3 floats and indexBuffer numStacks * numSlices * 6 shorts, else put throws
     * BufferOverflowException; 2 stacks and 4 slices need 45 and 48.
     */
    public static void fillSphereBuffers(FloatBuffer vertexBuffer, ShortBuffer indexBuffer, int numStacks, int numSlices) {
        for (int i = 0; i <= numStacks; i++) {
            // y holds the polar angle, z its cosine and X its sine, the ring radius; dividing by
            // numStacks puts the last ring on the opposite pole.
            float y = (float) (Math.PI * i / numStacks);
            float z = (float) Math.cos(y);
            float X = (float) Math.sin(y);
            for (int j = 0; j <= numSlices; j++) {
                // Not folded with %, so the last vertex of each ring sits at 2 pi and matches the
                // first only to within float rounding.
                float x = (float) (2 * Math.PI * j / numSlices);
                float s = (float) Math.cos(x) * X;
                float t = (float) Math.sin(x) * X;
                vertexBuffer.put(s);
                vertexBuffer.put(t);
                vertexBuffer.put(z);
            }
        }

        // Vertices per ring; adding it moves an index to the same column on the next ring.
        int jumpThreshold = numSlices + 1;
        for (int V1 = 0; V1 < numStacks; V1++) {
            int V2 = V1 * jumpThreshold;
            for (int n = 0; n < numSlices; n++) {
                // Each quad gives triangles (n, n below, n + 1) and (n below, n + 1 below, n + 1).
                indexBuffer.put((short) (V2 + n));
                indexBuffer.put((short) (V2 + n + jumpThreshold));
                indexBuffer.put((short) (V2 + n + 1));
                indexBuffer.put((short) (V2 + n + jumpThreshold));
                indexBuffer.put((short) (V2 + n + jumpThreshold + 1));
                indexBuffer.put((short) (V2 + n + 1));
            }
        }

        vertexBuffer.position(0);
        indexBuffer.position(0);
    }

    /**
     * x,y,z triples, u,v pairs and triangle indices into the vertex list; the constructor stores
     * the passed arrays without copying.
     */
    public static class MeshData {
        public float[] vertices;
        public float[] texCoords;
        public short[] indices;

        public MeshData(float[] v, float[] t, short[] i) {
            vertices = v;
            texCoords = t;
            indices = i;
        }
    }
}

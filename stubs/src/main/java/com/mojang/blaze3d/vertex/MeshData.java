// Stand-in for Mojang's MeshData: a built mesh, known by its vertex count.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final int vertexCount;

    public MeshData(int vertexCount) {
        this.vertexCount = vertexCount;
    }

    public int vertexCount() {
        return vertexCount;
    }

    @Override
    public void close() {
    }
}

// Stand-in for Mojang's BufferBuilder: counts the vertices it is given.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private int vertices;

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    public MeshData build() {
        return vertices == 0 ? null : new MeshData(vertices);
    }
}

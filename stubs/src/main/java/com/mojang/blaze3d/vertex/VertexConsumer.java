// Stand-in for Mojang's VertexConsumer: takes vertices; the stand-in only counts them.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        return addVertex(x, y, z);
    }

    default VertexConsumer setColor(int r, int g, int b, int a) {
        return this;
    }
}

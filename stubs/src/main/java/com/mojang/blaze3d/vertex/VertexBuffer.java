// Stand-in for Mojang's VertexBuffer: keeps the uploaded vertex count and counts it on each draw.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    public enum Usage { STATIC }

    private int vertexCount = -1;

    public VertexBuffer(Usage usage) {
    }

    public void bind() {
    }

    public static void unbind() {
    }

    public void upload(MeshData mesh) {
        vertexCount = mesh.vertexCount();
        mesh.close();
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        if (vertexCount > 0) BufferUploader.drawnVertices += vertexCount;
    }

    /**
     * True before the first upload here too; Minecraft's is false until close.
     */
    public boolean isInvalid() {
        return vertexCount < 0;
    }

    @Override
    public void close() {
        vertexCount = -1;
    }
}

// Stand-in for Mojang's BufferUploader: "draws" a mesh by adding its vertices to a frame counter.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    // Stand-in only: vertices drawn since the host last reset it.
    public static long drawnVertices;

    public static void drawWithShader(MeshData mesh) {
        drawnVertices += mesh.vertexCount();
        mesh.close();
    }
}

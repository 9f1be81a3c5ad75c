// Stand-in for Mojang's VertexFormat: an opaque format plus the primitive modes.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode { TRIANGLES }
}

// Stand-in for Mojang's DefaultVertexFormat: the vertex formats this mod names.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat();
}

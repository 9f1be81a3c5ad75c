// Stand-in for Mojang's GlStateManager: only the blend factor enums this mod names.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public enum SourceFactor { ONE, SRC_ALPHA }

    public enum DestFactor { ONE, ONE_MINUS_SRC_ALPHA }
}

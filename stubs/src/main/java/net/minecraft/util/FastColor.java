// Stand-in for Minecraft's FastColor: only what this mod calls.
package net.minecraft.util;

public final class FastColor {
    public static final class ARGB32 {
        public static int alpha(int c) { return c >>> 24; }

        public static int red(int c) { return c >> 16 & 0xFF; }

        public static int green(int c) { return c >> 8 & 0xFF; }

        public static int blue(int c) { return c & 0xFF; }

        public static int color(int a, int r, int g, int b) { return a << 24 | r << 16 | g << 8 | b; }

        public static int color(int alpha, int rgb) { return alpha << 24 | rgb & 0xFFFFFF; }

        public static int lerp(float t, int a, int b) {
            return color(Mth.floor(Mth.lerp(t, alpha(a), alpha(b))), Mth.floor(Mth.lerp(t, red(a), red(b))),
                    Mth.floor(Mth.lerp(t, green(a), green(b))), Mth.floor(Mth.lerp(t, blue(a), blue(b))));
        }
    }
}

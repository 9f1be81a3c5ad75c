// Stand-in for Minecraft's RandomSource: only what this mod calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            public int nextInt(int bound) { return r.nextInt(bound); }
            public int nextInt() { return r.nextInt(); }
            public long nextLong() { return r.nextLong(); }
            public double nextDouble() { return r.nextDouble(); }
            public float nextFloat() { return r.nextFloat(); }
            public boolean nextBoolean() { return r.nextBoolean(); }
        };
    }

    /**
     * Seeded from System.nanoTime alone here; Minecraft's create() also mixes a seed uniquifier
     * into the time.
     */
    static RandomSource create() { return create(System.nanoTime()); }

    int nextInt(int bound);

    int nextInt();

    long nextLong();

    double nextDouble();

    float nextFloat();

    boolean nextBoolean();
}

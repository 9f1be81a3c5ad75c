package com.solsaren.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * GPU cache of the procedural spell meshes, uploaded once into vanilla {@code VertexBuffer}s. Every
 * piece is built around the local origin, in roughly a unit box, emitted as white
 * {@code POSITION_COLOR} triangles so the shader can tint it. Buffers are built lazily on first use on
 * the render thread and {@linkplain #closeAll released} on request.
 */
public final class SpellMeshes {

    public static final SpellMeshes PLASMA = new SpellMeshes(b -> sphere(b, 24, 14, 0.30F, 0.95F, true));
    public static final SpellMeshes SHELL = new SpellMeshes(b -> sphere(b, 24, 14, 0.45F, 0.45F, false));
    public static final SpellMeshes CONE = new SpellMeshes(b -> cone(b, 0, 0, 0, 1, 0, 0, 1, 18, 0.95F));
    public static final SpellMeshes TAIL = new SpellMeshes(SpellMeshes::tail);
    public static final SpellMeshes BEAM = new SpellMeshes(b -> beam(b, 3, 1F));
    public static final SpellMeshes CORE = new SpellMeshes(b -> beam(b, 4, 0.55F));
    public static final SpellMeshes DOME = new SpellMeshes(b -> dome(b, 28, 10));
    public static final SpellMeshes SPIKES = new SpellMeshes(SpellMeshes::spikes);
    public static final SpellMeshes BOLT = new SpellMeshes(b -> bolt(b, 14, 1374496523L, 0.050F));
    public static final SpellMeshes BOLT_B = new SpellMeshes(b -> bolt(b, 11, 625341585L, 0.035F));

    /**
     * closeAll() frees only what is listed here, so every new mesh constant must be added.
     */
    private static final SpellMeshes[] ALL = {PLASMA, SHELL, CONE, TAIL, BEAM, CORE, DOME, SPIKES, BOLT, BOLT_B};

    private final MeshBuilder builder;

    @Nullable
    private VertexBuffer buffer;

    private SpellMeshes(MeshBuilder builder) {
        this.builder = builder;
    }

    /** Binds this mesh's buffer and draws it with the given shader, transforming it by {@code pose}. */
    public void draw(Matrix4f pose, Matrix4f projection, ShaderInstance shader) {
        VertexBuffer vertexBuffer = buffer();
        if (vertexBuffer == null) {
            return;
        }
        vertexBuffer.bind();
        vertexBuffer.drawWithShader(pose, projection, shader);
        VertexBuffer.unbind();
    }

    /** The cached buffer, building and uploading it on first call — or {@code null} if it can't be built yet. */
    @Nullable
    private VertexBuffer buffer() {
        // The cached buffer is reused until it reports itself invalid; then the mesh is rebuilt
        // from scratch.
        if (buffer != null && !buffer.isInvalid()) {
            return buffer;
        }
        // The lazy build below creates GPU buffers, so it must run on the render thread.
        if (!RenderSystem.isOnRenderThread()) {
            // Off the render thread nothing is built or cached, so draw() silently skips this
            // call.
            return null;
        }
        BufferBuilder bufferBuilder = Tesselator.getInstance()
                .begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        builder.build(bufferBuilder);
        MeshData mesh = bufferBuilder.build();
        // A build with no vertices yields null; the field stays null, so the next call tries
        // again.
        if (mesh == null) {
            return null;
        }
        VertexBuffer created = new VertexBuffer(VertexBuffer.Usage.STATIC);
        created.bind();
        created.upload(mesh);
        VertexBuffer.unbind();
        // Cache only after a successful upload, so a failed build is retried instead of drawing a
        // half-made buffer.
        this.buffer = created;
        return created;
    }

    /** Frees every GPU buffer; they rebuild on demand if used again. */
    public static void closeAll() {
        for (SpellMeshes mesh : ALL) {
            if (mesh.buffer != null) {
                mesh.buffer.close();
                // Clearing the field is what makes the next buffer() call rebuild and re-upload.
                mesh.buffer = null;
            }
        }
    }

    // --- geometry builders ---

    @FunctionalInterface
    private interface MeshBuilder {
        void build(BufferBuilder b);
    }

    /** A lat/long sphere; if {@code swirl}, alpha varies over the surface for a boiling ball of plasma. */
    private static void sphere(BufferBuilder b, int lon, int lat, float low, float high, boolean swirl) {
        for (int i = 0; i < lat; i++) {
            // phi runs from -π/2 (bottom pole) to +π/2 (top). With lat=14 each band is π/14.
            float phi0 = (float) Math.PI * i / lat - (float) (Math.PI / 2);
            float phi1 = (float) Math.PI * (i + 1) / lat - (float) (Math.PI / 2);
            for (int j = 0; j < lon; j++) {
                float t0 = (float) (2 * Math.PI) * j / lon;
                float t1 = (float) (2 * Math.PI) * (j + 1) / lon;
                float a00 = swirlAlpha(t0, phi0, low, high, swirl);
                float a10 = swirlAlpha(t1, phi0, low, high, swirl);
                float a01 = swirlAlpha(t0, phi1, low, high, swirl);
                float a11 = swirlAlpha(t1, phi1, low, high, swirl);
                // Each lat/long cell becomes two triangles sharing the (t0,phi0)–(t1,phi1)
                // diagonal.
                vertex(b, point(t0, phi0, 0), point(t0, phi0, 1), point(t0, phi0, 2), a00);
                vertex(b, point(t1, phi0, 0), point(t1, phi0, 1), point(t1, phi0, 2), a10);
                vertex(b, point(t1, phi1, 0), point(t1, phi1, 1), point(t1, phi1, 2), a11);
                vertex(b, point(t0, phi0, 0), point(t0, phi0, 1), point(t0, phi0, 2), a00);
                vertex(b, point(t1, phi1, 0), point(t1, phi1, 1), point(t1, phi1, 2), a11);
                vertex(b, point(t0, phi1, 0), point(t0, phi1, 1), point(t0, phi1, 2), a01);
            }
        }
    }

    private static float swirlAlpha(float theta, float phi, float low, float high, boolean swirl) {
        if (!swirl) {
            return high;
        }
        // sin·cos stays in [-1, 1], so wave is in [0, 1]. PLASMA therefore varies between 0.30 and
        // 0.95.
        float wave = 0.5F + 0.5F * Mth.sin(theta * 3F + phi * 5F) * Mth.cos(phi * 3F - theta);
        return Mth.lerp(wave, low, high);
    }

    /**
     * This is a point on the unit sphere with Y up. Any axis other than 0 or 1 yields Z.
     */
    private static float point(float theta, float phi, int axis) {
        float c = Mth.cos(phi);
        return switch (axis) {
            case 0 -> Mth.cos(theta) * c;
            case 1 -> Mth.sin(phi);
            default -> Mth.sin(theta) * c;
        };
    }

    /** A cone from base disc (centred at {@code b*}, radius {@code radius}) to a tip, alpha fading to tip. */
    private static void cone(BufferBuilder b, float bx, float by, float bz, float tipY, float tipX, float tipZ,
                             float radius, int segments, float baseAlpha) {
        float step = (float) (2 * Math.PI) / segments;
        for (int i = 0; i < segments; i++) {
            float a0 = i * step;
            float a1 = (i + 1) * step;
            vertex(b, bx + Mth.cos(a0) * radius, by, bz + Mth.sin(a0) * radius, baseAlpha);
            vertex(b, bx + Mth.cos(a1) * radius, by, bz + Mth.sin(a1) * radius, baseAlpha);
            vertex(b, tipX, tipY, tipZ, 0F);
        }
    }

    /** A cluster of nine cones rising along +Y, opaque at their bases and fading out to their tips. */
    private static void tail(BufferBuilder b) {
        int tongues = 9;
        for (int i = 0; i < tongues; i++) {
            float a = i * (float) (2 * Math.PI) / tongues;
            float c = Mth.cos(a);
            float s = Mth.sin(a);
            // The length falls in [0.55, 1.0]. 2.399 rad is close to the golden angle, which
            // spreads lengths unevenly.
            float length = 0.55F + 0.45F * (0.5F + 0.5F * Mth.sin(i * 2.399F));
            // The spread cycles 0.12, 0.22, 0.32 with i % 3.
            float spread = 0.12F + 0.10F * (i % 3);
            // Tongue 0 is the wide central one at the origin; the others ring it at 0.32.
            float radius = i == 0 ? 0.42F : 0.20F + 0.05F * (i % 3);
            float cx = c * (i == 0 ? 0F : 0.32F);
            float cz = s * (i == 0 ? 0F : 0.32F);
            float step = 0.62831855F; // 2π / 10
            // Each tip leans outward along its tongue's own direction; tongue 0 leans toward +X.
            float tx = c * spread * length;
            float tz = s * spread * length;
            for (int k = 0; k < 10; k++) {
                float a0 = k * step;
                float a1 = (k + 1) * step;
                vertex(b, cx + Mth.cos(a0) * radius, 0F, cz + Mth.sin(a0) * radius, 0.85F);
                vertex(b, cx + Mth.cos(a1) * radius, 0F, cz + Mth.sin(a1) * radius, 0.85F);
                vertex(b, cx + tx, length, cz + tz, 0F);
            }
        }
    }

    /**
     * A beam "hull" along +Y: {@code sheets} crossed strips from bottom (y=0) to top (y=1), each giving a
     * solid centreline (alpha 1) with faded side edges. Crossing a few strips gives a volume from any angle.
     */
    private static void beam(BufferBuilder b, int sheets, float edgeHardness) {
        for (int sheet = 0; sheet < sheets; sheet++) {
            // Angles span only 0..π because each strip already crosses the axis both ways. With 3
            // sheets they are 0°, 60° and 120°.
            float angle = (float) Math.PI * sheet / sheets;
            float dx = Mth.cos(angle);
            float dz = Mth.sin(angle);
            // Outward offsets across the rod: -1 (edge) … 0 (centreline) … +1 (edge), alpha 0,1,0.
            float[] offsets = {-1F, 0F, 1F};
            float[] alpha = {0F, 1F, 0F};
            for (int i = 0; i < 2; i++) {
                float o0 = offsets[i];
                float o1 = offsets[i + 1];
                float a0 = alpha[i];
                float a1 = alpha[i + 1];
                // a hardness below 1 narrows the strip
                if (edgeHardness < 1F) {
                    o0 *= edgeHardness;
                    o1 *= edgeHardness;
                }
                // quad between offset columns o0,o1 across Y 0..1
                vertex(b, dx * o0, 0F, dz * o0, a0);
                vertex(b, dx * o1, 0F, dz * o1, a1);
                vertex(b, dx * o1, 1F, dz * o1, a1);
                vertex(b, dx * o0, 0F, dz * o0, a0);
                vertex(b, dx * o1, 1F, dz * o1, a1);
                vertex(b, dx * o0, 1F, dz * o0, a0);
            }
        }
    }

    /** An upper hemisphere: alpha fades from 0.75 at the base ring to 0.25 at the top. */
    private static void dome(BufferBuilder b, int lon, int lat) {
        for (int i = 0; i < lat; i++) {
            // phi stops at π/2, so only the upper half is built. The top band closes at the pole
            // without a cap.
            float phi0 = (float) (Math.PI / 2) * i / lat;
            float phi1 = (float) (Math.PI / 2) * (i + 1) / lat;
            // The alpha steps down 0.50/lat per band. With lat=10 it drops 0.05 per band, from
            // 0.75 to 0.25.
            float al0 = 0.75F - 0.50F * i / lat;
            float al1 = 0.75F - 0.50F * (i + 1) / lat;
            for (int j = 0; j < lon; j++) {
                float t0 = (float) (2 * Math.PI) * j / lon;
                float t1 = (float) (2 * Math.PI) * (j + 1) / lon;
                vertex(b, point(t0, phi0, 0), point(t0, phi0, 1), point(t0, phi0, 2), al0);
                vertex(b, point(t1, phi0, 0), point(t1, phi0, 1), point(t1, phi0, 2), al0);
                vertex(b, point(t1, phi1, 0), point(t1, phi1, 1), point(t1, phi1, 2), al1);
                vertex(b, point(t0, phi0, 0), point(t0, phi0, 1), point(t0, phi0, 2), al0);
                vertex(b, point(t1, phi1, 0), point(t1, phi1, 1), point(t1, phi1, 2), al1);
                vertex(b, point(t0, phi1, 0), point(t0, phi1, 1), point(t0, phi1, 2), al1);
            }
        }
    }

    /**
     * Spikes: a fixed set of cones around the origin on the ground plane, their heights varied by a
     * deterministic seed so they look scattered, each tapering to a point.
     */
    private static void spikes(BufferBuilder b) {
        int count = 14;
        long state = 0x9E3779B9L;
        for (int i = 0; i < count; i++) {
            // This is a 64-bit linear congruential step; overflow wraps, as intended.
            state = state * 6364136223846793005L + 1442695040888963407L;
            // Spikes 0–5 sit at the centre (ring 0), 6–9 at 0.45 and 10–13 at 0.85.
            float ring = i < 6 ? 0F : i < 10 ? 0.45F : 0.85F; // distance from the centre
            float a = i * 2.399F;
            // Bits 40–47 give 0..255, so the height is 0.55..1.0 before the ring penalty. The
            // outer ring loses 0.255, giving 0.295..0.745.
            float height = 0.55F + 0.45F * (((state >>> 40) & 0xFF) / 255F) - ring * 0.30F;
            // The radius is 0.13 at the centre, 0.112 on the middle ring and 0.096 on the outer
            // ring.
            float radius = 0.13F - ring * 0.04F;
            cone(b, Mth.cos(a) * ring, 0F, Mth.sin(a) * ring, height,
                    Mth.cos(a) * ring + Mth.cos(a) * 0.05F, Mth.sin(a) * ring + Mth.sin(a) * 0.05F, radius, 5, 0.95F);
        }
    }

    /** A jagged lightning bolt zig-zagging up +Y as two crossed opaque strips. */
    private static void bolt(BufferBuilder b, int steps, long seed, float halfWidth) {
        // A fixed seed gives the same bolt shape on every rebuild. BOLT and BOLT_B differ only by
        // seed, step count and width.
        long state = seed;
        float x = 0F;
        float z = 0F;
        for (int i = 0; i < steps; i++) {
            state = state * 6364136223846793005L + 1442695040888963407L;
            // Ten bits give 0..1023, so this lands in [-0.25, 0.25]. The last step is forced to 0,
            // so every bolt ends on the Y axis at y=1, as it starts at the origin.
            float nx = ((((state >>> 33) & 0x3FF) / 1023F) - 0.5F) * 0.5F * (i == steps - 1 ? 0F : 1F);
            state = state * 6364136223846793005L + 1442695040888963407L;
            float nz = ((((state >>> 33) & 0x3FF) / 1023F) - 0.5F) * 0.5F * (i == steps - 1 ? 0F : 1F);
            float y0 = (float) i / steps;
            float y1 = (float) (i + 1) / steps;
            // a thin quad between the two segment endpoints
            vertex(b, x - halfWidth, y0, z, 1F);
            vertex(b, x + halfWidth, y0, z, 1F);
            vertex(b, nx + halfWidth, y1, nz, 1F);
            vertex(b, x - halfWidth, y0, z, 1F);
            vertex(b, nx + halfWidth, y1, nz, 1F);
            vertex(b, nx - halfWidth, y1, nz, 1F);
            // cross strip perpendicular to the first, so the bolt has volume from the side too
            vertex(b, x, y0, z - halfWidth, 1F);
            vertex(b, x, y0, z + halfWidth, 1F);
            vertex(b, nx, y1, nz + halfWidth, 1F);
            vertex(b, x, y0, z - halfWidth, 1F);
            vertex(b, nx, y1, nz + halfWidth, 1F);
            vertex(b, nx, y1, nz - halfWidth, 1F);
            // The next segment starts where this one ended, which keeps the bolt unbroken.
            x = nx;
            z = nz;
        }
    }

    private static void vertex(BufferBuilder b, float x, float y, float z, float alpha) {
        // Alpha is rounded then clamped to 0..255. For example, 0.95 becomes 242 and 0.85 becomes
        // 217.
        b.addVertex(x, y, z).setColor(255, 255, 255, Mth.clamp(Math.round(alpha * 255F), 0, 255));
    }
}

// Stand-in for Minecraft's ComponentSerialization: a stream codec that keeps a component's structure.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class ComponentSerialization {
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    /**
     * Uses its own layout, not vanilla's NBT encoding; a Component that isn't a MutableComponent
     * goes out as a literal of its plain string, losing style and siblings, and non-Component
     * arguments come back as strings.
     */
    private static void write(FriendlyByteBuf buf, Component component) {
        MutableComponent c = component instanceof MutableComponent m ? m : Component.literal(component.getString());
        buf.writeBoolean(c.key != null);
        if (c.key == null) {
            buf.writeUtf(c.text, Integer.MAX_VALUE / 4);
        } else {
            buf.writeUtf(c.key);
            buf.writeBoolean(c.fallback != null);
            if (c.fallback != null) {
                buf.writeUtf(c.fallback);
            }
            buf.writeVarInt(c.args.length);
            for (Object arg : c.args) {
                buf.writeBoolean(arg instanceof Component);
                if (arg instanceof Component a) {
                    write(buf, a);
                } else {
                    buf.writeUtf(String.valueOf(arg));
                }
            }
        }
        int formats = 0;
        for (ChatFormatting format : c.formats) {
            formats |= 1 << format.ordinal();
        }
        buf.writeVarInt(formats);
        buf.writeBoolean(c.color != null);
        if (c.color != null) {
            buf.writeInt(c.color);
        }
        buf.writeVarInt(c.siblings.size());
        for (Component sibling : c.siblings) {
            write(buf, sibling);
        }
    }

    private static MutableComponent read(FriendlyByteBuf buf) {
        MutableComponent c;
        if (!buf.readBoolean()) {
            c = Component.literal(buf.readUtf(Integer.MAX_VALUE / 4));
        } else {
            String key = buf.readUtf();
            String fallback = buf.readBoolean() ? buf.readUtf() : null;
            Object[] args = new Object[buf.readVarInt()];
            for (int i = 0; i < args.length; i++) {
                args[i] = buf.readBoolean() ? read(buf) : buf.readUtf();
            }
            c = Component.translatableWithFallback(key, fallback, args);
        }
        int formats = buf.readVarInt();
        for (ChatFormatting format : ChatFormatting.values()) {
            if ((formats & 1 << format.ordinal()) != 0) {
                c.formats.add(format);
            }
        }
        if (buf.readBoolean()) {
            c.color = buf.readInt();
        }
        int siblings = buf.readVarInt();
        for (int i = 0; i < siblings; i++) {
            c.append(read(buf));
        }
        return c;
    }
}

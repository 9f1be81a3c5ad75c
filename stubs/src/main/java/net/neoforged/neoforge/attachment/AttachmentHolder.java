// Stand-in for NeoForge's AttachmentHolder: attachment storage, saving through serializers, copy on death.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.jetbrains.annotations.Nullable;

public abstract class AttachmentHolder implements IAttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    @Override
    public boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        T value = (T) attachments.get(type);
        if (value == null) {
            value = type.defaultValue.get();
            attachments.put(type, value);
        }
        return value;
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) {
        // Null data is stored as given here; NeoForge's setData rejects null data.
        return (T) attachments.put(type, data);
    }

    @Nullable
    public CompoundTag serializeAttachments(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<AttachmentType<?>, Object> e : attachments.entrySet()) {
            Tag data = write(e.getKey(), e.getValue(), provider);
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(e.getKey());
            if (data != null && id != null) {
                tag.put(id.toString(), data);
            }
        }
        return tag.isEmpty() ? null : tag;
    }

    public void deserializeAttachments(HolderLookup.Provider provider, CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse(key));
            if (type != null && type.serializer != null) {
                attachments.put(type, read(type, tag.get(key), provider));
            }
        }
    }

    // Copies the copyOnDeath attachments (or all serializable ones) to another holder through the serializer.
    public void copyAttachmentsTo(AttachmentHolder to, HolderLookup.Provider provider, boolean death) {
        for (Map.Entry<AttachmentType<?>, Object> e : attachments.entrySet()) {
            AttachmentType<?> type = e.getKey();
            Tag data = write(type, e.getValue(), provider);
            if (data != null && (type.copyOnDeath || !death)) {
                to.attachments.put(type, to.read(type, data, provider));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag write(AttachmentType<T> type, Object value, HolderLookup.Provider provider) {
        return type.serializer == null ? null : type.serializer.write((T) value, provider);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object read(AttachmentType<?> type, Tag data, HolderLookup.Provider provider) {
        return ((IAttachmentSerializer) type.serializer).read(this, data, provider);
    }
}

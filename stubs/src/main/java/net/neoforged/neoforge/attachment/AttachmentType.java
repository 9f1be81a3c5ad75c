// Stand-in for NeoForge's AttachmentType: only what this mod calls.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

public final class AttachmentType<T> {
    final Supplier<T> defaultValue;
    final IAttachmentSerializer<?, T> serializer;
    final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.serializer = builder.serializer;
        this.copyOnDeath = builder.copyOnDeath;
    }

    /**
     * Only a Supplier default is accepted here; NeoForge also offers a builder taking a function
     * of the holder.
     */
    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    public static class Builder<T> {
        private final Supplier<T> defaultValue;
        private IAttachmentSerializer<?, T> serializer;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(IAttachmentSerializer<?, T> serializer) {
            this.serializer = serializer;
            return this;
        }

        public Builder<T> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}

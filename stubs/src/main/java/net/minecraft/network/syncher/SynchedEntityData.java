// Stand-in for Minecraft's SynchedEntityData: an entity's defined values, kept per entity object.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private static int nextId;
    private final Map<EntityDataAccessor<?>, Object> values;

    private SynchedEntityData(Map<EntityDataAccessor<?>, Object> values) {
        this.values = values;
    }

    /**
     * Ids come from one counter shared by every class, while vanilla numbers each entity class's
     * ids on from its superclass's.
     */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(nextId++, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor)) {
            throw new IllegalArgumentException("Undefined entity data " + accessor.id());
        }
        return (T) values.get(accessor);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        get(accessor);
        values.put(accessor, value);
    }

    // Stand-in only: the entity data packet; takes every value another entity's data holds.
    public void assignFrom(SynchedEntityData from) {
        values.putAll(from.values);
    }

    public static class Builder {
        private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

        public Builder(Object holder) {
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            values.put(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(values);
        }
    }
}

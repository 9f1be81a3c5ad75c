// Stand-in for Minecraft's EntityDataSerializers: the serializers this mod uses.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() {
    };
}

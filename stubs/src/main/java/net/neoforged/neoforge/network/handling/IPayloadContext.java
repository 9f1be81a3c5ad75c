// Stand-in for NeoForge's IPayloadContext: the receiving side's player and work queue.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    void reply(CustomPacketPayload payload);

    default CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }

    default void disconnect(Component reason) {
        System.out.println("[disconnect] " + reason.getString());
    }
}

// Stand-in for FML's ParallelDispatchEvent: setup events whose enqueued work runs after the post.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        this.work.add(() -> {
            work.run();
            future.complete(null);
        });
        return future;
    }

    // Stand-in only: run the enqueued work in order (the loader calls this after posting).
    public void runEnqueuedWork() {
        work.forEach(Runnable::run);
        work.clear();
    }
}

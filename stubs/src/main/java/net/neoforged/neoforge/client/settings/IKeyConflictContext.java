// Stand-in for NeoForge's IKeyConflictContext: when a key mapping is active.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();
}

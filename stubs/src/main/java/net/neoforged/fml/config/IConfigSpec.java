// Stand-in for FML's IConfigSpec: a config that can be loaded.
package net.neoforged.fml.config;

public interface IConfigSpec {
    // Stand-in only: reset to defaults and mark loaded (the loader's "read the file").
    void load();
}

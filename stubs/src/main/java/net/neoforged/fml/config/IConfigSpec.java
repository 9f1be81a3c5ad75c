// Stand-in for FML's IConfigSpec: a config that can be loaded.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    // Stand-in only: read the values from the config file and mark loaded (the loader's part).
    void load(Path file);
}

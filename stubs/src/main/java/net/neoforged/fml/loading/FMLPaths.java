// Stand-in for FML's FMLPaths: the config directory (system property standin.configDir, default ./config).
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    CONFIGDIR;

    public Path get() {
        return Paths.get(System.getProperty("standin.configDir", "config"));
    }
}

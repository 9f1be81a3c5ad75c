// Stand-in for FML's ModConfig: a registered config of one type, with its file name.
package net.neoforged.fml.config;

import java.util.Locale;

public class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec) {
        // The file name stays null here; FML gives a config registered without a name a default
        // built from the mod id and the type's extension.
        this(type, spec, null);
    }

    public ModConfig(Type type, IConfigSpec spec, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    public enum Type {
        /**
         * Only CLIENT and SERVER exist here; FML's Type also has COMMON.
         */
        CLIENT, SERVER;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}

// Stand-in for FML's ModConfig: a registered config of one type.
package net.neoforged.fml.config;

public class ModConfig {
    private final Type type;
    private final IConfigSpec spec;

    public ModConfig(Type type, IConfigSpec spec) {
        this.type = type;
        this.spec = spec;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public enum Type {
        CLIENT, SERVER
    }
}

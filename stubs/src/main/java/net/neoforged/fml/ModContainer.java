// Stand-in for FML's ModContainer: mod info, registered configs and extension points.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModContainer {
    private final String modId;
    private final IModInfo info;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Object> extensions = new HashMap<>();

    // Stand-in only: a loaded mod with the given id, version and mod bus.
    public ModContainer(String modId, String version, IEventBus eventBus) {
        this.modId = modId;
        ArtifactVersion v = new DefaultArtifactVersion(version);
        // The mod info holds only the version, parsed from the given string, unlike a real loaded
        // mod's full metadata.
        this.info = () -> v;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public IModInfo getModInfo() {
        return info;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec configSpec) {
        configs.add(new ModConfig(type, configSpec, modId + "-" + type.extension() + ".toml"));
    }

    // Stand-in only: the configs registered so far.
    public List<ModConfig> getConfigs() {
        return configs;
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> point, T extension) {
        extensions.put(point, extension);
    }

    @SuppressWarnings("unchecked")
    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable((T) extensions.get(point));
    }
}

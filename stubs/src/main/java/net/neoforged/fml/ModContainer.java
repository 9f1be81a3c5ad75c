// Stand-in for FML's ModContainer: mod info, registered configs and extension points.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModContainer {
    private final IModInfo info;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Object> extensions = new HashMap<>();

    // Stand-in only: a loaded mod with the given version.
    public ModContainer(String version) {
        ArtifactVersion v = new DefaultArtifactVersion(version);
        this.info = () -> v;
    }

    public IModInfo getModInfo() {
        return info;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec configSpec) {
        configs.add(new ModConfig(type, configSpec));
    }

    // Stand-in only: the configs registered so far.
    public List<ModConfig> getConfigs() {
        return configs;
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> point, T extension) {
        extensions.put(point, extension);
    }
}

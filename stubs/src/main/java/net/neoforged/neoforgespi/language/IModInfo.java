// Stand-in for NeoForge SPI's IModInfo: only the mod's version.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    ArtifactVersion getVersion();
}

package com.solsaren.config;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** A server config file edited by hand is read at the next start; a bad value falls back to its default. */
class ConfigFileTest {
    @Test
    void editedValuesAreReadAndBadOnesFallBack() throws IOException {
        Path dir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "config");
        Files.writeString(dir.resolve("mana_awakened-server.toml"),
                "[mana]\ncapacityMultiplier = 0.001\n[core]\nstartCore = 250\nfirstThreshold = \"lots\"\n");
        System.setProperty("standin.configDir", dir.toString());
        String mana = new Play().run("/mana");
        assertTrue(mana.contains("Mana: 0 / 250 (0%)") && mana.contains("Threshold 500 ·"), mana);
        assertTrue(Files.readString(dir.resolve("mana_awakened-server.toml")).contains("firstThreshold = 500.0"));
    }
}

/*
 * Reads the NeoForge mod descriptor from the classpath as plain text and checks it with regular
 * expressions rather than a TOML parser. The first [[mods]] block must carry this mod's id under
 * the javafml loader. Every dependency block found must belong to this mod, and the required ones
 * must include neoforge, minecraft and playeranimator.
 */
package com.solsaren.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.SolsaRen;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The loader's mod descriptor names this mod and hangs every dependency on it. */
class ModsTomlTest {
    @Test
    void descriptorNamesTheModAndItsDependencies() throws Exception {
        String toml;
        try (InputStream in = ModsTomlTest.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // modId must be on the line straight after the [[mods]] header, or find fails.
        Matcher mods = Pattern.compile("(?m)^\\[\\[mods]]\\s*\\nmodId=\"([^\"]+)\"").matcher(toml);
        assertTrue(mods.find(), toml);
        assertEquals(SolsaRen.MOD_ID, mods.group(1));
        assertTrue(toml.contains("modLoader=\"javafml\""));

        Set<String> owners = new TreeSet<>();
        Set<String> required = new TreeSet<>();
        // Group 1 is the owner in the header, group 2 the dependency id, group 3 its type. modId
        // and type must be the two lines right after the header in that order, or the block is
        // silently skipped.
        Matcher deps = Pattern.compile("\\[\\[dependencies\\.([^]]+)]]\\s*\\nmodId=\"([^\"]+)\"\\s*\\ntype=\"([^\"]+)\"").matcher(toml);
        while (deps.find()) {
            owners.add(deps.group(1));
            if (deps.group(3).equals("required")) required.add(deps.group(2));
        }
        assertEquals(Set.of(SolsaRen.MOD_ID), owners);
        assertTrue(required.containsAll(Set.of("neoforge", "minecraft", "playeranimator")), required.toString());
    }
}

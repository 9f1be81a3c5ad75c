// Stand-in for Minecraft's Language: en_us strings from every assets/<ns>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public abstract class Language {
    private static Language instance;
    private final Map<String, String> strings = new HashMap<>();

    /**
     * Always returns this classpath-built table; the game instead serves whichever language was
     * injected for the client's current selection.
     */
    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language() {};
            instance.load();
        }
        return instance;
    }

    public String getOrDefault(String key, String fallback) {
        return strings.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return strings.containsKey(key);
    }

    private void load() {
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                roots.add(Path.of(entry).toAbsolutePath().normalize());
            }
        }
        try {
            for (URL url : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
                String s = url.toString();
                if (s.startsWith("file:")) {
                    roots.add(Path.of(url.toURI()).getParent().normalize());
                } else if (s.startsWith("jar:file:")) {
                    roots.add(Path.of(new URL(s.substring(4, s.indexOf("!/"))).toURI()));
                }
            }
            for (Path root : roots) {
                if (Files.isDirectory(root.resolve("assets"))) {
                    try (Stream<Path> dirs = Files.list(root.resolve("assets"))) {
                        for (Path dir : dirs.sorted().toList()) {
                            Path file = dir.resolve("lang/en_us.json");
                            if (Files.isRegularFile(file)) {
                                try (InputStream in = Files.newInputStream(file)) {
                                    read(in);
                                }
                            }
                        }
                    }
                } else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        List<String> names = jar.stream().map(e -> e.getName())
                                .filter(n -> n.matches("assets/[^/]+/lang/en_us\\.json")).sorted().toList();
                        for (String name : names) {
                            try (InputStream in = jar.getInputStream(jar.getEntry(name))) {
                                read(in);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any unreadable or malformed file aborts loading with this exception, where the
            // game's default loader logs the problem and goes on.
            throw new IllegalStateException("Cannot load en_us language files", e);
        }
    }

    private void read(InputStream in) {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                strings.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bad language file", e);
        }
    }
}

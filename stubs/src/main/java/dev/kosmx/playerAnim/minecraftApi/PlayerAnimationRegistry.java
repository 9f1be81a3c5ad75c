// Stand-in for playerAnimator's PlayerAnimationRegistry: clips from assets/<ns>/player_animation/*.json on the classpath.
package dev.kosmx.playerAnim.minecraftApi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.kosmx.playerAnim.api.IPlayable;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PlayerAnimationRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlayerAnimationRegistry.class);
    private static final Pattern CLIP = Pattern.compile("assets/([^/]+)/player_animation/([^/]+)\\.json");
    private static final Map<ResourceLocation, IPlayable> ANIMATIONS = new HashMap<>();

    static {
        // playerAnimator fills its registry from the resource manager on each resource reload, so
        // resource packs count; this reads the classpath once, when the class is first used.
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                scan(Paths.get(entry));
            }
        }
        try {
            Enumeration<URL> roots = PlayerAnimationRegistry.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (url.getProtocol().equals("file")) {
                    scan(Paths.get(url.toURI()).getParent());
                } else if (url.getProtocol().equals("jar")) {
                    scan(Paths.get(((JarURLConnection) url.openConnection()).getJarFileURL().toURI()));
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Could not list player animations: {}", e.toString());
        }
    }

    public static IPlayable getAnimation(ResourceLocation id) {
        return ANIMATIONS.get(id);
    }

    private static void scan(Path root) {
        try {
            if (Files.isDirectory(root.resolve("assets"))) {
                try (Stream<Path> files = Files.walk(root.resolve("assets"), 3)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        String name = root.relativize(file).toString().replace(File.separatorChar, '/');
                        Matcher m = CLIP.matcher(name);
                        if (m.matches()) {
                            try (InputStream in = Files.newInputStream(file)) {
                                load(m, in);
                            }
                        }
                    }
                }
            } else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (JarEntry e : (Iterable<JarEntry>) jar.stream()::iterator) {
                        Matcher m = CLIP.matcher(e.getName());
                        if (m.matches()) {
                            try (InputStream in = jar.getInputStream(e)) {
                                load(m, in);
                            }
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not read player animations from {}: {}", root, e.toString());
        }
    }

    private static void load(Matcher m, InputStream in) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(m.group(1), m.group(2));
        // In playerAnimator the resource manager's pack order picks the copy; here the first copy
        // found for an id wins.
        if (ANIMATIONS.containsKey(id)) {
            return;
        }
        try {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject emote = json.getAsJsonObject("emote");
            String name = json.has("name") ? json.get("name").getAsString() : m.group(2);
            // Only these four fields are read; playerAnimator's loader also builds the keyframes,
            // which this stub's clip does not hold.
            ANIMATIONS.put(id, new KeyframeAnimation(name, emote.get("endTick").getAsInt(),
                    emote.has("isLoop") && emote.get("isLoop").getAsBoolean(),
                    emote.has("returnTick") ? emote.get("returnTick").getAsInt() : 0));
        } catch (RuntimeException e) {
            LOGGER.warn("Bad player animation {}: {}", id, e.toString());
        }
    }
}

// Stand-in for Minecraft's tag loading: tag files from data/<ns>/tags/<kind>/ on the classpath plus a small vanilla table.
package net.minecraft.tags;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TagLoader {
    private static final Map<String, String[]> VANILLA = new HashMap<>();
    private static final Map<String, Map<ResourceLocation, List<String>>> FILES = new HashMap<>();
    private static final Map<TagKey<?>, Set<ResourceLocation>> RESOLVED = new ConcurrentHashMap<>();

    static {
        // Each built-in tag here holds far fewer entries than Minecraft's, such as a single log
        // and a single leaves block.
        block("minecraft:logs", "oak_log");
        block("minecraft:leaves", "oak_leaves");
        block("minecraft:dirt", "dirt", "grass_block", "podzol", "coarse_dirt", "mycelium", "moss_block", "mud");
        block("minecraft:sand", "sand");
        block("minecraft:ice", "ice", "packed_ice", "blue_ice", "frosted_ice");
        block("minecraft:base_stone_overworld", "stone");
        block("minecraft:base_stone_nether", "netherrack", "basalt", "blackstone");
        block("minecraft:replaceable", "air", "water", "lava", "short_grass", "dead_bush", "fire", "snow", "light");
        block("minecraft:stone_bricks", "stone_bricks", "mossy_stone_bricks", "cracked_stone_bricks");
        block("minecraft:fire", "fire");
        block("minecraft:crops", "wheat");
        block("minecraft:saplings", "oak_sapling");
        for (String ore : new String[] {"coal", "iron", "gold", "diamond", "copper", "lapis", "redstone", "emerald"}) {
            block("minecraft:" + ore + "_ores", ore + "_ore");
            block("c:ores/" + ore, "#minecraft:" + ore + "_ores");
        }
        block("c:ores/quartz", "nether_quartz_ore");
        block("c:ores/netherite_scrap", "ancient_debris");
        block("c:ores", "#c:ores/coal", "#c:ores/iron", "#c:ores/gold", "#c:ores/diamond", "#c:ores/copper",
                "#c:ores/lapis", "#c:ores/redstone", "#c:ores/emerald", "#c:ores/quartz", "#c:ores/netherite_scrap");
        VANILLA.put("fluid|minecraft:water", new String[] {"water", "flowing_water"});
        VANILLA.put("fluid|minecraft:lava", new String[] {"lava", "flowing_lava"});
        VANILLA.put("entity_type|minecraft:undead", new String[] {"zombie", "husk", "drowned", "zombie_villager",
                "zombified_piglin", "skeleton", "stray", "wither_skeleton", "bogged", "wither", "phantom", "zoglin",
                "skeleton_horse", "zombie_horse"});
        VANILLA.put("damage_type|minecraft:is_fire", new String[] {"in_fire", "on_fire", "lava", "hot_floor",
                "campfire", "fireball", "unattributed_fireball"});
        VANILLA.put("damage_type|minecraft:is_projectile", new String[] {"arrow", "trident", "mob_projectile",
                "fireball", "unattributed_fireball", "wither_skull", "thrown", "wind_charge"});
        VANILLA.put("damage_type|minecraft:bypasses_invulnerability", new String[] {"fell_out_of_world", "generic_kill"});
    }

    private static void block(String tag, String... ids) {
        VANILLA.put("block|" + tag, ids);
    }

    private static String kind(ResourceKey<? extends Registry<?>> registry) {
        return registry.location().getPath();
    }

    private static synchronized Map<ResourceLocation, List<String>> files(String kind) {
        return FILES.computeIfAbsent(kind, k -> {
            Map<ResourceLocation, List<String>> out = new HashMap<>();
            listJson("tags/" + k).forEach((id, jsons) -> {
                List<String> values = new ArrayList<>();
                for (JsonElement json : jsons) {
                    JsonObject o = json.getAsJsonObject();
                    // Replace clears only values from earlier files for this id; raw still adds
                    // the built-in table, unlike Minecraft, where replace drops the vanilla
                    // entries too.
                    if (o.has("replace") && o.get("replace").getAsBoolean()) values.clear();
                    for (JsonElement e : o.getAsJsonArray("values")) {
                        values.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString());
                    }
                }
                out.put(id, values);
            });
            return out;
        });
    }

    private static List<String> raw(String kind, ResourceLocation tag) {
        List<String> out = new ArrayList<>();
        String[] vanilla = VANILLA.get(kind + "|" + tag);
        if (vanilla != null) out.addAll(List.of(vanilla));
        List<String> file = files(kind).get(tag);
        if (file != null) out.addAll(file);
        return out;
    }

    public static boolean exists(TagKey<?> tag) {
        String kind = kind(tag.registry());
        return VANILLA.containsKey(kind + "|" + tag.location()) || files(kind).containsKey(tag.location());
    }

    public static Set<ResourceLocation> members(TagKey<?> tag) {
        return RESOLVED.computeIfAbsent(tag, t -> {
            Set<ResourceLocation> out = new LinkedHashSet<>();
            collect(kind(t.registry()), t.location(), out, new HashSet<>());
            return Collections.unmodifiableSet(out);
        });
    }

    private static void collect(String kind, ResourceLocation tag, Set<ResourceLocation> out, Set<ResourceLocation> seen) {
        // A tag reached again, including through a cycle, is skipped silently here, whereas
        // Minecraft reports a cycle as an error.
        if (!seen.add(tag)) return;
        for (String value : raw(kind, tag)) {
            if (value.startsWith("#")) {
                // A referenced tag that exists nowhere adds nothing here, whereas Minecraft fails
                // to load the referencing tag unless that entry is marked optional.
                collect(kind, ResourceLocation.parse(value.substring(1)), out, seen);
            } else {
                // Ids are not checked against any registry, so an unknown id stays in the set;
                // Minecraft rejects the tag over a missing required element.
                out.add(ResourceLocation.parse(value));
            }
        }
    }

    public static boolean contains(TagKey<?> tag, ResourceLocation id) {
        return members(tag).contains(id);
    }

    public static Set<ResourceLocation> tagIds(ResourceKey<? extends Registry<?>> registry) {
        String kind = kind(registry);
        Set<ResourceLocation> out = new TreeSet<>(files(kind).keySet());
        VANILLA.keySet().stream().filter(k -> k.startsWith(kind + "|"))
                .forEach(k -> out.add(ResourceLocation.parse(k.substring(kind.length() + 1))));
        return out;
    }

    // Every data/<ns>/<folder>/**.json on the classpath by id, each id's files in classpath order.
    public static Map<ResourceLocation, List<JsonElement>> listJson(String folder) {
        Map<ResourceLocation, List<JsonElement>> out = new LinkedHashMap<>();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = TagLoader.class.getClassLoader();
            Enumeration<URL> roots = loader.getResources("data");
            Set<String> done = new HashSet<>();
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (!done.add(url.toString())) continue;
                if (url.getProtocol().equals("file")) {
                    Path root = Paths.get(url.toURI());
                    try (Stream<Path> walk = Files.walk(root)) {
                        for (Path p : (Iterable<Path>) walk::iterator) {
                            String rel = root.relativize(p).toString().replace('\\', '/');
                            if (Files.isRegularFile(p)) add(out, folder, rel, () -> Files.newInputStream(p));
                        }
                    }
                } else if (url.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
                        JarEntry e = en.nextElement();
                        if (!e.isDirectory() && e.getName().startsWith("data/")) {
                            add(out, folder, e.getName().substring(5), () -> jar.getInputStream(e));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot list data/*/" + folder, e);
        }
        return out;
    }

    private interface Opener {
        InputStream open() throws IOException;
    }

    private static void add(Map<ResourceLocation, List<JsonElement>> out, String folder, String rel, Opener opener)
            throws IOException {
        int slash = rel.indexOf('/');
        if (slash < 0 || !rel.endsWith(".json") || !rel.startsWith(folder + "/", slash + 1)) return;
        String path = rel.substring(slash + folder.length() + 2, rel.length() - 5);
        ResourceLocation id = ResourceLocation.tryParse(rel.substring(0, slash) + ":" + path);
        if (id == null) return;
        try (InputStream in = opener.open()) {
            out.computeIfAbsent(id, k -> new ArrayList<>())
                    .add(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        }
    }
}

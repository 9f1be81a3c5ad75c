// Stand-in for NeoForge's ModConfigSpec: entries with their paths, ranges and translation keys, kept in a TOML file that is read at load and written on each change.
package net.neoforged.neoforge.common;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import net.neoforged.fml.config.IConfigSpec;

/**
 * Unlike NeoForge, where ModConfig and the config tracker open and load the file, this spec reads
 * and writes its TOML file itself.
 */
public class ModConfigSpec implements IConfigSpec {
    private final List<Entry> entries;
    private Path file;

    private ModConfigSpec(List<Entry> entries) {
        this.entries = entries;
        entries.forEach(e -> {
            if (e.value() != null) e.value().spec = this;
        });
    }

    public boolean isLoaded() {
        return file != null;
    }

    // Stand-in only: the sections (value null) and values in the order they were defined.
    public List<Entry> entries() {
        return entries;
    }

    // Reads the file (a missing entry or a bad value takes its default) and writes it back whole.
    @Override
    public void load(Path file) {
        CommentedConfig config = new TomlParser().parse(file, FileNotFoundAction.READ_NOTHING);
        for (Entry e : entries) {
            if (e.value() != null) e.value().read(config.get(e.path()));
        }
        this.file = file;
        save();
    }

    public void save() {
        CommentedConfig config = TomlFormat.newConfig(LinkedHashMap::new);
        for (Entry e : entries) {
            if (e.value() != null) config.set(e.path(), e.value().stored());
        }
        for (Entry e : entries) {
            String comment = e.value() == null ? e.comment()
                    : (e.comment() == null ? "" : e.comment() + "\n") + " " + e.value().allowed;
            if (comment != null) config.setComment(e.path(), comment);
        }
        new TomlWriter().write(config, file, WritingMode.REPLACE);
    }

    // Stand-in only: one push (value null) or one defined value, with its path, translation key and comment.
    public record Entry(List<String> path, String translationKey, String comment, ConfigValue<?> value) {
    }

    public static class Builder {
        private final List<Entry> entries = new ArrayList<>();
        private final List<String> path = new ArrayList<>();
        private String comment;
        private String translationKey;

        public Builder comment(String... comment) {
            this.comment = " " + String.join("\n ", comment);
            return this;
        }

        public Builder translation(String translationKey) {
            this.translationKey = translationKey;
            return this;
        }

        public Builder push(String path) {
            this.path.add(path);
            add(List.copyOf(this.path), null);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(List<String> at, V value) {
            entries.add(new Entry(at, translationKey, comment, value));
            comment = null;
            translationKey = null;
            return value;
        }

        private <V extends ConfigValue<?>> V add(String name, V value) {
            List<String> at = new ArrayList<>(path);
            at.add(name);
            return add(List.copyOf(at), value);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, new BooleanValue(defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(path, new IntValue(defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(path, new DoubleValue(defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(path, new EnumValue<>(defaultValue));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(entries));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final T defaultValue;
        // Reads a value from the file or from typed text; null when it is not one of this entry's allowed values.
        private final Function<Object, T> parse;
        private final String allowed;
        private ModConfigSpec spec;
        private T value;

        ConfigValue(T defaultValue, Function<Object, T> parse, String allowed) {
            this.defaultValue = defaultValue;
            this.parse = parse;
            this.allowed = allowed;
            this.value = defaultValue;
        }

        /**
         * Before load this gives the default, while NeoForge's get throws an IllegalStateException
         * when the config is not loaded yet.
         */
        @Override
        public T get() {
            return value;
        }

        // A value out of range or not among the allowed ones is refused and the old value stays.
        public void set(T value) {
            this.value = parse(value);
            if (spec.isLoaded()) spec.save();
        }

        // Stand-in only: the value that typed text or a file entry stands for; refused when it is not allowed.
        public T parse(Object raw) {
            T parsed = raw == null ? null : parse.apply(raw);
            if (parsed == null) throw new IllegalArgumentException(raw + " is not allowed (" + allowed + ")");
            return parsed;
        }

        void read(Object raw) {
            try {
                value = parse(raw);
            } catch (IllegalArgumentException e) {
                value = defaultValue;
            }
        }

        Object stored() {
            return value instanceof Enum<?> e ? e.name() : value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue, raw -> raw instanceof Boolean b ? b
                    : raw.toString().equalsIgnoreCase("true") || raw.toString().equalsIgnoreCase("false")
                    ? Boolean.valueOf(raw.toString()) : null, "Allowed Values: true, false");
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue, int min, int max) {
            super(defaultValue, raw -> {
                Double d = number(raw);
                return d != null && d == Math.rint(d) && d >= min && d <= max ? d.intValue() : null;
            }, "Range: " + min + " ~ " + max);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double defaultValue, double min, double max) {
            super(defaultValue, raw -> {
                Double d = number(raw);
                return d != null && d >= min && d <= max ? d : null;
            }, "Range: " + min + " ~ " + max);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(T defaultValue) {
            super(defaultValue, raw -> Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants())
                    .filter(c -> c.name().equalsIgnoreCase(raw.toString()) || c instanceof TranslatableEnum t
                            && t.getTranslatedName().getString().equalsIgnoreCase(raw.toString()))
                    .findFirst().orElse(null),
                    "Allowed Values: " + String.join(", ", Arrays.stream(defaultValue.getDeclaringClass()
                            .getEnumConstants()).map(Enum::name).toList()));
        }
    }

    private static Double number(Object raw) {
        if (raw instanceof Number n) return n.doubleValue();
        try {
            return raw instanceof String s ? Double.parseDouble(s.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

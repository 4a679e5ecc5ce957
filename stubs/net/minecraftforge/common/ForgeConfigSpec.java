// Stand-in for Forge's ForgeConfigSpec: a builder of commented, sectioned values, loaded from a TOML
// file with night-config; missing or out-of-range entries are written back with their defaults.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.config.IConfigSpec;

public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    @Override
    public void load(Path file) {
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance())
                .preserveInsertionOrder().build()) {
            if (Files.exists(file)) config.load();
            boolean changed = false;
            for (ConfigValue<?> value : values) {
                Object raw = config.get(value.path);
                if (value.accepts(raw)) {
                    value.read(raw);
                } else {
                    config.set(value.path, value.defaultValue);
                    value.read(value.defaultValue);
                    changed = true;
                }
                config.setComment(value.path, value.comment);
            }
            sectionComments.forEach(config::setComment);
            if (changed) config.save();
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> path = new ArrayList<>();
        private String comment = "";

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        /**
         * Forge splits the name on dots into nested sections; this stub keeps it as a single path
         * segment.
         */
        public Builder push(String name) {
            path.add(name);
            sectionComments.put(List.copyOf(path), comment);
            comment = "";
            return this;
        }

        /**
         * Forge rejects popping more sections than were pushed with IllegalArgumentException,
         * where this stub throws IndexOutOfBoundsException from the list.
         */
        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(defaultValue), name);
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(defaultValue), name);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            comment = comment + "\nRange: " + min + " ~ " + max;
            return add(new IntValue(defaultValue, min, max), name);
        }

        private <V extends ConfigValue<?>> V add(V value, String name) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            value.path = full;
            value.comment = comment;
            comment = "";
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(values), sectionComments);
        }
    }

    public static class ConfigValue<T> {
        List<String> path;
        String comment;
        private final T defaultValue;
        private T value;

        ConfigValue(T defaultValue) {
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public T get() {
            return value;
        }

        /**
         * In Forge, set also writes the value into the loaded config; this stub only changes the
         * in-memory value, so a later load overwrites it.
         */
        public void set(T value) {
            this.value = value;
        }

        boolean accepts(Object raw) {
            return defaultValue.getClass().isInstance(raw);
        }

        @SuppressWarnings("unchecked")
        void read(Object raw) {
            value = (T) raw;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(int defaultValue, int min, int max) {
            super(defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean accepts(Object raw) {
            return raw instanceof Number number && number.longValue() >= min && number.longValue() <= max;
        }

        @Override
        void read(Object raw) {
            super.read(((Number) raw).intValue());
        }
    }
}

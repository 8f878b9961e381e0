/*
 * Holds the client settings in static volatile fields, read from a key=value text file and written
 * back through a temporary sibling file. load parses the file, keeps the raw lines of unrecognised
 * keys, checks booleans and the icon style, and only then assigns every field. It rewrites the
 * file only when it was missing, unreadable or had invalid values. Setters change memory only, and
 * some of them clear or dirty the client caches. The public save() writes to the path that load
 * recorded, so load must run first.
 */
package com.brarilia.catchindicator.client;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side Catch Indicator settings backed by {@code catchindicator-client.cfg}.
 */
public final class CatchIndicatorClientConfig {

    public static final String FILE_NAME = "catchindicator-client.cfg";
    public static final boolean DEFAULT_ENABLED = true;
    public static final boolean DEFAULT_REVEAL_UNKNOWN_NAMES = false;
    public static final boolean DEFAULT_DISCOVERY_POPUPS = false;
    public static final boolean DEFAULT_SHOW_SHINY_SUFFIX = true;
    public static final boolean DEFAULT_SHOW_SPECIAL_SUFFIX = false;
    public static final boolean DEFAULT_SHOW_SIZE_SUFFIX = false;
    public static final boolean DEFAULT_SHOW_GENDER_SUFFIX = true;

    public static final String DEFAULT_STYLE = "style_1";
    public static final List<String> SUPPORTED_STYLE_ORDER = List.of(
            "style_1",
            "style_2",
            "style_3",
            "style_4",
            "style_5",
            "style_6"
    );
    /**
     * Used for membership checks, while SUPPORTED_STYLE_ORDER gives the order in which styles are
     * listed.
     */
    public static final Set<String> SUPPORTED_STYLES = Set.copyOf(SUPPORTED_STYLE_ORDER);

    private static final Logger LOGGER = LoggerFactory.getLogger("catchindicator");

    /**
     * The fields are volatile so that a write on one thread is visible to readers on others. Each
     * field is assigned on its own, not as a group.
     */
    private static volatile boolean enabled = DEFAULT_ENABLED;
    private static volatile String iconStyle = DEFAULT_STYLE;
    private static volatile boolean revealUnknownNames = DEFAULT_REVEAL_UNKNOWN_NAMES;
    private static volatile boolean discoveryPopups = DEFAULT_DISCOVERY_POPUPS;
    private static volatile boolean showShinySuffix = DEFAULT_SHOW_SHINY_SUFFIX;
    private static volatile boolean showSpecialSuffix = DEFAULT_SHOW_SPECIAL_SUFFIX;
    private static volatile boolean showSizeSuffix = DEFAULT_SHOW_SIZE_SUFFIX;
    private static volatile boolean showGenderSuffix = DEFAULT_SHOW_GENDER_SUFFIX;
    /**
     * Holds the untrimmed original lines whose key is not in KNOWN_KEYS, and save appends them
     * verbatim. Each load clears it. If an unknown key repeats, every occurrence is kept.
     */
    private static final List<String> unknownConfigLines = new ArrayList<>();

    /**
     * show_alpha_suffix is recognised here, so it is never kept as an unknown line. It is read
     * only as a fallback for show_special_suffix and is never written, so it disappears from the
     * file on the next save.
     */
    private static final Set<String> KNOWN_KEYS = Set.of(
            "enabled",
            "caught_icon_style",
            "reveal_unknown_names",
            "discovery_popups",
            "show_shiny_suffix",
            "show_alpha_suffix",
            "show_special_suffix",
            "show_size_suffix",
            "show_gender_suffix"
    );

    /**
     * Stays null until load runs, and until then save() only logs a warning.
     */
    private static volatile Path configPath;

    private CatchIndicatorClientConfig() {
    }

    public static void load(Path configDir) {
        Objects.requireNonNull(configDir, "configDir");

        Path path = configDir.resolve(FILE_NAME);
        // The path is recorded before reading, so it is known even if reading fails.
        configPath = path;
        boolean needsSave = false;
        Map<String, String> data = new HashMap<>();
        // Without this clear, a repeated load would append the unknown lines a second time.
        unknownConfigLines.clear();

        if (Files.exists(path)) {
            try {
                // A read failure, including malformed UTF-8, aborts before any line is parsed, so
                // data stays empty and the defaults are later written over the file.
                for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                    String trimmed = line.trim();
                    if (trimmed.isEmpty() || trimmed.startsWith("//")) {
                        continue;
                    }
                    int idx = trimmed.indexOf('=');
                    // This skips lines without '=' (idx -1), lines starting with '=' (idx 0), and
                    // lines with an empty value. For example, "enabled=" or "enabled=   " (trimmed
                    // to "enabled=") is ignored, so the default applies without being reported as
                    // invalid.
                    if (idx <= 0 || idx == trimmed.length() - 1) {
                        continue;
                    }
                    // Both sides are trimmed, so " enabled = false " gives key "enabled" and value
                    // "false".
                    String key = trimmed.substring(0, idx).trim();
                    String value = trimmed.substring(idx + 1).trim();
                    if (!key.isEmpty()) {
                        // When a key repeats, the last occurrence wins.
                        data.put(key, value);
                        if (!KNOWN_KEYS.contains(key)) {
                            unknownConfigLines.add(line);
                        }
                    }
                }
            } catch (IOException e) {
                LOGGER.warn("Failed to read config {}, using defaults.", path, e);
                // Marking the file for saving makes it be rewritten with defaults.
                needsSave = true;
            }
        } else {
            // A missing file is created with the default values.
            needsSave = true;
        }

        // Collects the keys whose values are neither true nor false, so one warning can name them
        // all.
        List<String> invalidKeys = new ArrayList<>();

        boolean loadedEnabled = getBoolean(data, "enabled", DEFAULT_ENABLED, invalidKeys);
        // The style string is not validated here; that happens after normalisation below.
        String loadedStyle = getString(data, "caught_icon_style", DEFAULT_STYLE);
        String normalizedStyle = normalizeStyle(loadedStyle);
        boolean loadedRevealUnknownNames = getBoolean(data, "reveal_unknown_names", DEFAULT_REVEAL_UNKNOWN_NAMES, invalidKeys);
        boolean loadedDiscoveryPopups = getBoolean(data, "discovery_popups", DEFAULT_DISCOVERY_POPUPS, invalidKeys);
        boolean loadedShowShinySuffix = getBoolean(data, "show_shiny_suffix", DEFAULT_SHOW_SHINY_SUFFIX, invalidKeys);
        // show_special_suffix falls back to the show_alpha_suffix value, then to the default. If
        // the file has only show_alpha_suffix=true, the result is true; if both keys are present,
        // show_special_suffix wins. The inner call always runs, so an invalid show_alpha_suffix is
        // reported even when show_special_suffix is set.
        boolean loadedShowSpecialSuffix = getBoolean(
                data,
                "show_special_suffix",
                getBoolean(data, "show_alpha_suffix", DEFAULT_SHOW_SPECIAL_SUFFIX, invalidKeys),
                invalidKeys
        );
        boolean loadedShowSizeSuffix = getBoolean(data, "show_size_suffix", DEFAULT_SHOW_SIZE_SUFFIX, invalidKeys);
        boolean loadedShowGenderSuffix = getBoolean(data, "show_gender_suffix", DEFAULT_SHOW_GENDER_SUFFIX, invalidKeys);

        // Checks the normalised value, so " Style_3 " is accepted as "style_3" while "style_9"
        // falls back to style_1. A spelling that only differs in case or spacing does not trigger
        // a rewrite.
        if (!SUPPORTED_STYLES.contains(normalizedStyle)) {
            LOGGER.warn("Unsupported icon style '{}'; falling back to {}.", loadedStyle, DEFAULT_STYLE);
            normalizedStyle = DEFAULT_STYLE;
            needsSave = true;
        }

        // Forces a rewrite that replaces each bad value with the fallback that was used.
        if (!invalidKeys.isEmpty()) {
            LOGGER.warn("Invalid boolean value(s) in config {} for {}; defaults were used.", path, invalidKeys);
            needsSave = true;
        }

        // Fields are assigned only after all parsing and validation are done.
        enabled = loadedEnabled;
        iconStyle = normalizedStyle;
        revealUnknownNames = loadedRevealUnknownNames;
        discoveryPopups = loadedDiscoveryPopups;
        showShinySuffix = loadedShowShinySuffix;
        showSpecialSuffix = loadedShowSpecialSuffix;
        showSizeSuffix = loadedShowSizeSuffix;
        showGenderSuffix = loadedShowGenderSuffix;

        // A readable, valid file is left as it is, with its own comments and key order.
        if (needsSave) {
            save(path);
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * This does not persist the value; callers must call save(). Disabling clears the runtime
     * state, and enabling marks every cached name dirty so names are rebuilt.
     */
    public static void setEnabled(boolean value) {
        enabled = value;
        if (!value) {
            clearClientRuntimeState();
        } else {
            PokemonNameCache.markAllDirty();
        }
    }

    public static String getIconStyle() {
        return iconStyle;
    }

    /**
     * An unsupported value resets the style to the default instead of keeping the current one. For
     * example, "style_7" becomes "style_1", and null or blank input normalises straight to the
     * default.
     */
    public static void setIconStyle(String style) {
        String normalized = normalizeStyle(style);
        if (!SUPPORTED_STYLES.contains(normalized)) {
            LOGGER.warn("Unsupported icon style '{}'; falling back to {}.", style, DEFAULT_STYLE);
            iconStyle = DEFAULT_STYLE;
            return;
        }
        iconStyle = normalized;
    }

    public static boolean revealUnknownNames() {
        return revealUnknownNames;
    }

    /**
     * Only stores the flag, which the unknown-name text reads the next time it is built.
     */
    public static void setRevealUnknownNames(boolean value) {
        revealUnknownNames = value;
    }

    public static boolean discoveryPopups() {
        return discoveryPopups;
    }

    /**
     * Turning popups off also drops any toasts already queued.
     */
    public static void setDiscoveryPopups(boolean value) {
        discoveryPopups = value;
        if (!value) {
            DiscoveryToastManager.clear();
        }
    }

    public static boolean showGenderSuffix() {
        return showGenderSuffix;
    }

    public static void setShowGenderSuffix(boolean value) {
        showGenderSuffix = value;
    }

    public static boolean showShinySuffix() {
        return showShinySuffix;
    }

    public static void setShowShinySuffix(boolean value) {
        showShinySuffix = value;
    }

    public static boolean showSpecialSuffix() {
        return showSpecialSuffix;
    }

    public static void setShowSpecialSuffix(boolean value) {
        showSpecialSuffix = value;
    }

    public static boolean showSizeSuffix() {
        return showSizeSuffix;
    }

    public static void setShowSizeSuffix(boolean value) {
        showSizeSuffix = value;
    }

    /**
     * The returned list is an immutable List.of, so callers cannot change the order.
     */
    public static List<String> getSupportedStyleOrder() {
        return SUPPORTED_STYLE_ORDER;
    }

    /**
     * Joins the fixed namespace with the current style; for example, style_4 gives
     * "catchindicator:style_4". iconStyle only ever holds a supported style, so the id stays
     * within the known set.
     */
    public static class_2960 getIconFont() {
        return class_2960.method_60654("catchindicator:" + iconStyle);
    }

    /**
     * Null or blank input gives the default. Otherwise the value is trimmed and lower-cased with
     * Locale.ROOT, so the result does not depend on the system locale.
     */
    private static String normalizeStyle(String style) {
        if (style == null || style.isBlank()) {
            return DEFAULT_STYLE;
        }
        return style.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A missing key or null value returns the fallback without being reported. Values are trimmed
     * and compared case-insensitively, so "TRUE" gives true. Anything else, such as "yes" or "1",
     * is added to invalidKeys and the fallback is returned.
     */
    private static boolean getBoolean(
            Map<String, String> data,
            String key,
            boolean fallback,
            List<String> invalidKeys
    ) {
        if (data == null || !data.containsKey(key)) {
            return fallback;
        }
        String raw = data.get(key);
        if (raw == null) {
            return fallback;
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        if ("true".equals(normalized)) {
            return true;
        }
        if ("false".equals(normalized)) {
            return false;
        }
        if (invalidKeys != null) {
            invalidKeys.add(key);
        }
        return fallback;
    }

    /**
     * Returns the raw value unvalidated; callers such as the style check must validate it
     * themselves.
     */
    private static String getString(Map<String, String> data, String key, String fallback) {
        if (data == null || !data.containsKey(key)) {
            return fallback;
        }
        String value = data.get(key);
        return value != null ? value : fallback;
    }

    /**
     * Writes the current in-memory values to the path recorded by load.
     */
    public static void save() {
        if (configPath == null) {
            LOGGER.warn("Config path not initialized; cannot save config.");
            return;
        }
        save(configPath);
    }

    private static void save(Path path) {
        // For example, catchindicator-client.cfg gets catchindicator-client.cfg.tmp in the same
        // directory, so the final move stays within one directory.
        Path tempPath = path.resolveSibling(path.getFileName() + ".tmp");

        try {
            Files.createDirectories(path.getParent());
            // The writer is closed before the move, so the temporary file is complete when it
            // replaces the target.
            try (Writer writer = Files.newBufferedWriter(tempPath, StandardCharsets.UTF_8)) {
                writer.write("// Catch Indicator client config\n");
                writer.write("// Each setting is a key=value pair.\n");
                writer.write("//\n");
                writer.write("// enabled: true or false\n");
                // Keys are always written in this fixed order with freshly generated comments,
                // whatever the input file looked like.
                writer.write("enabled=" + enabled + "\n");
                writer.write("//\n");
                writer.write("// reveal_unknown_names: true or false\n");
                writer.write("// If true, unknown species will show their real name instead of ???\n");
                writer.write("reveal_unknown_names=" + revealUnknownNames + "\n");
                writer.write("//\n");
                writer.write("// discovery_popups: true or false\n");
                writer.write("// If true, shows a popup when you discover a new species or form\n");
                writer.write("discovery_popups=" + discoveryPopups + "\n");
                writer.write("//\n");
                writer.write("// show_shiny_suffix: true or false\n");
                writer.write("// If true, appends a shiny marker before the other suffixes\n");
                writer.write("show_shiny_suffix=" + showShinySuffix + "\n");
                writer.write("//\n");
                writer.write("// show_special_suffix: true or false\n");
                writer.write("// If true, appends Boss/Special aspect markers; Cobblemon renders native Alpha labels\n");
                writer.write("show_special_suffix=" + showSpecialSuffix + "\n");
                writer.write("//\n");
                writer.write("// show_size_suffix: true or false\n");
                writer.write("// If true, appends Cobblemon's native XS/S/M/L/XL size category\n");
                writer.write("show_size_suffix=" + showSizeSuffix + "\n");
                writer.write("//\n");
                writer.write("// show_gender_suffix: true or false\n");
                writer.write("// If true, appends the Pokemon gender after the displayed name\n");
                writer.write("show_gender_suffix=" + showGenderSuffix + "\n");
                writer.write("//\n");
                writer.write("// caught_icon_style: choose one of the styles below\n");
                writer.write("// style_1: Classic Pokeball\n");
                writer.write("// style_2: Blue Pokeball\n");
                writer.write("// style_3: Green Pokeball\n");
                writer.write("// style_4: Cherish Ball\n");
                writer.write("// style_5: Luxury Ball\n");
                writer.write("// style_6: Master Ball\n");
                writer.write("caught_icon_style=" + iconStyle + "\n");
                // Unknown lines go at the end, exactly as they were read.
                if (!unknownConfigLines.isEmpty()) {
                    writer.write("//\n");
                    writer.write("// Unknown settings preserved from the previous file\n");
                    for (String line : unknownConfigLines) {
                        writer.write(line);
                        writer.write("\n");
                    }
                }
            }
            try {
                // An atomic replace means readers see either the old file or the new one. If the
                // filesystem refuses atomic moves, a plain replace is used.
                Files.move(tempPath, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicMoveFailure) {
                Files.move(tempPath, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Errors are logged and not rethrown, so callers cannot tell a save failed, and the
            // in-memory settings stay as they are.
            LOGGER.warn("Failed to write config {}.", path, e);
        }
    }

    /**
     * Drops queued toasts, pending name refreshes, cached name entries and the client Pokédex
     * cache.
     */
    private static void clearClientRuntimeState() {
        DiscoveryToastManager.clear();
        PokemonNameRefreshScheduler.clear();
        PokemonNameCache.clear();
        PokedexRefreshManager.clearClientCache();
    }
}

package com.brarilia.catchindicator.client;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_2561;

public final class PokemonNameCache {

    /**
     * Each entry keeps a separate base name and decorated name for each context. PLAIN is used
     * wherever no context is given.
     */
    public enum NameContext {
        PLAIN,
        TITLED
    }

    /**
     * Weak keys let an entry disappear once its entity is no longer referenced elsewhere.
     * WeakHashMap is unsynchronized, so all access must stay on one thread.
     */
    private static final Map<class_1297, CacheEntry> CACHE = new WeakHashMap<>();
    private static final int REVEALED_UNKNOWN_COLOR = 0xA8A8A8;

    private PokemonNameCache() {
    }

    /**
     * Returns the cache entry for the given entity, creating it if needed.
     *
     * @param entity the entity whose name is being displayed
     * @param baseName the underlying species name
     * @return the cached entry for this entity
     */
    public static CacheEntry getOrCreate(class_1297 entity, class_2561 baseName) {
        return getOrCreate(entity, baseName, NameContext.PLAIN);
    }

    /**
     * A null context is treated as PLAIN. A new entry starts as UNKNOWN and dirty. While an entry
     * stays UNKNOWN, its decorated name is rebuilt on every call that passes a base name; other
     * entries are only marked dirty when their base name changes.
     */
    public static CacheEntry getOrCreate(class_1297 entity, class_2561 baseName, NameContext context) {
        NameContext resolvedContext = context == null ? NameContext.PLAIN : context;
        CacheEntry entry = CACHE.get(entity);
        if (entry == null) {
            entry = new CacheEntry();
            entry.lastStatus = DiscoveryStatus.UNKNOWN;
            entry.dirty = true;
            CACHE.put(entity, entry);
            // When baseName is null, this leaves "???" plus any suffixes, even if revealing
            // unknown names is on.
            entry.setDecoratedName(resolvedContext, buildUnknownDecoratedName(entity, baseName));
        }

        if (baseName != null) {
            entry.updateBaseName(resolvedContext, baseName);
            if (entry.lastStatus == DiscoveryStatus.UNKNOWN) {
                entry.setDecoratedName(resolvedContext, buildUnknownDecoratedName(entity, baseName));
            }
        }
        return entry;
    }

    /**
     * Marks cached entries for the given species as dirty.
     *
     * @param speciesIds the species IDs that changed
     */
    public static void markDirtyForSpecies(Set<String> speciesIds) {
        if (speciesIds == null || speciesIds.isEmpty()) {
            return;
        }
        for (CacheEntry entry : CACHE.values()) {
            if (entry == null || entry.speciesId == null) {
                continue;
            }
            // speciesId may be a dex key with a form after '#'. For example, a cached "abc#f"
            // matches a set containing either "abc#f" or "abc".
            String cachedSpeciesId = extractSpeciesId(entry.speciesId);
            if (!speciesIds.contains(entry.speciesId) && !speciesIds.contains(cachedSpeciesId)) {
                continue;
            }
            entry.dirty = true;
        }
    }

    /**
     * Marks every cached entry dirty so names are rebuilt on next render.
     */
    public static void markAllDirty() {
        for (CacheEntry entry : CACHE.values()) {
            if (entry != null) {
                entry.dirty = true;
            }
        }
    }

    /**
     * Clears all cached name entries.
     */
    public static void clear() {
        CACHE.clear();
    }

    /**
     * Applies the "reveal unknown names" client toggle immediately by rewriting
     * the cached decorated names for entries currently marked UNKNOWN.
     */
    public static void applyRevealUnknownNamesSetting(boolean reveal) {
        // Only UNKNOWN entries are rewritten; CAUGHT and SEEN names stay as they are until rebuilt
        // elsewhere.
        for (Map.Entry<class_1297, CacheEntry> cacheEntry : CACHE.entrySet()) {
            class_1297 entity = cacheEntry.getKey();
            CacheEntry entry = cacheEntry.getValue();
            if (entry == null || entry.lastStatus != DiscoveryStatus.UNKNOWN) {
                continue;
            }

            // Both name slots are rebuilt. A slot that never received a base name keeps its
            // current decorated name.
            for (NameContext context : NameContext.values()) {
                class_2561 baseName = entry.getBaseName(context);
                if (baseName != null) {
                    entry.setDecoratedName(context, buildUnknownDecoratedName(entity, baseName));
                }
            }
            entry.dirty = true;
        }
    }

    public static final class CacheEntry {
        private class_2561 decoratedName;
        private class_2561 titledDecoratedName;
        private DiscoveryStatus lastStatus;
        private boolean dirty;
        private long nextAllowedRefreshMillis; // rate-limit reconstruction
        private class_2561 baseName;
        private class_2561 titledBaseName;
        private String speciesId;

        /**
         * Returns the decorated name text, if cached.
         *
         * @return the cached display name, or null if not computed yet
         */
        public class_2561 getDecoratedName() {
            return getDecoratedName(NameContext.PLAIN);
        }

        public class_2561 getDecoratedName(NameContext context) {
            return context == NameContext.TITLED ? titledDecoratedName : decoratedName;
        }

        /**
         * Returns the last known discovery status for this entity.
         *
         * @return the last known discovery status
         */
        public DiscoveryStatus getLastStatus() {
            return lastStatus;
        }

        /**
         * Returns whether the cached name needs to be rebuilt.
         *
         * @return true if the entry is dirty
         */
        public boolean isDirty() {
            return dirty;
        }

        /**
         * Returns the next time a refresh is allowed to occur.
         *
         * @return epoch millis for the next allowed refresh
         */
        public long getNextAllowedRefreshMillis() {
            return nextAllowedRefreshMillis;
        }

        /**
         * Returns the base species name associated with this entry.
         *
         * @return the base species name
         */
        public class_2561 getBaseName() {
            return getBaseName(NameContext.PLAIN);
        }

        public class_2561 getBaseName(NameContext context) {
            return context == NameContext.TITLED ? titledBaseName : baseName;
        }

        /**
         * Returns the species ID for this entity, if resolved.
         *
         * @return the species ID, or null if not resolved
         */
        public String getSpeciesId() {
            return speciesId;
        }

        /**
         * Updates the decorated name text.
         *
         * @param decoratedName the full display name to render
         */
        public void setDecoratedName(class_2561 decoratedName) {
            setDecoratedName(NameContext.PLAIN, decoratedName);
        }

        public void setDecoratedName(NameContext context, class_2561 decoratedName) {
            if (context == NameContext.TITLED) {
                this.titledDecoratedName = decoratedName;
            } else {
                this.decoratedName = decoratedName;
            }
        }

        /**
         * Updates the cached discovery status.
         *
         * @param lastStatus the resolved discovery status
         */
        public void setLastStatus(DiscoveryStatus lastStatus) {
            this.lastStatus = lastStatus;
        }

        /**
         * Marks the entry as clean or dirty.
         *
         * @param dirty true to force a refresh next render
         */
        public void setDirty(boolean dirty) {
            this.dirty = dirty;
        }

        /**
         * Sets the next epoch millis when a refresh is allowed.
         *
         * @param nextAllowedRefreshMillis epoch millis for next refresh
         */
        public void setNextAllowedRefreshMillis(long nextAllowedRefreshMillis) {
            this.nextAllowedRefreshMillis = nextAllowedRefreshMillis;
        }

        /**
         * Stores the species ID used for the decorated name.
         *
         * @param speciesId the species ID to track
         */
        public void setSpeciesId(String speciesId) {
            this.speciesId = speciesId;
        }

        /**
         * The equality check stops every frame from marking the entry dirty when the same name is
         * passed again. The first non-null name always marks the entry dirty.
         */
        void updateBaseName(NameContext context, class_2561 baseName) {
            class_2561 previous = getBaseName(context);
            if (previous == null || !previous.equals(baseName)) {
                if (context == NameContext.TITLED) {
                    this.titledBaseName = baseName;
                } else {
                    this.baseName = baseName;
                }
                this.dirty = true;
            }
        }
    }

    /**
     * Returns the text before the first '#', the whole key when there is no '#', and "" for null
     * or blank input. For example, "abc#f" gives "abc".
     */
    private static String extractSpeciesId(String dexKey) {
        if (dexKey == null || dexKey.isBlank()) {
            return "";
        }
        int separator = dexKey.indexOf('#');
        if (separator < 0) {
            return dexKey;
        }
        return dexKey.substring(0, separator);
    }

    /**
     * With reveal on and a base name present, a restyled copy of the base name is shown; otherwise
     * "???" is shown. Suffixes are appended only for Pokemon entities.
     */
    private static class_2561 buildUnknownDecoratedName(class_1297 entity, class_2561 baseName) {
        class_2561 display = CatchIndicatorClientConfig.revealUnknownNames() && baseName != null
                ? baseName.method_27661().method_27694(style -> style.method_36139(REVEALED_UNKNOWN_COLOR).method_10978(true))
                : class_2561.method_43470("???");
        if (entity instanceof PokemonEntity pokemonEntity) {
            return PokemonNameplateSuffixHelper.appendUnknownSuffixes(display, pokemonEntity.getPokemon());
        }
        return display;
    }
}

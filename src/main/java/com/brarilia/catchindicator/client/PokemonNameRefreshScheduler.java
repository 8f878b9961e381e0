/*
 * Each client tick, this code picks Pokemon entities whose nameplates need rebuilding, queues them
 * by priority, and redecorates up to four cached names per tick with a discovery marker and
 * suffixes. onClientTick first handles disconnects and level changes through PokedexRefreshManager
 * and DiscoveryToastManager. Then, if the feature is enabled and both a level and a player exist,
 * it updates the session and fills the queues from the crosshair target and nearby Pokemon before
 * draining them. Three static deques and the ENQUEUED set are shared state; because requestRefresh
 * checks the set before adding, an entity sits in at most one queue. Each refresh writes the
 * names, status, dex key and a cooldown back into the entity's PokemonNameCache entry.
 */
package com.brarilia.catchindicator.client;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.class_1297;
import net.minecraft.class_156;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3966;
import net.minecraft.class_638;

public final class PokemonNameRefreshScheduler {
    /**
     * At most this many entities are refreshed per tick; the rest stay queued for later ticks.
     */
    private static final int REFRESH_BUDGET = 4;
    /**
     * After a refresh, a clean entry cannot be queued again for this many milliseconds; a dirty
     * entry skips the wait.
     */
    private static final long REFRESH_COOLDOWN_MS = 200L;
    /**
     * Squared before use in requestLookedAt, so the limit compared against method_5858 is 100.
     */
    private static final double LOOK_DISTANCE = 10.0D;
    private static final double NEARBY_RADIUS = 12.0D;
    /**
     * Caps how many of the nearby Pokemon are requested each tick, nearest first.
     */
    private static final int NEARBY_LIMIT = 5;
    private static final int REVEALED_UNKNOWN_COLOR = 0x00A8A8A8;
    private static final ArrayDeque<class_1297> LOOKED_AT_QUEUE = new ArrayDeque<>();
    private static final ArrayDeque<class_1297> VISIBLE_QUEUE = new ArrayDeque<>();
    private static final ArrayDeque<class_1297> BACKGROUND_QUEUE = new ArrayDeque<>();
    /**
     * Backed by a WeakHashMap, so the set holds no strong reference of its own. The queues still
     * hold their entities until they are polled or cleared.
     */
    private static final Set<class_1297> ENQUEUED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Level from the previous tick; when it differs from the current level, queues and cache are
     * reset and the Pokedex snapshot is handled.
     */
    private static class_638 lastLevel;

    private PokemonNameRefreshScheduler() {
    }

    public enum Priority {
        LOOKED_AT,
        VISIBLE_NEAR,
        BACKGROUND
    }

    public static void onClientTick(class_310 client) {
        class_638 currentLevel = client != null ? client.field_1687 : null;

        if (client == null) {
            clear();
            return;
        }

        // A null method_1562 result is handled like a disconnect. lastLevel is still updated, so
        // returning to the same level later does not also trigger the level-change branch.
        if (client.method_1562() == null) {
            clearTransientState();
            PokedexRefreshManager.clearSessionAfterDisconnect();
            DiscoveryToastManager.clear();
            lastLevel = currentLevel;
            return;
        }

        if (lastLevel != currentLevel) {
            // Queued entities and cached names belong to the old level, so they are dropped before
            // the snapshot decision.
            clearTransientState();

            /*
             * Level changed:
             * - loaded level -> another loaded level: preserve the Pokedex snapshot.
             * - loaded level -> null while a session is active: preserve the Pokedex snapshot.
             * - otherwise (e.g. null -> loaded level): request a fresh Pokedex refresh.
             */
            if (lastLevel != null && currentLevel != null) {
                PokedexRefreshManager.preserveSnapshotDuringDimensionChange();
            } else if (lastLevel != null && PokedexRefreshManager.hasActiveSession()) {
                PokedexRefreshManager.preserveSnapshotDuringDimensionChange();
            } else {
                PokedexRefreshManager.requestClientPokedexRefresh("client level became available");
            }

            lastLevel = currentLevel;
        }

        // The disconnect and level bookkeeping above runs even when the feature is disabled; only
        // the refresh work below is skipped.
        if (!CatchIndicatorClientConfig.isEnabled()) {
            return;
        }

        if (currentLevel == null || client.field_1724 == null) {
            return;
        }

        // Order matters: the session key and player id are passed in, the Pokedex refresh is
        // ticked, requests are queued, and at most REFRESH_BUDGET of them are processed.
        String sessionKey = buildSessionKey(client);
        PokedexRefreshManager.startOrUpdateSession(sessionKey, client.field_1724.method_5667());
        PokedexRefreshManager.tickClientPokedexRefresh(client);
        requestLookedAt(client);
        requestNearbyVisible(client);
        processQueue();
    }

    public static void clear() {
        clearTransientState();
        PokedexRefreshManager.clearSessionAfterDisconnect();
        DiscoveryToastManager.clear();
        lastLevel = null;
    }

    /**
     * Ignores entries that are clean and still inside their cooldown. getOrCreate makes an entry
     * if none exists yet. LOOKED_AT goes to the front of its deque, so the newest crosshair target
     * is served first. The other priorities are appended in arrival order.
     */
    public static void requestRefresh(class_1297 entity, Priority priority) {
        if (!(entity instanceof PokemonEntity) || entity.method_31481()) {
            return;
        }

        PokemonNameCache.CacheEntry entry = PokemonNameCache.getOrCreate(entity, null);
        long now = class_156.method_658();
        if (!entry.isDirty() && now < entry.getNextAllowedRefreshMillis()) {
            return;
        }

        // add returns false for an entity that is already queued, so a repeat request keeps its
        // first queue and position, even at a higher priority.
        if (!ENQUEUED.add(entity)) {
            return;
        }

        switch (priority) {
            case LOOKED_AT -> LOOKED_AT_QUEUE.addFirst(entity);
            case VISIBLE_NEAR -> VISIBLE_QUEUE.addLast(entity);
            case BACKGROUND -> BACKGROUND_QUEUE.addLast(entity);
        }
    }

    public static Pokemon getPokemonForNameplate(Object pokemonEntity) {
        if (pokemonEntity instanceof PokemonEntity entity) {
            return entity.getPokemon();
        }
        return null;
    }

    /**
     * Example: with 3 looked-at and 6 visible entries queued, one tick handles the 3 looked-at and
     * 1 visible entry, leaving 5 for the next tick. Each entity leaves ENQUEUED before its
     * refresh, so it can be requested again later.
     */
    private static void processQueue() {
        for (int processed = 0; processed < REFRESH_BUDGET; processed++) {
            class_1297 entity = pollNext();
            if (entity == null) {
                break;
            }

            ENQUEUED.remove(entity);
            refreshEntity(entity);
        }
    }

    /**
     * Strict priority: a lower queue is read only when every higher queue is empty.
     */
    private static class_1297 pollNext() {
        class_1297 entity = LOOKED_AT_QUEUE.pollFirst();
        if (entity != null) {
            return entity;
        }

        entity = VISIBLE_QUEUE.pollFirst();
        if (entity != null) {
            return entity;
        }

        return BACKGROUND_QUEUE.pollFirst();
    }

    /**
     * Early returns leave the entry dirty and give it no new cooldown, so it can be requested
     * again on a later tick.
     */
    private static void refreshEntity(class_1297 entity) {
        if (!(entity instanceof PokemonEntity pokemonEntity) || entity.method_31481()) {
            return;
        }

        PokemonNameCache.CacheEntry entry = PokemonNameCache.getOrCreate(entity, null);
        Pokemon pokemon = pokemonEntity.getPokemon();
        if (pokemon == null) {
            return;
        }

        String dexKey = PokedexRefreshManager.buildPokemonDexKey(pokemon);
        if (dexKey == null || dexKey.isBlank()) {
            return;
        }

        // Defaults to CAUGHT. The cached Pokedex status for the dex key is used only when
        // method_6181 returns false and the Pokemon is wild.
        DiscoveryStatus status = DiscoveryStatus.CAUGHT;
        if (!pokemonEntity.method_6181() && pokemon.isWild()) {
            status = PokedexRefreshManager.getCachedStatus(dexKey);
        }

        for (PokemonNameCache.NameContext context : PokemonNameCache.NameContext.values()) {
            class_2561 baseName = entry.getBaseName(context);
            // Contexts with no base name are skipped and keep any decorated name they already had.
            if (baseName == null) {
                continue;
            }
            entry.setDecoratedName(context, decorateName(baseName, status, pokemon));
        }

        entry.setLastStatus(status);
        entry.setSpeciesId(dexKey);
        entry.setDirty(false);
        // The cooldown counts from the end of decoration: a refresh ending at 1000 ms allows the
        // next clean refresh at 1200 ms.
        entry.setNextAllowedRefreshMillis(class_156.method_658() + REFRESH_COOLDOWN_MS);
    }

    /**
     * CAUGHT gives the icon, a space, and then the name with all configured suffixes. UNKNOWN
     * gives either the restyled base name or a literal ??? when reveal is off, followed by
     * suffixes without the size label. Any other status gives the suffixed name with no icon.
     */
    private static class_2561 decorateName(class_2561 baseName, DiscoveryStatus status, Pokemon pokemon) {
        class_2561 nameWithSuffix = PokemonNameplateSuffixHelper.appendConfiguredSuffixes(baseName, pokemon);

        if (status == DiscoveryStatus.CAUGHT) {
            return class_2561.method_43473()
                    .method_10852(caughtIcon())
                    .method_10852(class_2561.method_43470(" "))
                    .method_10852(nameWithSuffix);
        }

        if (status == DiscoveryStatus.UNKNOWN) {
            if (CatchIndicatorClientConfig.revealUnknownNames()) {
                class_2561 unknownName = baseName.method_27661().method_27694(style -> style.method_36139(REVEALED_UNKNOWN_COLOR).method_10978(true));
                return PokemonNameplateSuffixHelper.appendUnknownSuffixes(unknownName, pokemon);
            }

            return PokemonNameplateSuffixHelper.appendUnknownSuffixes(class_2561.method_43470("???"), pokemon);
        }

        return nameWithSuffix;
    }

    private static class_2561 caughtIcon() {
        return class_2561.method_43470("\ua000").method_27694(style -> style.method_27704(CatchIndicatorClientConfig.getIconFont()).method_36139(0x00FFFFFF));
    }

    private static void requestLookedAt(class_310 client) {
        // Only a class_3966 result is considered; any other hit result queues nothing.
        if (!(client.field_1765 instanceof class_3966 entityHitResult)) {
            return;
        }

        class_1297 target = entityHitResult.method_17782();
        // Example: a target with a method_5858 value of 81 is under 100 and is queued; one at 121
        // is not.
        if (target == null || target.method_5858(client.field_1724) > LOOK_DISTANCE * LOOK_DISTANCE) {
            return;
        }

        requestRefresh(target, Priority.LOOKED_AT);
    }

    private static void requestNearbyVisible(class_310 client) {
        class_1657 player = client.field_1724;
        if (player == null) {
            return;
        }

        class_238 box = player.method_5829().method_1014(NEARBY_RADIUS);
        List<class_1297> sample = client.field_1687.method_8333(player, box, PokemonNameRefreshScheduler::isPokemonEntity);
        if (sample.isEmpty()) {
            return;
        }

        // Example: 8 Pokemon in the box gives the 5 with the smallest method_5858 from the player.
        // requestRefresh ignores any of them that are already queued or cooling down.
        List<class_1297> closest = sample.stream()
                .sorted(Comparator.comparingDouble(player::method_5858))
                .limit(NEARBY_LIMIT)
                .collect(Collectors.toList());

        for (class_1297 entity : closest) {
            requestRefresh(entity, Priority.VISIBLE_NEAR);
        }
    }

    private static boolean isPokemonEntity(class_1297 entity) {
        return entity instanceof PokemonEntity;
    }

    /**
     * Key preference: remote address, then remote name, then local level name, then the integrated
     * server's identity hash, and finally the identity hash of method_1562. The method and field
     * names are looked up by reflection at run time, and any that do not resolve fall through to
     * the later forms.
     */
    private static String buildSessionKey(class_310 client) {
        Object currentServer = invokeNoArg(client, "getCurrentServer");
        if (currentServer != null) {
            String address = readString(currentServer, "ip", "serverIp", "address");
            String name = readString(currentServer, "name", "serverName");
            if (!address.isBlank()) {
                return "remote:" + address;
            }
            if (!name.isBlank()) {
                return "remote-name:" + name;
            }
        }

        Object integratedServer = invokeNoArg(client, "getSingleplayerServer");
        if (integratedServer != null) {
            Object worldData = invokeNoArg(integratedServer, "getWorldData");
            String levelName = readString(worldData, "getLevelName", "levelName");
            if (!levelName.isBlank()) {
                return "local:" + levelName;
            }
            // Without a level name, this key stays the same only while the same integrated server
            // object exists.
            return "local:" + System.identityHashCode(integratedServer);
        }

        return "connection:" + System.identityHashCode(client.method_1562());
    }

    // Calls a no-argument method by name; returns null if it is missing or fails.
    private static Object invokeNoArg(Object target, String methodName) {
        if (target == null) {
            return null;
        }

        try {
            Method method;
            try {
                // Declared methods are tried first, so private methods on the concrete class are
                // found; getMethod then covers public inherited ones. Any Throwable, including a
                // failed setAccessible, becomes null.
                method = target.getClass().getDeclaredMethod(methodName);
            } catch (NoSuchMethodException e) {
                method = target.getClass().getMethod(methodName);
            }
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Returns the first non-blank value found through the named methods or fields, or an empty string.
    private static String readString(Object target, String... names) {
        if (target == null) {
            return "";
        }

        for (String name : names) {
            Object value = invokeNoArg(target, name);
            // For each name, a method result is checked before a field of the same name. Names are
            // tried in the order given.
            if (value != null && !value.toString().isBlank()) {
                return value.toString();
            }

            try {
                // getDeclaredField looks only at the concrete class. Errors are swallowed so the
                // loop moves on to the next name.
                Field field = target.getClass().getDeclaredField(name);
                field.setAccessible(true);
                value = field.get(target);
                if (value != null && !value.toString().isBlank()) {
                    return value.toString();
                }
            } catch (Throwable ignored) {
            }
        }
        return "";
    }

    /**
     * Used by clear and by both reset paths in onClientTick; it leaves the Pokedex session and
     * toasts alone.
     */
    private static void clearTransientState() {
        LOOKED_AT_QUEUE.clear();
        VISIBLE_QUEUE.clear();
        BACKGROUND_QUEUE.clear();
        ENQUEUED.clear();
        PokemonNameCache.clear();
    }
}

/*
 * Keeps a client-side cache of which Pokedex species and forms the player has seen or caught, and
 * answers status lookups from it. The data comes from Cobblemon Pokedex payloads, read by
 * reflection. The sync, incremental and action hooks either build a PokedexSnapshot or apply raw
 * records directly; applySnapshot or applyPartialRecords then updates the static sets, marks the
 * changed species dirty in PokemonNameCache and may raise toasts through DiscoveryToastManager. A
 * retry loop in tickClientPokedexRefresh pulls the full client data whenever a refresh is
 * requested, and it backs off after each failure. Session methods reset the cache when the session
 * key or player changes, and they keep one snapshot across a disconnect so that a matching
 * reconnect starts from it without replaying popups. All state is static and shared, and popups
 * wait until a first baseline exists and are capped per update and per one-second window.
 */
package com.brarilia.catchindicator.client;

import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.brarilia.catchindicator.CatchIndicator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class PokedexRefreshManager {

    /**
     * Holds every spelling that normalizeIds produces for each seen species, so a lookup by any
     * spelling hits. Caught species are always added here too.
     */
    private static final Set<String> SEEN_SPECIES = new HashSet<>();
    /**
     * Holds every spelling of each caught species. Each entry is a subset of the seen spellings,
     * because every writer that adds to it also adds to SEEN_SPECIES.
     */
    private static final Set<String> CAUGHT_SPECIES = new HashSet<>();
    /**
     * Holds canonical "namespace:species#form" keys of forms recorded as seen or caught. Complete
     * snapshots replace this set; partial updates only add to it.
     */
    private static final Set<String> SEEN_FORM_KEYS = new HashSet<>();
    /**
     * Serves three caps at once: the most popups one update may show, the popup budget for one
     * burst window, and the largest partial record map that may raise popups at all.
     */
    private static final int MAX_DISCOVERY_POPUPS_PER_UPDATE = 12;
    private static final long DISCOVERY_POPUP_BURST_WINDOW_MS = 1000L;
    private static final long FULL_SYNC_MIN_INTERVAL_TICKS = 20L;
    private static final long FULL_SYNC_MIN_INTERVAL_MS = 1000L;

    /**
     * Becomes true once a complete snapshot, or any non-empty data, has been applied. While it is
     * false, cache misses request a refresh and no popups are shown.
     */
    private static volatile boolean cacheReady = false;

    /**
     * Incremented each time a full or partial update is actually applied, and reset to 0 by a
     * cache clear. getClientSyncSequence exposes it.
     */
    private static long clientSyncSequence = 0L;

    /**
     * These far-negative starting values make the first throttle check and the first burst-window
     * check pass immediately.
     */
    private static long lastFullSyncGameTime = -999999L;
    private static long lastFullSyncMillis = -999999L;
    private static long discoveryPopupBurstWindowStartMillis = -999999L;
    /**
     * Counts the popups shown inside the current burst window. It is pinned to the cap once a
     * burst is suppressed, so the rest of that window is suppressed as well.
     */
    private static int discoveryPopupBurstCount = 0;
    private static boolean missingPokedexRecordsWarned = false;
    private static boolean clientPokedexAccessWarned = false;
    private static boolean unavailableRefreshWarned = false;
    /**
     * Nesting depth of begin/endPokedexAction calls. The pre-action snapshot is taken only when
     * the depth rises from 0, and it is dropped when the depth returns to 0.
     */
    private static int pokedexActionDepth = 0;
    /**
     * Baseline that applyPokedexActionSnapshot compares against for popups, used instead of the
     * current cache while an action is open.
     */
    private static PokedexSnapshot preActionSnapshot = null;
    /**
     * When set, these sinks receive popups in place of DiscoveryToastManager.
     */
    private static Consumer<String> speciesPopupSinkForTesting = null;
    private static BiConsumer<String, String> formPopupSinkForTesting = null;

    private static String activeSessionKey = null;
    private static UUID activePlayerUuid = null;
    private static boolean sessionActive = false;
    private static boolean refreshRequested = false;
    private static int refreshAttempts = 0;
    private static int refreshCooldownTicks = 0;
    /**
     * True from session start until the first non-empty data is applied. It keeps the initial load
     * from being announced as a run of new discoveries.
     */
    private static boolean initialDiscoveryBaselinePending = false;
    /**
     * The retained triple survives clearClientCacheState(false). Only clearClientCache drops it.
     */
    private static String retainedSessionKey = null;
    private static UUID retainedPlayerUuid = null;
    private static PokedexSnapshot retainedSnapshot = null;

    private PokedexRefreshManager() {
    }

    /**
     * Returns CAUGHT before SEEN, checking every spelling from normalizeIds. For example,
     * "pikachu" matches a cached "cobblemon:pikachu". A miss while the cache is not ready also
     * schedules a refresh, so an early lookup starts loading data; the method still returns
     * UNKNOWN on this call.
     */
    public static DiscoveryStatus getCachedStatus(String anyId) {
        if (!CatchIndicatorClientConfig.isEnabled()) {
            return DiscoveryStatus.UNKNOWN;
        }

        if (anyId == null || anyId.isBlank()) {
            return DiscoveryStatus.UNKNOWN;
        }

        for (String id : normalizeIds(anyId)) {
            if (CAUGHT_SPECIES.contains(id)) {
                return DiscoveryStatus.CAUGHT;
            }
        }

        for (String id : normalizeIds(anyId)) {
            if (SEEN_SPECIES.contains(id)) {
                return DiscoveryStatus.SEEN;
            }
        }

        if (!cacheReady) {
            requestClientPokedexRefresh("cache lookup before snapshot was ready");
        }

        return DiscoveryStatus.UNKNOWN;
    }

    /**
     * Adds every spelling of the id to both the caught and the seen sets. The name cache is
     * dirtied only for spellings that were not already present, and a blank or null id does
     * nothing.
     */
    public static void markSpeciesCaught(String anyId) {
        if (!CatchIndicatorClientConfig.isEnabled()) {
            return;
        }

        if (anyId == null) {
            return;
        }

        String trimmed = anyId.trim();
        if (trimmed.isEmpty()) {
            return;
        }

        Set<String> changedIds = new HashSet<>();
        boolean changed = markCaught(trimmed, changedIds);
        // markSeen runs even when markCaught already changed something, because a newly caught
        // species may never have been seen.
        if (markSeen(trimmed, changedIds)) {
            changed = true;
        }
        if (changed) {
            PokemonNameCache.markDirtyForSpecies(changedIds);
        }
    }

    public static boolean isSpeciesCaught(String anyId) {
        if (!CatchIndicatorClientConfig.isEnabled()) {
            return false;
        }

        if (anyId == null || anyId.isBlank()) {
            return false;
        }

        for (String id : normalizeIds(anyId)) {
            if (CAUGHT_SPECIES.contains(id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks in two passes. The first looks for any seen or caught spelling that starts with
     * "<variant>#" for each variant of the raw id. The second looks for a SEEN_FORM_KEYS entry
     * that starts with the canonical "namespace:species#". A bare species entry without "#" never
     * matches either pass.
     */
    public static boolean hasAnySeenForm(String speciesId) {
        if (!CatchIndicatorClientConfig.isEnabled()) {
            return false;
        }

        if (speciesId == null || speciesId.isBlank()) {
            return false;
        }

        for (String triedSpeciesId : normalizeIds(speciesId)) {
            String prefix = triedSpeciesId + "#";
            for (String seenId : SEEN_SPECIES) {
                if (seenId.startsWith(prefix)) {
                    return true;
                }
            }
            for (String caughtId : CAUGHT_SPECIES) {
                if (caughtId.startsWith(prefix)) {
                    return true;
                }
            }
        }

        String canonicalPrefix = canonicalSpeciesId(speciesId) + "#";
        for (String formKey : SEEN_FORM_KEYS) {
            if (formKey.startsWith(canonicalPrefix)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if at least one spelling was new, and adds the new spellings to changedIds when
     * one is given. markCaught below works the same way on CAUGHT_SPECIES.
     */
    private static boolean markSeen(String anyId, Set<String> changedIds) {
        if (anyId == null || anyId.isBlank()) {
            return false;
        }

        boolean changed = false;
        for (String id : normalizeIds(anyId)) {
            if (SEEN_SPECIES.add(id)) {
                changed = true;
                if (changedIds != null) {
                    changedIds.add(id);
                }
            }
        }
        return changed;
    }

    private static boolean markCaught(String anyId, Set<String> changedIds) {
        if (anyId == null || anyId.isBlank()) {
            return false;
        }

        boolean changed = false;
        for (String id : normalizeIds(anyId)) {
            if (CAUGHT_SPECIES.add(id)) {
                changed = true;
                if (changedIds != null) {
                    changedIds.add(id);
                }
            }
        }
        return changed;
    }

    /**
     * Handles a complete Pokedex sync. When method_18854 reports false, the same call is re-posted
     * through execute and this invocation stops. Inside the throttle window the payload itself is
     * dropped and only a refresh request is left, which tickClientPokedexRefresh later serves from
     * the current client data.
     */
    public static void onPokedexSync(Object clientPokedexManagerOrData) {
        if (!CatchIndicatorClientConfig.isEnabled()) {
            return;
        }

        if (clientPokedexManagerOrData == null) {
            return;
        }

        class_310 mc = class_310.method_1551();
        if (mc == null) {
            return;
        }
        if (!mc.method_18854()) {
            mc.execute(() -> onPokedexSync(clientPokedexManagerOrData));
            return;
        }
        if (shouldRunFullPokedexSync()) {
            applyCompletedPokedexUpdate(clientPokedexManagerOrData, "Cobblemon client sync", false);
        } else {
            requestClientPokedexRefresh("throttled Cobblemon client sync");
        }
    }

    /**
     * Prefers a full rebuild from the current client data. If the throttle blocks that, or the
     * full data has no readable records, the payload's own records are applied on top of the
     * cache. Unreadable payloads fall back to a refresh request.
     */
    public static void onPokedexIncremental(Object incrementalPokedexData) {
        if (!CatchIndicatorClientConfig.isEnabled()) {
            return;
        }

        if (incrementalPokedexData == null) {
            return;
        }

        class_310 mc = class_310.method_1551();
        if (mc == null) {
            return;
        }
        if (!mc.method_18854()) {
            mc.execute(() -> onPokedexIncremental(incrementalPokedexData));
            return;
        }
        // shouldRunFullPokedexSync records the sync time whenever it returns true, so the window
        // is used up even if the full data then turns out to be unreadable.
        Object completedPokedexData = shouldRunFullPokedexSync() ? resolveCurrentClientPokedexData() : null;
        if (completedPokedexData != null && resolveSpeciesRecords(completedPokedexData) != null) {
            applyCompletedPokedexUpdate(completedPokedexData, "Cobblemon incremental sync", true);
            return;
        }

        if (!applyPartialPokedexUpdate(incrementalPokedexData, true)) {
            requestClientPokedexRefresh("incremental Pokedex payload without readable records");
        }
    }

    /**
     * Tries the action payload's own records first. If they cannot be read, it rebuilds from the
     * current client data (throttled) and diffs that against the pre-action snapshot. Only when
     * both fail does it leave a refresh request.
     */
    public static void onPokedexAction(Object clientPokedexManagerOrData) {
        if (!CatchIndicatorClientConfig.isEnabled()) {
            return;
        }

        class_310 mc = class_310.method_1551();
        if (mc == null) {
            return;
        }
        if (!mc.method_18854()) {
            mc.execute(() -> onPokedexAction(clientPokedexManagerOrData));
            return;
        }
        if (applyPartialPokedexUpdate(clientPokedexManagerOrData, true)) {
            return;
        }

        if (shouldRunFullPokedexSync()) {
            PokedexSnapshot postActionSnapshot = buildSnapshotFromCompleteData(resolveCurrentClientPokedexData());
            if (postActionSnapshot != null) {
                applyPokedexActionSnapshot(postActionSnapshot, true);
                return;
            }
        }

        requestClientPokedexRefresh("Pokedex action payload without readable records");
    }

    /**
     * Begin and end calls are expected to come in pairs. Only the outermost begin captures a
     * baseline, and only while the cache is ready; otherwise the baseline stays null and action
     * updates go through the normal snapshot path.
     */
    public static void beginPokedexAction() {
        if (pokedexActionDepth == 0) {
            capturePreActionSnapshot(cacheReady ? snapshotFromCurrentCache() : null);
        }
        pokedexActionDepth++;
    }

    /**
     * Clamps at zero, so an extra end call cannot drive the depth negative.
     */
    public static void endPokedexAction() {
        if (pokedexActionDepth > 0) {
            pokedexActionDepth--;
        }
        if (pokedexActionDepth == 0) {
            preActionSnapshot = null;
        }
    }

    public static boolean isPokedexActionInProgress() {
        return pokedexActionDepth > 0;
    }

    public static void clearClientCache() {
        clearClientCacheState(true);
    }

    /**
     * Resets every cache, throttle, warning, action and session field. The retained reconnect
     * snapshot is kept unless clearRetainedSnapshot is true.
     */
    private static void clearClientCacheState(boolean clearRetainedSnapshot) {
        SEEN_SPECIES.clear();
        CAUGHT_SPECIES.clear();
        SEEN_FORM_KEYS.clear();
        cacheReady = false;
        clientSyncSequence = 0L;
        missingPokedexRecordsWarned = false;
        clientPokedexAccessWarned = false;
        unavailableRefreshWarned = false;
        lastFullSyncGameTime = -999999L;
        lastFullSyncMillis = -999999L;
        discoveryPopupBurstWindowStartMillis = -999999L;
        discoveryPopupBurstCount = 0;
        pokedexActionDepth = 0;
        preActionSnapshot = null;
        activeSessionKey = null;
        activePlayerUuid = null;
        sessionActive = false;
        refreshRequested = false;
        refreshAttempts = 0;
        refreshCooldownTicks = 0;
        initialDiscoveryBaselinePending = false;
        if (clearRetainedSnapshot) {
            retainedSessionKey = null;
            retainedPlayerUuid = null;
            retainedSnapshot = null;
        }
    }

    /**
     * Ignores blank keys or a null UUID. The first valid call starts a session. A later call with
     * a different key or UUID wipes the cache (keeping the retained snapshot) and starts over.
     * Repeated calls with the same pair change nothing.
     */
    public static void startOrUpdateSession(String sessionKey, UUID playerUuid) {
        if (sessionKey == null || sessionKey.isBlank() || playerUuid == null) {
            return;
        }

        if (!sessionActive) {
            sessionActive = true;
            activeSessionKey = sessionKey;
            activePlayerUuid = playerUuid;
            // The baseline flag is set before the restore, so a matching retained snapshot can
            // clear it again at once.
            initialDiscoveryBaselinePending = true;
            CatchIndicator.LOGGER.debug("Catch Indicator session started");
            restoreRetainedSnapshotIfMatching(sessionKey, playerUuid);
            requestClientPokedexRefresh("session started");
            return;
        }

        if (!Objects.equals(activeSessionKey, sessionKey) || !Objects.equals(activePlayerUuid, playerUuid)) {
            clearClientCacheState(false);
            activeSessionKey = sessionKey;
            activePlayerUuid = playerUuid;
            sessionActive = true;
            initialDiscoveryBaselinePending = true;
            CatchIndicator.LOGGER.debug("Catch Indicator session started");
            restoreRetainedSnapshotIfMatching(sessionKey, playerUuid);
            requestClientPokedexRefresh("session changed");
        }
    }

    /**
     * Takes a snapshot of the cache before clearing it. The snapshot is retained only if the
     * session key, the UUID and non-empty data were all present. With no session and no ready
     * cache, the method returns without touching anything.
     */
    public static void clearSessionAfterDisconnect() {
        if (!sessionActive && !cacheReady) {
            return;
        }

        String disconnectedSessionKey = activeSessionKey;
        UUID disconnectedPlayerUuid = activePlayerUuid;
        PokedexSnapshot disconnectedSnapshot = cacheReady ? snapshotFromCurrentCache() : null;

        clearClientCacheState(false);
        if (disconnectedSessionKey != null
            && disconnectedPlayerUuid != null
            && disconnectedSnapshot != null
            && !disconnectedSnapshot.isEmpty()) {
            retainedSessionKey = disconnectedSessionKey;
            retainedPlayerUuid = disconnectedPlayerUuid;
            retainedSnapshot = disconnectedSnapshot;
        }
        PokemonNameCache.clear();
        DiscoveryToastManager.clear();
        CatchIndicator.LOGGER.debug("Catch Indicator session cleared after disconnect");
    }

    /**
     * Restores the retained snapshot only for the exact same session key and player UUID. It is
     * applied as complete data with notifications off, and the baseline flag is cleared so that
     * later differences do produce popups. The retained copy stays in place after the restore.
     */
    private static void restoreRetainedSnapshotIfMatching(String sessionKey, UUID playerUuid) {
        if (retainedSnapshot == null) {
            return;
        }

        if (!Objects.equals(retainedSessionKey, sessionKey) || !Objects.equals(retainedPlayerUuid, playerUuid)) {
            return;
        }

        applySnapshot(retainedSnapshot, true, false);
        initialDiscoveryBaselinePending = false;
        CatchIndicator.LOGGER.debug("Catch Indicator restored retained Pokedex baseline after reconnect");
    }

    public static boolean hasActiveSession() {
        return sessionActive;
    }

    /**
     * Leaves the species sets intact across the transition. Name tags are marked dirty and fresh
     * data is requested instead.
     */
    public static void preserveSnapshotDuringDimensionChange() {
        if (cacheReady) {
            CatchIndicator.LOGGER.debug("Pokedex snapshot preserved during dimension change");
        }
        PokemonNameCache.markAllDirty();
        requestClientPokedexRefresh("dimension transition");
    }

    /**
     * Only raises the flag and zeroes the cooldown, so the next tick attempts a refresh at once
     * even when a backoff was running.
     */
    public static void requestClientPokedexRefresh(String reason) {
        if (!CatchIndicatorClientConfig.isEnabled()) {
            return;
        }

        refreshRequested = true;
        refreshCooldownTicks = 0;
    }

    /**
     * Expected to be called once per client tick. Each call with a positive cooldown only
     * decrements it, so the cooldown counts calls.
     */
    public static void tickClientPokedexRefresh(class_310 client) {
        if (!CatchIndicatorClientConfig.isEnabled()) {
            return;
        }

        if (!refreshRequested) {
            return;
        }

        if (client == null || client.field_1724 == null) {
            return;
        }

        if (refreshCooldownTicks > 0) {
            refreshCooldownTicks--;
            return;
        }

        if (refreshFromCobblemonClientPokedex()) {
            refreshRequested = false;
            refreshAttempts = 0;
            refreshCooldownTicks = 0;
            return;
        }

        // Back off a little more after each failed attempt, capped at one second
        refreshAttempts++;
        // Worked numbers: after the 1st failure the wait is 3 calls, after the 8th it is 10, and
        // from the 18th on it stays at 20. The warning fires once, on the 8th failure.
        refreshCooldownTicks = Math.min(20, 2 + refreshAttempts);
        if (refreshAttempts >= 8 && !unavailableRefreshWarned) {
            unavailableRefreshWarned = true;
            CatchIndicator.LOGGER.warn("Catch Indicator cache remains unavailable after repeated Cobblemon Pokedex refresh attempts.");
        }
    }

    /**
     * When method_18854 reports false, the call is queued through execute and false is returned,
     * so a tick caller counts this as a failed attempt and backs off.
     */
    public static boolean refreshFromCobblemonClientPokedex() {
        if (!CatchIndicatorClientConfig.isEnabled()) {
            return false;
        }

        class_310 mc = class_310.method_1551();
        if (mc == null) {
            return false;
        }
        if (!mc.method_18854()) {
            mc.execute(PokedexRefreshManager::refreshFromCobblemonClientPokedex);
            return false;
        }

        Object clientPokedexData = resolveCurrentClientPokedexData();
        if (clientPokedexData == null) {
            return false;
        }

        return applyCompletedPokedexUpdate(clientPokedexData, "Cobblemon client Pokedex snapshot", false);
    }

    public static long getClientSyncSequence() {
        return clientSyncSequence;
    }

    public static boolean isCacheReady() {
        if (!CatchIndicatorClientConfig.isEnabled()) {
            return false;
        }
        return cacheReady;
    }

    /**
     * The testing hooks below drive the same private paths as the real hooks. Only the toast
     * output is replaced, through the sinks.
     */
    static PokedexSnapshot snapshotForTesting(Map<String, DiscoveryStatus> statuses, Set<String> knownFormKeys) {
        return snapshotForStatuses(statuses, knownFormKeys);
    }

    static void applySnapshotForTesting(PokedexSnapshot snapshot, boolean completeSnapshot) {
        applySnapshot(snapshot, completeSnapshot);
    }

    static void applyPassiveSnapshotForTesting(PokedexSnapshot snapshot, boolean completeSnapshot) {
        applySnapshot(snapshot, completeSnapshot, false);
    }

    /**
     * Overlays the given snapshot onto the current sets, the same way a partial payload would be
     * merged, then applies the result as non-complete data with notifications on.
     */
    static void applyIncrementalSnapshotForTesting(PokedexSnapshot snapshot) {
        PokedexSnapshot next = snapshot.overlay(SEEN_SPECIES, CAUGHT_SPECIES, SEEN_FORM_KEYS);
        applySnapshot(next, false, true);
    }

    static void beginPokedexActionForTesting(PokedexSnapshot snapshot) {
        if (pokedexActionDepth == 0) {
            capturePreActionSnapshot(snapshot);
        }
        pokedexActionDepth++;
    }

    /**
     * endPokedexAction runs in finally, so the depth still unwinds if applying the snapshot
     * throws.
     */
    static void completePokedexActionForTesting(PokedexSnapshot snapshot, boolean completeSnapshot) {
        try {
            applyPokedexActionSnapshot(snapshot, completeSnapshot);
        } finally {
            endPokedexAction();
        }
    }

    static void setDiscoveryPopupSinksForTesting(Consumer<String> speciesSink, BiConsumer<String, String> formSink) {
        speciesPopupSinkForTesting = speciesSink;
        formPopupSinkForTesting = formSink;
    }

    static void clearDiscoveryPopupSinksForTesting() {
        speciesPopupSinkForTesting = null;
        formPopupSinkForTesting = null;
    }

    // Throttles full rebuilds by game time when a level is loaded, otherwise by wall-clock time
    private static boolean shouldRunFullPokedexSync() {
        class_310 mc = class_310.method_1551();
        if (mc != null && mc.field_1687 != null) {
            long gameTime = mc.field_1687.method_8510();
            if (gameTime - lastFullSyncGameTime < FULL_SYNC_MIN_INTERVAL_TICKS) {
                return false;
            }
            lastFullSyncGameTime = gameTime;
            return true;
        }

        long now = class_156.method_658();
        if (now - lastFullSyncMillis < FULL_SYNC_MIN_INTERVAL_MS) {
            return false;
        }
        lastFullSyncMillis = now;
        return true;
    }

    /**
     * Rebuilds a complete snapshot from the payload's records. It returns false when no record map
     * can be read, or when an empty result would wipe a ready cache. It returns true only after
     * the snapshot has been applied and the sequence counter bumped.
     */
    private static boolean applyCompletedPokedexUpdate(
        Object clientPokedexManagerOrData,
        String source,
        boolean allowNotifications
    ) {
        Map<?, ?> records = resolveSpeciesRecords(clientPokedexManagerOrData);
        if (records == null) {
            warnMissingPokedexRecordsOnce(clientPokedexManagerOrData);
            return false;
        }

        PokedexSnapshot next = buildSnapshot(records);
        if (shouldPreserveExistingSnapshot(next)) {
            CatchIndicator.LOGGER.debug("Preserving existing Pokedex snapshot while Cobblemon client data is temporarily empty.");
            return false;
        }

        clientSyncSequence++;
        applySnapshot(next, true, allowNotifications);
        CatchIndicator.LOGGER.debug(
            "Cobblemon Pokedex snapshot rebuilt from {} (seen={}, caught={}, forms={})",
            source,
            next.seenSpecies.size(),
            next.caughtSpecies.size(),
            next.knownFormKeys.size()
        );
        return true;
    }

    /**
     * Applies whatever records the payload carries without removing species absent from it. It
     * returns false only when no record map can be read; an empty map still counts as applied and
     * bumps the sequence.
     */
    private static boolean applyPartialPokedexUpdate(Object incrementalPokedexData, boolean allowNotifications) {
        Map<?, ?> records = resolveSpeciesRecords(incrementalPokedexData);
        if (records == null) {
            warnMissingPokedexRecordsOnce(incrementalPokedexData);
            return false;
        }

        clientSyncSequence++;
        applyPartialRecords(records, allowNotifications);
        return true;
    }

    /**
     * A null argument falls back to a snapshot of the current cache, or to null if the cache is
     * not ready. A non-empty snapshot given while the cache is not ready is also written into the
     * cache, with notifications off.
     */
    private static void capturePreActionSnapshot(PokedexSnapshot snapshot) {
        if (snapshot == null) {
            preActionSnapshot = cacheReady ? snapshotFromCurrentCache() : null;
            return;
        }

        preActionSnapshot = snapshot;
        if (!cacheReady && !snapshot.isEmpty()) {
            applySnapshot(snapshot, true, false);
        }
    }

    /**
     * With a pre-action baseline, popups come from diffing that baseline against the result, and
     * applySnapshot is then told not to notify, so each discovery is announced once. Without a
     * baseline, a complete snapshot takes the normal rebuild path and a partial one is applied
     * with notifications enabled.
     */
    private static void applyPokedexActionSnapshot(PokedexSnapshot postActionSnapshot, boolean completeSnapshot) {
        if (postActionSnapshot == null) {
            return;
        }

        if (completeSnapshot && shouldPreserveExistingSnapshot(postActionSnapshot)) {
            CatchIndicator.LOGGER.debug("Preserving existing Pokedex snapshot while Cobblemon client data is temporarily empty.");
            return;
        }

        PokedexSnapshot previous = preActionSnapshot;
        if (previous != null) {
            if (shouldNotifyDiscoveries(previous, postActionSnapshot)) {
                notifyDiscoveries(previous, postActionSnapshot);
            }
            clientSyncSequence++;
            applySnapshot(postActionSnapshot, completeSnapshot, false);
            return;
        }

        if (completeSnapshot) {
            applyCompletedPokedexUpdate(postActionSnapshot);
        } else {
            applySnapshot(postActionSnapshot, false);
        }
    }

    /**
     * Overload for a snapshot that is already built. It uses the same empty-data guard and the
     * same sequence bump, and it notifies through applySnapshot against the current cache.
     */
    private static void applyCompletedPokedexUpdate(PokedexSnapshot next) {
        if (shouldPreserveExistingSnapshot(next)) {
            CatchIndicator.LOGGER.debug("Preserving existing Pokedex snapshot while Cobblemon client data is temporarily empty.");
            return;
        }

        clientSyncSequence++;
        applySnapshot(next, true);
        CatchIndicator.LOGGER.debug(
            "Cobblemon Pokedex snapshot rebuilt (seen={}, caught={}, forms={})",
            next.seenSpecies.size(),
            next.caughtSpecies.size(),
            next.knownFormKeys.size()
        );
    }

    private static PokedexSnapshot buildSnapshotFromCompleteData(Object clientPokedexManagerOrData) {
        if (clientPokedexManagerOrData == null) {
            return null;
        }

        Map<?, ?> records = resolveSpeciesRecords(clientPokedexManagerOrData);
        if (records == null) {
            return null;
        }

        return buildSnapshot(records);
    }

    /**
     * Builds a snapshot from the incremental records, then overlays it on the given snapshot, or
     * on the current cache when that is null. Species named in the payload take its status, and
     * all other species keep theirs.
     */
    private static PokedexSnapshot buildSnapshotFromPartialData(Object incrementalPokedexData, PokedexSnapshot previousSnapshot) {
        if (incrementalPokedexData == null) {
            return null;
        }

        Map<?, ?> records = resolveSpeciesRecords(incrementalPokedexData);
        if (records == null) {
            return null;
        }

        PokedexSnapshot partial = buildSnapshot(records);
        PokedexSnapshot previous = previousSnapshot != null ? previousSnapshot : snapshotFromCurrentCache();
        return partial.overlay(previous.seenSpecies, previous.caughtSpecies, previous.knownFormKeys);
    }

    /**
     * Writes each record's species status straight into the sets. This can lower a status, because
     * applySpeciesStatus also removes entries. Form keys are only ever added. Popups need a ready
     * cache, no pending baseline, popups enabled in config, and at most 12 records, so bulk
     * payloads stay silent.
     */
    private static void applyPartialRecords(Map<?, ?> records, boolean allowNotifications) {
        if (records == null || records.isEmpty()) {
            return;
        }

        boolean allowDiscoveryPopups = allowNotifications
            && cacheReady
            && !initialDiscoveryBaselinePending
            && CatchIndicatorClientConfig.discoveryPopups()
            && records.size() <= MAX_DISCOVERY_POPUPS_PER_UPDATE;
        Set<String> speciesPopups = allowDiscoveryPopups ? new HashSet<>() : null;
        Set<String> formPopups = allowDiscoveryPopups ? new HashSet<>() : null;

        Set<String> changedIds = new HashSet<>();
        boolean changed = false;
        for (Map.Entry<?, ?> entry : records.entrySet()) {
            Object key = entry.getKey();
            Object record = entry.getValue();
            if (record == null || key == null) {
                continue;
            }

            String speciesId = canonicalSpeciesId(key.toString());
            if (speciesId.isEmpty()) {
                continue;
            }

            // The previous status is read before applySpeciesStatus overwrites it. Reading it
            // afterwards would hide every newly discovered species.
            DiscoveryStatus previousStatus = getCachedStatusNoRefresh(speciesId);
            DiscoveryStatus nextStatus = computeStatusFromRecord(record);
            if (allowDiscoveryPopups && previousStatus == DiscoveryStatus.UNKNOWN && isDiscovered(nextStatus)) {
                speciesPopups.add(speciesId);
            }

            if (applySpeciesStatus(speciesId, nextStatus, changedIds)) {
                changed = true;
            }

            Set<String> nextKnownForms = new HashSet<>();
            collectKnownFormKeys(speciesId, record, nextKnownForms);
            for (String formKey : nextKnownForms) {
                if (SEEN_FORM_KEYS.add(formKey)) {
                    changed = true;
                    addChangedFormSpecies(formKey, changedIds);
                    // A new form is announced only if its species is discovered after this record
                    // and has not already raised a species popup in this update, so a new species
                    // does not also produce a form toast.
                    if (allowDiscoveryPopups && !speciesPopups.contains(speciesId) && isDiscovered(getCachedStatusNoRefresh(speciesId))) {
                        formPopups.add(formKey);
                    }
                }
            }
        }

        if (allowDiscoveryPopups) {
            notifyDiscoveryKeys(speciesPopups, formPopups);
        }

        if (changed) {
            PokemonNameCache.markDirtyForSpecies(changedIds);
        }

        // The first non-empty partial update also makes the cache ready and ends the initial
        // baseline, so the next update can raise popups.
        if (!cacheReady && hasAnyCachedDiscovery()) {
            cacheReady = true;
        }

        if (initialDiscoveryBaselinePending && hasAnyCachedDiscovery()) {
            initialDiscoveryBaselinePending = false;
        }
    }

    private static void applySnapshot(PokedexSnapshot next, boolean completeSnapshot) {
        applySnapshot(next, completeSnapshot, true);
    }

    /**
     * The changed ids are collected from the old sets before those sets are replaced. Doing it
     * afterwards would find no difference. Species sets are always replaced wholesale. Form keys
     * are replaced only for complete snapshots and merged otherwise. Notifications compare a
     * snapshot of the current cache with next before anything is written.
     */
    private static void applySnapshot(PokedexSnapshot next, boolean completeSnapshot, boolean allowNotifications) {
        PokedexSnapshot previousSnapshot = snapshotFromCurrentCache();
        if (allowNotifications && shouldNotifyDiscoveries(previousSnapshot, next)) {
            notifyDiscoveries(previousSnapshot, next);
        }

        boolean changed = false;
        Set<String> changedIds = new HashSet<>();
        collectChangedIds(SEEN_SPECIES, next.seenSpecies, changedIds);
        collectChangedIds(CAUGHT_SPECIES, next.caughtSpecies, changedIds);
        boolean formKeysChanged = collectChangedFormSpecies(SEEN_FORM_KEYS, next.knownFormKeys, changedIds);

        if (!SEEN_SPECIES.equals(next.seenSpecies)) {
            SEEN_SPECIES.clear();
            SEEN_SPECIES.addAll(next.seenSpecies);
            changed = true;
        }
        if (!CAUGHT_SPECIES.equals(next.caughtSpecies)) {
            CAUGHT_SPECIES.clear();
            CAUGHT_SPECIES.addAll(next.caughtSpecies);
            changed = true;
        }
        if (completeSnapshot) {
            SEEN_FORM_KEYS.clear();
        }
        SEEN_FORM_KEYS.addAll(next.knownFormKeys);
        if (changed || formKeysChanged) {
            PokemonNameCache.markDirtyForSpecies(changedIds);
        }

        // Empty non-complete data neither makes the cache ready nor ends the baseline. A complete
        // snapshot makes the cache ready even when it is empty.
        boolean initialBaselineApplied = initialDiscoveryBaselinePending && next != null && !next.isEmpty();
        boolean firstSnapshotApplied = !cacheReady && next != null && !next.isEmpty();
        if (completeSnapshot || initialBaselineApplied || firstSnapshotApplied) {
            cacheReady = true;
        }
        if (initialBaselineApplied) {
            initialDiscoveryBaselinePending = false;
        }
    }

    /**
     * Blocks an empty snapshot from wiping a ready cache. An empty snapshot can still initialize a
     * cache that is not yet ready.
     */
    private static boolean shouldPreserveExistingSnapshot(PokedexSnapshot next) {
        return cacheReady && next != null && next.isEmpty();
    }

    /**
     * Every record with a usable key gets a status entry keyed by the canonical id, UNKNOWN
     * included, so notifyDiscoveries can tell unchanged species from new ones. The seen and caught
     * sets receive every spelling, and caught species go into both.
     */
    private static PokedexSnapshot buildSnapshot(Map<?, ?> records) {
        Set<String> nextSeenSpecies = new HashSet<>();
        Set<String> nextCaughtSpecies = new HashSet<>();
        Set<String> nextKnownFormKeys = new HashSet<>();
        Map<String, DiscoveryStatus> nextSpeciesStatuses = new HashMap<>();

        for (Map.Entry<?, ?> entry : records.entrySet()) {
            Object key = entry.getKey();
            Object record = entry.getValue();
            if (record == null || key == null) {
                continue;
            }

            String speciesId = canonicalSpeciesId(key.toString());
            if (speciesId.isEmpty()) {
                continue;
            }

            DiscoveryStatus speciesStatus = computeStatusFromRecord(record);
            nextSpeciesStatuses.put(speciesId, speciesStatus);
            if (speciesStatus == DiscoveryStatus.CAUGHT) {
                nextCaughtSpecies.addAll(normalizeIds(speciesId));
                nextSeenSpecies.addAll(normalizeIds(speciesId));
            } else if (speciesStatus == DiscoveryStatus.SEEN) {
                nextSeenSpecies.addAll(normalizeIds(speciesId));
            }

            collectKnownFormKeys(speciesId, record, nextKnownFormKeys);
        }

        return new PokedexSnapshot(nextSeenSpecies, nextCaughtSpecies, nextKnownFormKeys, nextSpeciesStatuses);
    }

    /**
     * Cobblemon Pokemon objects are read directly. Anything else goes through the reflective
     * extractors. An empty species id gives an empty key, whatever the form.
     */
    public static String buildPokemonDexKey(Object pokemon) {
        if (pokemon == null) {
            return "";
        }

        if (pokemon instanceof Pokemon cobblemonPokemon) {
            String speciesId = cobblemonPokemon.getSpecies().showdownId();
            if (speciesId == null || speciesId.isBlank()) {
                return "";
            }
            return buildDexKey(speciesId, cobblemonPokemon.getForm().getName());
        }

        String speciesId = extractSpeciesId(pokemon);
        if (speciesId.isBlank()) {
            return "";
        }

        String formName = extractFormName(pokemon);
        return buildDexKey(speciesId, formName);
    }

    /**
     * The species is trimmed but not lowercased or namespaced, while the form is trimmed and
     * lowercased. For example, (" pikachu ", " Alolan ") gives "pikachu#alolan", and an empty or
     * null form gives just "pikachu".
     */
    public static String buildDexKey(String speciesId, String formName) {
        String species = (speciesId == null ? "" : speciesId.trim());
        if (species.isEmpty()) {
            return "";
        }

        String form = normalizeFormName(formName);
        if (form.isEmpty()) {
            return species;
        }

        return species + "#" + form;
    }

    /**
     * Returns null, not UNKNOWN, for values it cannot classify, so callers can tell "no progress
     * found" from an explicit UNREGISTERED. It tries, in order, the Cobblemon enum, any enum's
     * constant name, a serialized-name accessor, and finally toString.
     */
    private static DiscoveryStatus mapProgressObject(Object obj) {
        if (obj == null) {
            return null;
        }

        if (obj instanceof PokedexEntryProgress progress) {
            return switch (progress) {
                case OWNED -> DiscoveryStatus.CAUGHT;
                case SEEN -> DiscoveryStatus.SEEN;
                case UNREGISTERED -> DiscoveryStatus.UNKNOWN;
            };
        }

        if (obj instanceof Enum<?> e) {
            return mapProgressName(e.name());
        }

        Object serialized = invokeFirst(obj, "getSerializedName", "serializedName", "name");
        if (serialized != null) {
            return mapProgressName(serialized.toString());
        }

        return mapProgressName(obj.toString());
    }

    /**
     * Matches the three progress names case-insensitively after trimming. For example, " owned "
     * maps to CAUGHT, and any other text maps to null.
     */
    private static DiscoveryStatus mapProgressName(String raw) {
        if (raw == null) {
            return null;
        }

        String upper = raw.trim().toUpperCase(Locale.ROOT);
        if (upper.equals("OWNED")) {
            return DiscoveryStatus.CAUGHT;
        }
        if (upper.equals("SEEN")) {
            return DiscoveryStatus.SEEN;
        }
        if (upper.equals("UNREGISTERED")) {
            return DiscoveryStatus.UNKNOWN;
        }

        return null;
    }

    // Returns every spelling of the id that may be used as a cache key (raw, namespaced, path only, with and without form)
    static Set<String> normalizeIds(String raw) {
        Set<String> ids = new HashSet<>();
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return ids;
        }

        int formSeparator = trimmed.indexOf('#');
        if (formSeparator >= 0) {
            String rawSpecies = trimmed.substring(0, formSeparator).trim();
            String rawForm = normalizeFormName(trimmed.substring(formSeparator + 1));
            if (rawSpecies.isEmpty()) {
                return ids;
            }

            for (String speciesVariant : normalizeIds(rawSpecies)) {
                ids.add(speciesVariant + "#" + rawForm);
                ids.add(speciesVariant);
            }
            return ids;
        }

        ids.add(trimmed);
        // Any id that already contains ":" is kept as its own namespaced form. Only bare ids get
        // the "cobblemon:" prefix.
        String namespaced = trimmed.contains(":") ? trimmed : ("cobblemon:" + trimmed);
        ids.add(namespaced);

        // Parsing can fail for characters that class_2960.method_60654 rejects. The raw and
        // prefixed spellings are still returned in that case.
        try {
            class_2960 resourceId = class_2960.method_60654(namespaced);
            ids.add(resourceId.toString());
            ids.add(resourceId.method_12832());
        } catch (Throwable ignored) {
        }

        return ids;
    }

    /**
     * Accessor methods are tried before fields. A result that is not a Map, including null, is
     * reported as unreadable.
     */
    private static Map<?, ?> resolveSpeciesRecords(Object clientPokedexManagerOrData) {
        Object recordsObj = invokeFirst(clientPokedexManagerOrData,
            "getSpeciesRecords",
            "speciesRecords",
            "getRecords",
            "records"
        );

        if (recordsObj == null) {
            recordsObj = readFieldIfExists(clientPokedexManagerOrData, "speciesRecords", "records");
        }

        if (recordsObj instanceof Map<?, ?> records) {
            return records;
        }

        return null;
    }

    /**
     * Warns only once per cache lifetime. The flag is reset when the cache is cleared.
     */
    private static void warnMissingPokedexRecordsOnce(Object payload) {
        if (missingPokedexRecordsWarned) {
            return;
        }

        missingPokedexRecordsWarned = true;
        CatchIndicator.LOGGER.warn(
            "Catch Indicator could not read Cobblemon Pokedex records from {}. Nameplates may not update until the Cobblemon sync hook is adjusted.",
            payload == null ? "null" : payload.getClass().getName()
        );
    }

    /**
     * Looks only at fields declared on the target's own runtime class, as getDeclaredField does. A
     * null value, a missing field or any exception moves on to the next name.
     */
    private static Object readFieldIfExists(Object target, String... fieldNames) {
        for (String fieldName : fieldNames) {
            try {
                Field field = target.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                Object value = field.get(target);
                if (value != null) {
                    return value;
                }
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    // Invokes the first of the named no-argument methods that can be called on the target
    private static Object invokeFirst(Object target, String... names) {
        if (target == null) {
            return null;
        }

        for (String methodName : names) {
            try {
                Method method;
                try {
                    method = target.getClass().getDeclaredMethod(methodName);
                } catch (NoSuchMethodException ignored) {
                    method = target.getClass().getMethod(methodName);
                }

                method.setAccessible(true);
                return method.invoke(target);
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    /**
     * Uses the record's own progress when one can be read. Otherwise it derives a status from its
     * form records. For example, forms {SEEN, UNREGISTERED} give SEEN, and any CAUGHT form returns
     * CAUGHT at once. A record with no readable progress and no forms is UNKNOWN.
     */
    private static DiscoveryStatus computeStatusFromRecord(Object speciesDexRecord) {
        if (speciesDexRecord == null) {
            return DiscoveryStatus.UNKNOWN;
        }

        DiscoveryStatus direct = mapProgressObject(invokeFirst(speciesDexRecord,
            "getEntryProgress",
            "getProgress",
            "getKnowledge",
            "getKnowledgeProgress",
            "progress",
            "knowledge"
        ));
        if (direct != null) {
            return direct;
        }

        Object formRecordsObj = invokeFirst(speciesDexRecord, "getFormRecords", "formRecords");
        if (formRecordsObj == null) {
            formRecordsObj = readFieldIfExists(speciesDexRecord, "formRecords");
        }

        if (formRecordsObj instanceof Map<?, ?> map && !map.isEmpty()) {
            boolean anySeen = false;
            for (Object formValue : map.values()) {
                if (formValue == null) {
                    continue;
                }

                DiscoveryStatus formStatus = mapProgressObject(invokeFirst(formValue,
                    "getEntryProgress",
                    "getProgress",
                    "getKnowledge",
                    "progress",
                    "knowledge"
                ));

                if (formStatus == DiscoveryStatus.CAUGHT) {
                    return DiscoveryStatus.CAUGHT;
                }
                if (formStatus == DiscoveryStatus.SEEN) {
                    anySeen = true;
                }
            }

            if (anySeen) {
                return DiscoveryStatus.SEEN;
            }
        }

        return DiscoveryStatus.UNKNOWN;
    }

    /**
     * Tries id-style accessors on the species first. The resource-style list is consulted only
     * when none of those produced a value, and an empty string means nothing was found.
     */
    private static String extractSpeciesId(Object pokemon) {
        if (pokemon instanceof Pokemon cobblemonPokemon) {
            return cobblemonPokemon.getSpecies().showdownId();
        }

        Object species = invokeFirst(pokemon, "getSpecies", "species");
        if (species == null) {
            return "";
        }

        Object id = invokeFirst(species, "showdownId", "getShowdownId", "id", "getId");
        if (id != null) {
            return id.toString();
        }

        Object resourceRef = invokeFirst(species,
            "resourceIdentifier",
            "getResourceIdentifier",
            "resourceLocation",
            "getResourceLocation",
            "id",
            "getId"
        );

        return resourceRef != null ? resourceRef.toString() : "";
    }

    /**
     * Returns "" when no form or name can be read. buildDexKey then emits the bare species.
     */
    private static String extractFormName(Object pokemon) {
        if (pokemon instanceof Pokemon cobblemonPokemon) {
            return cobblemonPokemon.getForm().getName();
        }

        Object form = invokeFirst(pokemon, "getForm", "form");
        if (form == null) {
            return "";
        }

        Object formName = invokeFirst(form, "getName", "name");
        return formName != null ? formName.toString() : "";
    }

    /**
     * Null becomes "", and anything else is trimmed and lowercased. Every form comparison in this
     * class depends on this single spelling.
     */
    private static String normalizeFormName(String formName) {
        if (formName == null) {
            return "";
        }
        return formName.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Adds the symmetric difference of the two sets to changedIds, so both additions and removals
     * get their name tags refreshed.
     */
    private static void collectChangedIds(Set<String> current, Set<String> next, Set<String> changedIds) {
        for (String id : current) {
            if (!next.contains(id)) {
                changedIds.add(id);
            }
        }
        for (String id : next) {
            if (!current.contains(id)) {
                changedIds.add(id);
            }
        }
    }

    /**
     * Same lookup as getCachedStatus but without the config check or the refresh request. Update
     * paths use it so their reads do not schedule refreshes.
     */
    private static DiscoveryStatus getCachedStatusNoRefresh(String anyId) {
        if (anyId == null || anyId.isBlank()) {
            return DiscoveryStatus.UNKNOWN;
        }

        for (String id : normalizeIds(anyId)) {
            if (CAUGHT_SPECIES.contains(id)) {
                return DiscoveryStatus.CAUGHT;
            }
        }

        for (String id : normalizeIds(anyId)) {
            if (SEEN_SPECIES.contains(id)) {
                return DiscoveryStatus.SEEN;
            }
        }

        return DiscoveryStatus.UNKNOWN;
    }

    /**
     * Forces every spelling to exactly the given status. UNKNOWN removes the species from both
     * sets, and SEEN removes a caught mark. Example: a cached CAUGHT species given SEEN stays in
     * the seen set, leaves the caught set, and its spellings count as changed.
     */
    private static boolean applySpeciesStatus(String speciesId, DiscoveryStatus status, Set<String> changedIds) {
        if (speciesId == null || speciesId.isBlank()) {
            return false;
        }

        boolean changed = false;
        boolean shouldBeSeen = status == DiscoveryStatus.SEEN || status == DiscoveryStatus.CAUGHT;
        boolean shouldBeCaught = status == DiscoveryStatus.CAUGHT;
        for (String normalized : normalizeIds(speciesId)) {
            boolean wasSeen = SEEN_SPECIES.contains(normalized);
            boolean wasCaught = CAUGHT_SPECIES.contains(normalized);

            if (shouldBeSeen) {
                SEEN_SPECIES.add(normalized);
            } else {
                SEEN_SPECIES.remove(normalized);
            }

            if (shouldBeCaught) {
                CAUGHT_SPECIES.add(normalized);
            } else {
                CAUGHT_SPECIES.remove(normalized);
            }

            if (wasSeen != shouldBeSeen || wasCaught != shouldBeCaught) {
                changed = true;
                if (changedIds != null) {
                    changedIds.add(normalized);
                }
            }
        }
        return changed;
    }

    private static boolean hasAnyCachedDiscovery() {
        return !SEEN_SPECIES.isEmpty() || !CAUGHT_SPECIES.isEmpty() || !SEEN_FORM_KEYS.isEmpty();
    }

    /**
     * The snapshot arguments are not consulted. The answer depends only on a ready cache, popups
     * being enabled in config, and no baseline still pending.
     */
    private static boolean shouldNotifyDiscoveries(PokedexSnapshot previous, PokedexSnapshot next) {
        if (!cacheReady || !CatchIndicatorClientConfig.discoveryPopups()) {
            return false;
        }

        if (initialDiscoveryBaselinePending) {
            return false;
        }

        return true;
    }

    /**
     * Returns true if any form key was added or removed. For each changed key, it records the
     * spellings of that key's species, so that species' name tags get refreshed.
     */
    private static boolean collectChangedFormSpecies(Set<String> current, Set<String> next, Set<String> changedIds) {
        boolean changed = false;
        for (String formKey : current) {
            if (!next.contains(formKey)) {
                addChangedFormSpecies(formKey, changedIds);
                changed = true;
            }
        }
        for (String formKey : next) {
            if (!current.contains(formKey)) {
                addChangedFormSpecies(formKey, changedIds);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Example: "cobblemon:pikachu#alolan" adds every spelling of "cobblemon:pikachu". A key with
     * an empty species part adds nothing.
     */
    private static void addChangedFormSpecies(String formKey, Set<String> changedIds) {
        if (changedIds == null) {
            return;
        }

        String speciesId = extractSpeciesIdFromDexKey(formKey);
        if (!speciesId.isEmpty()) {
            changedIds.addAll(normalizeIds(speciesId));
        }
    }

    /**
     * Only forms recorded as SEEN or CAUGHT produce keys. Form map keys are turned into text with
     * toString and canonicalized, so two keys that differ only in case or surrounding spaces
     * become one.
     */
    private static void collectKnownFormKeys(String speciesId, Object record, Set<String> out) {
        if (speciesId == null || speciesId.isBlank() || record == null || out == null) {
            return;
        }

        Object formRecordsObj = invokeFirst(record, "getFormRecords", "formRecords");
        if (formRecordsObj == null) {
            formRecordsObj = readFieldIfExists(record, "formRecords");
        }

        if (!(formRecordsObj instanceof Map<?, ?> formRecords) || formRecords.isEmpty()) {
            return;
        }

        for (Map.Entry<?, ?> formEntry : formRecords.entrySet()) {
            Object formKey = formEntry.getKey();
            Object formRecord = formEntry.getValue();
            if (formKey == null || formRecord == null) {
                continue;
            }

            DiscoveryStatus status = mapProgressObject(invokeFirst(formRecord,
                "getEntryProgress",
                "getProgress",
                "getKnowledge",
                "progress",
                "knowledge"
            ));

            if (status != DiscoveryStatus.SEEN && status != DiscoveryStatus.CAUGHT) {
                continue;
            }

            String dexKey = canonicalDexKey(speciesId, formKey.toString());
            if (!dexKey.isEmpty()) {
                out.add(dexKey);
            }
        }
    }

    /**
     * Turns the spelling sets back into one canonical status per species. CAUGHT overrides SEEN
     * because it uses put rather than putIfAbsent. Form suffixes are stripped, so a cached
     * "pikachu#alolan" spelling counts toward "cobblemon:pikachu".
     */
    private static PokedexSnapshot snapshotFromCurrentCache() {
        Map<String, DiscoveryStatus> statuses = new HashMap<>();
        for (String speciesId : SEEN_SPECIES) {
            String canonicalId = canonicalSpeciesId(extractSpeciesIdFromDexKey(speciesId));
            if (!canonicalId.isEmpty()) {
                statuses.putIfAbsent(canonicalId, DiscoveryStatus.SEEN);
            }
        }
        for (String speciesId : CAUGHT_SPECIES) {
            String canonicalId = canonicalSpeciesId(extractSpeciesIdFromDexKey(speciesId));
            if (!canonicalId.isEmpty()) {
                statuses.put(canonicalId, DiscoveryStatus.CAUGHT);
            }
        }

        Set<String> knownForms = new HashSet<>();
        for (String formKey : SEEN_FORM_KEYS) {
            String speciesId = extractSpeciesIdFromDexKey(formKey);
            String formName = extractFormNameFromDexKey(formKey);
            String canonicalKey = canonicalDexKey(speciesId, formName);
            if (!canonicalKey.isEmpty()) {
                knownForms.add(canonicalKey);
            }
        }

        return snapshotForStatuses(statuses, knownForms);
    }

    /**
     * Null statuses are treated as UNKNOWN and still kept in the status map. Form keys without a
     * form part are dropped, because canonicalDexKey returns "" for them.
     */
    private static PokedexSnapshot snapshotForStatuses(Map<String, DiscoveryStatus> statuses, Set<String> knownFormKeys) {
        Set<String> seenSpecies = new HashSet<>();
        Set<String> caughtSpecies = new HashSet<>();
        Set<String> forms = new HashSet<>();
        Map<String, DiscoveryStatus> canonicalStatuses = new HashMap<>();

        if (statuses != null) {
            for (Map.Entry<String, DiscoveryStatus> entry : statuses.entrySet()) {
                String speciesId = canonicalSpeciesId(entry.getKey());
                if (speciesId.isEmpty()) {
                    continue;
                }
                DiscoveryStatus status = entry.getValue() == null ? DiscoveryStatus.UNKNOWN : entry.getValue();
                canonicalStatuses.put(speciesId, status);
                if (status == DiscoveryStatus.SEEN || status == DiscoveryStatus.CAUGHT) {
                    seenSpecies.addAll(normalizeIds(speciesId));
                }
                if (status == DiscoveryStatus.CAUGHT) {
                    caughtSpecies.addAll(normalizeIds(speciesId));
                }
            }
        }

        if (knownFormKeys != null) {
            for (String formKey : knownFormKeys) {
                String speciesId = extractSpeciesIdFromDexKey(formKey);
                String formName = extractFormNameFromDexKey(formKey);
                String canonicalKey = canonicalDexKey(speciesId, formName);
                if (!canonicalKey.isEmpty()) {
                    forms.add(canonicalKey);
                }
            }
        }

        return new PokedexSnapshot(seenSpecies, caughtSpecies, forms, canonicalStatuses);
    }

    /**
     * Raises a species popup when a species goes from UNKNOWN to SEEN or CAUGHT. A newly known
     * form raises a form popup only when its species was discovered earlier. If an update would
     * produce more than 12 popups in total, they are all dropped rather than cut down to 12.
     */
    private static void notifyDiscoveries(PokedexSnapshot previous, PokedexSnapshot next) {
        if (previous == null || next == null) {
            return;
        }

        Set<String> speciesPopups = new HashSet<>();
        Set<String> formPopups = new HashSet<>();

        for (Map.Entry<String, DiscoveryStatus> entry : next.speciesStatuses.entrySet()) {
            String speciesId = entry.getKey();
            DiscoveryStatus previousStatus = previous.speciesStatuses.getOrDefault(speciesId, DiscoveryStatus.UNKNOWN);
            DiscoveryStatus nextStatus = entry.getValue();

            if (previousStatus == DiscoveryStatus.UNKNOWN && isDiscovered(nextStatus)) {
                speciesPopups.add(speciesId);
            }
        }

        for (String formKey : next.knownFormKeys) {
            if (previous.knownFormKeys.contains(formKey)) {
                continue;
            }

            String speciesId = extractSpeciesIdFromDexKey(formKey);
            if (speciesId.isEmpty()) {
                continue;
            }

            DiscoveryStatus previousStatus = previous.speciesStatuses.getOrDefault(speciesId, DiscoveryStatus.UNKNOWN);
            DiscoveryStatus nextStatus = next.speciesStatuses.getOrDefault(speciesId, DiscoveryStatus.UNKNOWN);
            if (speciesPopups.contains(speciesId)
                || (previousStatus == DiscoveryStatus.UNKNOWN && isDiscovered(nextStatus))) {
                continue;
            }

            String formName = extractFormNameFromDexKey(formKey);
            if (!formName.isEmpty()) {
                formPopups.add(canonicalDexKey(speciesId, formName));
            }
        }

        int popupCount = speciesPopups.size() + formPopups.size();
        if (popupCount > MAX_DISCOVERY_POPUPS_PER_UPDATE) {
            CatchIndicator.LOGGER.debug(
                "Suppressing {} discovery popups from one Pokedex update to avoid freezing after bulk grant commands.",
                popupCount
            );
            return;
        }

        // Past the per-update cap, the burst window can still block this batch, and pending toasts
        // are then cleared as well.
        if (shouldSuppressDiscoveryPopupBurst(popupCount)) {
            CatchIndicator.LOGGER.debug("Suppressing discovery popup burst to avoid freezing after bulk Pokedex grant commands.");
            DiscoveryToastManager.clear();
            return;
        }

        for (String speciesId : speciesPopups) {
            showNewSpeciesPopup(speciesId);
        }
        for (String formKey : formPopups) {
            String speciesId = extractSpeciesIdFromDexKey(formKey);
            String formName = extractFormNameFromDexKey(formKey);
            if (!speciesId.isEmpty() && !formName.isEmpty()) {
                showNewFormPopup(speciesId, formName);
            }
        }
    }

    /**
     * Shows every popup or none. More than 12 popups, or a batch that would overflow the current
     * burst window, clears pending toasts and shows nothing.
     */
    private static void notifyDiscoveryKeys(Set<String> speciesPopups, Set<String> formPopups) {
        int popupCount = (speciesPopups == null ? 0 : speciesPopups.size()) + (formPopups == null ? 0 : formPopups.size());
        if (popupCount <= 0) {
            return;
        }

        if (popupCount > MAX_DISCOVERY_POPUPS_PER_UPDATE || shouldSuppressDiscoveryPopupBurst(popupCount)) {
            CatchIndicator.LOGGER.debug("Suppressing discovery popups from bulk Pokedex update to avoid client freezes.");
            DiscoveryToastManager.clear();
            return;
        }

        if (speciesPopups != null) {
            for (String speciesId : speciesPopups) {
                showNewSpeciesPopup(speciesId);
            }
        }
        if (formPopups != null) {
            for (String formKey : formPopups) {
                String speciesId = extractSpeciesIdFromDexKey(formKey);
                String formName = extractFormNameFromDexKey(formKey);
                if (!speciesId.isEmpty() && !formName.isEmpty()) {
                    showNewFormPopup(speciesId, formName);
                }
            }
        }
    }

    /**
     * The window is fixed, not sliding: it opens on the first popup after more than 1000 ms have
     * passed. Example: 5 popups at 0 ms pass with the count at 5, then 8 more at 500 ms would make
     * 13 and are suppressed, and the count is pinned to 12, so any popup before the window expires
     * is also suppressed.
     */
    private static boolean shouldSuppressDiscoveryPopupBurst(int popupCount) {
        if (popupCount <= 0) {
            return false;
        }

        long now = class_156.method_658();
        if (now - discoveryPopupBurstWindowStartMillis > DISCOVERY_POPUP_BURST_WINDOW_MS) {
            discoveryPopupBurstWindowStartMillis = now;
            discoveryPopupBurstCount = 0;
        }

        if (discoveryPopupBurstCount + popupCount > MAX_DISCOVERY_POPUPS_PER_UPDATE) {
            discoveryPopupBurstCount = MAX_DISCOVERY_POPUPS_PER_UPDATE;
            return true;
        }

        discoveryPopupBurstCount += popupCount;
        return false;
    }

    private static void showNewSpeciesPopup(String speciesId) {
        if (speciesPopupSinkForTesting != null) {
            speciesPopupSinkForTesting.accept(speciesId);
            return;
        }

        DiscoveryToastManager.showNewSpecies(speciesId);
    }

    private static void showNewFormPopup(String speciesId, String formName) {
        if (formPopupSinkForTesting != null) {
            formPopupSinkForTesting.accept(speciesId, formName);
            return;
        }

        DiscoveryToastManager.showNewForm(speciesId, formName);
    }

    private static boolean isDiscovered(DiscoveryStatus status) {
        return status == DiscoveryStatus.SEEN || status == DiscoveryStatus.CAUGHT;
    }

    /**
     * Reads the client Pokedex data from Cobblemon's client singleton by reflection. A failure to
     * load that singleton is logged once and gives null. A null from the accessor also gives null,
     * without a warning.
     */
    private static Object resolveCurrentClientPokedexData() {
        try {
            Class<?> cobblemonClientClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Field instanceField = cobblemonClientClass.getField("INSTANCE");
            Object instance = instanceField.get(null);
            return invokeFirst(instance, "getClientPokedexData", "clientPokedexData");
        } catch (Throwable throwable) {
            if (!clientPokedexAccessWarned) {
                clientPokedexAccessWarned = true;
                CatchIndicator.LOGGER.warn("Catch Indicator could not access Cobblemon client Pokedex data.", throwable);
            }
            return null;
        }
    }

    /**
     * Lowercases the id and adds "cobblemon:" when no ":" is present, then uses the string form of
     * class_2960.method_60654. Example: " Pikachu " becomes "cobblemon:pikachu" before parsing. If
     * parsing throws, that prefixed string itself is returned.
     */
    private static String canonicalSpeciesId(String speciesId) {
        if (speciesId == null) {
            return "";
        }

        String trimmed = speciesId.trim();
        if (trimmed.isEmpty()) {
            return "";
        }

        String normalized = trimmed.toLowerCase(Locale.ROOT);
        String namespaced = normalized.contains(":") ? normalized : ("cobblemon:" + normalized);
        try {
            return class_2960.method_60654(namespaced).toString();
        } catch (Throwable ignored) {
            return namespaced;
        }
    }

    /**
     * Unlike buildDexKey, this returns "" when the form is empty, so only real form keys are
     * produced.
     */
    private static String canonicalDexKey(String speciesId, String formName) {
        String species = canonicalSpeciesId(speciesId);
        if (species.isEmpty()) {
            return "";
        }

        String form = normalizeFormName(formName);
        if (form.isEmpty()) {
            return "";
        }

        return species + "#" + form;
    }

    /**
     * Returns the trimmed text before the first "#", or the whole trimmed key when there is none.
     * Example: "cobblemon:pikachu#alolan" gives "cobblemon:pikachu".
     */
    private static String extractSpeciesIdFromDexKey(String dexKey) {
        if (dexKey == null || dexKey.isBlank()) {
            return "";
        }

        int separator = dexKey.indexOf('#');
        if (separator < 0) {
            return dexKey.trim();
        }
        return dexKey.substring(0, separator).trim();
    }

    /**
     * Returns "" when there is no "#" or when "#" is the last character. Example:
     * "cobblemon:pikachu#" gives "", and "x# alolan" gives "alolan".
     */
    private static String extractFormNameFromDexKey(String dexKey) {
        if (dexKey == null || dexKey.isBlank()) {
            return "";
        }

        int separator = dexKey.indexOf('#');
        if (separator < 0 || separator == dexKey.length() - 1) {
            return "";
        }

        return dexKey.substring(separator + 1).trim();
    }

    /**
     * Immutable view of one Pokedex state. The seen and caught sets hold every spelling of each
     * species. speciesStatuses is keyed by canonical id, and knownFormKeys holds canonical form
     * keys. The sets are stored without copying, and every construction in this file passes newly
     * built collections.
     */
    static final class PokedexSnapshot {
        private final Set<String> seenSpecies;
        private final Set<String> caughtSpecies;
        private final Set<String> knownFormKeys;
        private final Map<String, DiscoveryStatus> speciesStatuses;

        private PokedexSnapshot(
            Set<String> seenSpecies,
            Set<String> caughtSpecies,
            Set<String> knownFormKeys,
            Map<String, DiscoveryStatus> speciesStatuses
        ) {
            this.seenSpecies = seenSpecies;
            this.caughtSpecies = caughtSpecies;
            this.knownFormKeys = knownFormKeys;
            this.speciesStatuses = speciesStatuses;
        }

        /**
         * Starts from the given current sets, then lets each species in this snapshot replace its
         * current status: its spellings are removed from both sets and re-added according to the
         * new status. Example: current CAUGHT pikachu overlaid with SEEN leaves pikachu seen but
         * not caught. Form keys are merged by union, and species absent from this snapshot keep
         * their current status.
         */
        private PokedexSnapshot overlay(Set<String> currentSeenSpecies, Set<String> currentCaughtSpecies, Set<String> currentKnownFormKeys) {
            Set<String> mergedSeenSpecies = new HashSet<>(currentSeenSpecies);
            Set<String> mergedCaughtSpecies = new HashSet<>(currentCaughtSpecies);
            Set<String> mergedKnownFormKeys = new HashSet<>(currentKnownFormKeys);
            Map<String, DiscoveryStatus> mergedSpeciesStatuses = new HashMap<>();

            for (String speciesId : currentSeenSpecies) {
                String canonicalId = canonicalSpeciesId(extractSpeciesIdFromDexKey(speciesId));
                if (!canonicalId.isEmpty()) {
                    mergedSpeciesStatuses.put(canonicalId, DiscoveryStatus.SEEN);
                }
            }
            for (String speciesId : currentCaughtSpecies) {
                String canonicalId = canonicalSpeciesId(extractSpeciesIdFromDexKey(speciesId));
                if (!canonicalId.isEmpty()) {
                    mergedSpeciesStatuses.put(canonicalId, DiscoveryStatus.CAUGHT);
                }
            }

            for (Map.Entry<String, DiscoveryStatus> entry : speciesStatuses.entrySet()) {
                String speciesId = entry.getKey();
                DiscoveryStatus status = entry.getValue();
                mergedSpeciesStatuses.put(speciesId, status);

                for (String normalized : normalizeIds(speciesId)) {
                    mergedSeenSpecies.remove(normalized);
                    mergedCaughtSpecies.remove(normalized);
                }

                if (status == DiscoveryStatus.SEEN || status == DiscoveryStatus.CAUGHT) {
                    mergedSeenSpecies.addAll(normalizeIds(speciesId));
                }
                if (status == DiscoveryStatus.CAUGHT) {
                    mergedCaughtSpecies.addAll(normalizeIds(speciesId));
                }
            }

            mergedKnownFormKeys.addAll(knownFormKeys);
            return new PokedexSnapshot(mergedSeenSpecies, mergedCaughtSpecies, mergedKnownFormKeys, mergedSpeciesStatuses);
        }

        /**
         * Counts as empty only when all four collections are empty. A snapshot holding only
         * UNKNOWN statuses is therefore not empty.
         */
        private boolean isEmpty() {
            return seenSpecies.isEmpty()
                && caughtSpecies.isEmpty()
                && knownFormKeys.isEmpty()
                && speciesStatuses.isEmpty();
        }
    }
}

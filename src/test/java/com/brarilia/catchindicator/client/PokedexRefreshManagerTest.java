/*
 * Exercises the client Pokédex cache directly through its testing hooks. Complete snapshots
 * replace the cache, incremental ones merge into it, and an empty one is ignored once the cache is
 * ready. Forms are looked up per species, and sessions either clear or restore the cache. Before
 * each test the popup sinks are swapped for lists, and the config is loaded from an empty temp
 * folder so every setting starts at its default. The sinks are restored after each test.
 */
package com.brarilia.catchindicator.client;

import static com.brarilia.catchindicator.client.DiscoveryStatus.CAUGHT;
import static com.brarilia.catchindicator.client.DiscoveryStatus.SEEN;
import static com.brarilia.catchindicator.client.DiscoveryStatus.UNKNOWN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.pokedex.FormDexRecord;
import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress;
import com.cobblemon.mod.common.api.pokedex.SpeciesDexRecord;
import com.cobblemon.mod.common.api.storage.player.client.ClientPokedexManager;
import com.cobblemon.mod.common.client.CobblemonClient;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PokedexRefreshManagerTest {
    /**
     * One player id reused across sessions, so that a reconnect can be checked to bring back that
     * player's cache.
     */
    private static final UUID PLAYER = UUID.randomUUID();

    private final List<String> speciesPopups = new ArrayList<>();
    private final List<String> formPopups = new ArrayList<>();

    @BeforeEach
    void reset(@TempDir Path configDir) {
        CatchIndicatorClientConfig.load(configDir);
        PokedexRefreshManager.clearClientCache();
        // Species popups record the species id, and form popups record species#form, so both can
        // be compared as plain strings.
        PokedexRefreshManager.setDiscoveryPopupSinksForTesting(speciesPopups::add,
                (species, form) -> formPopups.add(species + "#" + form));
    }

    @AfterEach
    void clearSinks() {
        PokedexRefreshManager.clearDiscoveryPopupSinksForTesting();
    }

    /**
     * Builds a snapshot from species statuses plus seen form keys written as species#form.
     */
    private static PokedexRefreshManager.PokedexSnapshot snapshot(Map<String, DiscoveryStatus> statuses, String... forms) {
        return PokedexRefreshManager.snapshotForTesting(statuses, Set.of(forms));
    }

    /**
     * A client Pokédex in which each listed species has a single normal form marked owned, keyed
     * by cobblemon:id.
     */
    private static ClientPokedexManager caughtDex(String... species) {
        Map<class_2960, SpeciesDexRecord> records = new HashMap<>();
        for (String id : species) {
            records.put(class_2960.method_60654("cobblemon:" + id),
                    new SpeciesDexRecord(Map.of("normal", new FormDexRecord(PokedexEntryProgress.OWNED))));
        }
        return new ClientPokedexManager(records);
    }

    @Test
    void aCompleteSnapshotReplacesTheCacheAndAnIncrementalOneMerges() {
        PokedexRefreshManager.applySnapshotForTesting(snapshot(Map.of("pikachu", CAUGHT, "eevee", SEEN)), true);

        assertTrue(PokedexRefreshManager.isCacheReady());
        // Lookups must accept a bare id, a namespaced id or an id with a form after #, all
        // resolving to the species status. A species missing from the cache reads as UNKNOWN.
        assertEquals(CAUGHT, PokedexRefreshManager.getCachedStatus("cobblemon:pikachu"));
        assertEquals(CAUGHT, PokedexRefreshManager.getCachedStatus("pikachu#normal"));
        assertEquals(SEEN, PokedexRefreshManager.getCachedStatus("eevee"));
        assertEquals(UNKNOWN, PokedexRefreshManager.getCachedStatus("squirtle"));

        PokedexRefreshManager.applyIncrementalSnapshotForTesting(snapshot(Map.of("squirtle", SEEN)));
        assertEquals(SEEN, PokedexRefreshManager.getCachedStatus("squirtle"));
        assertTrue(PokedexRefreshManager.isSpeciesCaught("pikachu"));

        // A later full snapshot without pikachu drops it, unlike the incremental one above, which
        // kept it.
        PokedexRefreshManager.applySnapshotForTesting(snapshot(Map.of("squirtle", SEEN)), true);
        assertEquals(UNKNOWN, PokedexRefreshManager.getCachedStatus("pikachu"));

        // Marked by bare id, and expected to be found under the namespaced one.
        PokedexRefreshManager.markSpeciesCaught("bulbasaur");
        assertTrue(PokedexRefreshManager.isSpeciesCaught("cobblemon:bulbasaur"));
    }

    @Test
    void aFullSyncThrottledByTheOneBeforeIsReadOnTheNextTick() {
        class_310 client = new class_310();
        // A world and a player must exist for the tick to read the Pokédex.
        client.field_1687 = new class_638();
        client.field_1724 = new class_1657(client.field_1687, "Player");
        PokedexRefreshManager.onPokedexSync(caughtDex("pikachu"));
        ClientPokedexManager later = caughtDex("pikachu", "eevee");
        CobblemonClient.INSTANCE.setClientPokedexData(later);

        // This second sync comes right after the first and is expected to be throttled. The tick
        // must then pick up the newer data that was already placed in CobblemonClient, so eevee
        // counts as caught.
        PokedexRefreshManager.onPokedexSync(later);
        PokedexRefreshManager.tickClientPokedexRefresh(client);

        assertTrue(PokedexRefreshManager.isSpeciesCaught("eevee"));
    }

    @Test
    void anEmptySnapshotDoesNotWipeAReadyCache() {
        PokedexRefreshManager.applySnapshotForTesting(snapshot(Map.of("pikachu", CAUGHT)), true);

        // An empty snapshot after the cache is ready must leave pikachu caught rather than clear
        // everything.
        PokedexRefreshManager.completePokedexActionForTesting(snapshot(Map.of()), true);

        assertTrue(PokedexRefreshManager.isSpeciesCaught("pikachu"));
    }

    @Test
    void formsAreKnownBySpecies() {
        // The form key is mixed case, yet a lookup by the lowercase species must find it.
        PokedexRefreshManager.applySnapshotForTesting(snapshot(Map.of("pikachu", SEEN), "Pikachu#Alola"), true);

        assertTrue(PokedexRefreshManager.hasAnySeenForm("pikachu"));
        assertFalse(PokedexRefreshManager.hasAnySeenForm("eevee"));
    }

    @Test
    void popupsComeAfterTheFirstBaselineAndNeverForMoreThanTwelve() {
        CatchIndicatorClientConfig.setDiscoveryPopups(true);
        // With popups on and a session started, the first complete snapshot becomes the baseline
        // and must produce no popup, even for a caught species.
        PokedexRefreshManager.startOrUpdateSession("server", PLAYER);

        PokedexRefreshManager.applySnapshotForTesting(snapshot(Map.of("pikachu", CAUGHT)), true);
        assertTrue(speciesPopups.isEmpty());

        // A new species and a new form each give exactly one popup, reported with the cobblemon
        // namespace.
        PokedexRefreshManager.applyIncrementalSnapshotForTesting(snapshot(Map.of("eevee", SEEN), "pikachu#alola"));
        assertEquals(List.of("cobblemon:eevee"), speciesPopups);
        assertEquals(List.of("cobblemon:pikachu#alola"), formPopups);

        Map<String, DiscoveryStatus> bulk = new HashMap<>();
        // Thirteen new species in one update is over the limit of twelve. No popup may be added
        // for them, yet the cache must still take all thirteen.
        for (int i = 0; i < 13; i++) {
            bulk.put("species" + i, SEEN);
        }
        PokedexRefreshManager.applyIncrementalSnapshotForTesting(snapshot(bulk));
        assertEquals(1, speciesPopups.size());
        assertEquals(SEEN, PokedexRefreshManager.getCachedStatus("species12"));
    }

    @Test
    void aNewSessionClearsAndAReconnectOfTheSamePlayerRestores() {
        PokedexRefreshManager.startOrUpdateSession("server-a", PLAYER);
        PokedexRefreshManager.applySnapshotForTesting(snapshot(Map.of("pikachu", CAUGHT)), true);
        // The same player on a different server starts a fresh session, so the earlier cache is
        // cleared.
        PokedexRefreshManager.startOrUpdateSession("server-b", PLAYER);
        assertFalse(PokedexRefreshManager.isSpeciesCaught("pikachu"));

        PokedexRefreshManager.applySnapshotForTesting(snapshot(Map.of("eevee", CAUGHT)), true);
        PokedexRefreshManager.clearSessionAfterDisconnect();
        assertFalse(PokedexRefreshManager.isSpeciesCaught("eevee"));
        // After a disconnect the cache reads empty, and a different player on the same server does
        // not get it back.
        PokedexRefreshManager.startOrUpdateSession("server-b", UUID.randomUUID());
        assertFalse(PokedexRefreshManager.isSpeciesCaught("eevee"));

        PokedexRefreshManager.clearSessionAfterDisconnect();
        // Only the same player on the same server brings back eevee from before the disconnect.
        PokedexRefreshManager.startOrUpdateSession("server-b", PLAYER);
        assertTrue(PokedexRefreshManager.isSpeciesCaught("eevee"));
    }
}

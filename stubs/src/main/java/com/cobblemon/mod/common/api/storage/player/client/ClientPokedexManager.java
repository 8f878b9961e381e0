// Stand-in for Cobblemon's ClientPokedexManager: the client's Pokédex, and how the server's Pokédex packets reach it.
package com.cobblemon.mod.common.api.storage.player.client;

import com.cobblemon.mod.common.api.pokedex.SpeciesDexRecord;
import com.cobblemon.mod.common.client.CobblemonClient;

import java.util.Map;

import net.minecraft.class_2960;

public final class ClientPokedexManager implements ClientInstancedPlayerData {
    public static final Companion Companion = new Companion();
    private final Map<class_2960, SpeciesDexRecord> speciesRecords;

    public ClientPokedexManager(Map<class_2960, SpeciesDexRecord> speciesRecords) {
        this.speciesRecords = speciesRecords;
    }

    public Map<class_2960, SpeciesDexRecord> getSpeciesRecords() {
        return speciesRecords;
    }

    public static final class Companion {
        private Companion() {
        }

        /** The client takes the whole Pokédex the server sent. */
        public void runAction(ClientInstancedPlayerData data) {
            CobblemonClient.INSTANCE.setClientPokedexData((ClientPokedexManager) data);
        }

        /** The records the server sent are merged into the client's. */
        public void runIncremental(ClientInstancedPlayerData data) {
            CobblemonClient.INSTANCE.getClientPokedexData().speciesRecords
                    .putAll(((ClientPokedexManager) data).speciesRecords);
        }
    }
}

// Stand-in for Cobblemon's client: holds the client's Pokédex.
package com.cobblemon.mod.common.client;

import com.cobblemon.mod.common.api.storage.player.client.ClientPokedexManager;

import java.util.HashMap;

public final class CobblemonClient {
    public static final CobblemonClient INSTANCE = new CobblemonClient();
    private ClientPokedexManager clientPokedexData = new ClientPokedexManager(new HashMap<>());

    private CobblemonClient() {
    }

    public ClientPokedexManager getClientPokedexData() {
        return clientPokedexData;
    }

    public void setClientPokedexData(ClientPokedexManager data) {
        clientPokedexData = data;
    }
}

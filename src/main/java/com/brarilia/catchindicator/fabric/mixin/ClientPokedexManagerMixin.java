/*
 * Injects into the companion object of Cobblemon's ClientPokedexManager to pass its Pokédex
 * packets to PokedexRefreshManager. It passes on runIncremental's data after that method returns,
 * and runAction's data with a begin/end bracket around the call.
 */
package com.brarilia.catchindicator.fabric.mixin;

import com.brarilia.catchindicator.client.PokedexRefreshManager;
import com.cobblemon.mod.common.api.storage.player.client.ClientInstancedPlayerData;
import com.cobblemon.mod.common.api.storage.player.client.ClientPokedexManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the incremental and action Pokedex updates that Cobblemon's client receives to the Pokedex cache.
 */
@Mixin(value = ClientPokedexManager.Companion.class, remap = false)
public abstract class ClientPokedexManagerMixin {
    @Inject(method = "runIncremental", at = @At("RETURN"))
    private void catchindicator$onPokedexIncremental(ClientInstancedPlayerData data, CallbackInfo ci) {
        PokedexRefreshManager.onPokedexIncremental(data);
    }

    /**
     * Marks the action as running before its body, so CobblemonClientMixin holds back
     * onPokedexSync for any client Pokédex data set meanwhile.
     */
    @Inject(method = "runAction", at = @At("HEAD"))
    private void catchindicator$beginPokedexAction(ClientInstancedPlayerData data, CallbackInfo ci) {
        PokedexRefreshManager.beginPokedexAction();
    }

    @Inject(method = "runAction", at = @At("RETURN"))
    private void catchindicator$endPokedexAction(ClientInstancedPlayerData data, CallbackInfo ci) {
        // The cache handles the action before the flag is cleared, so the action is still marked
        // as running while it does.
        PokedexRefreshManager.onPokedexAction(data);
        PokedexRefreshManager.endPokedexAction();
    }
}

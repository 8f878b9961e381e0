/*
 * After CobblemonClient.setClientPokedexData returns, passes the new data to
 * PokedexRefreshManager.onPokedexSync, unless a runAction call bracketed by
 * ClientPokedexManagerMixin is under way, in which case that action's own hook reports to the
 * cache.
 */
package com.brarilia.catchindicator.fabric.mixin;

import com.brarilia.catchindicator.client.PokedexRefreshManager;
import com.cobblemon.mod.common.api.storage.player.client.ClientPokedexManager;
import com.cobblemon.mod.common.client.CobblemonClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands Cobblemon's client Pokedex sync to the Pokedex cache.
 */
@Mixin(value = CobblemonClient.class, remap = false)
public abstract class CobblemonClientMixin {
    @Inject(method = "setClientPokedexData", at = @At("RETURN"))
    private void catchindicator$onPokedexSync(ClientPokedexManager data, CallbackInfo ci) {
        if (!PokedexRefreshManager.isPokedexActionInProgress()) {
            PokedexRefreshManager.onPokedexSync(data);
        }
    }
}

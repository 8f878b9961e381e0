/*
 * Post-processes the getDisplayName result of every entity. Non-Pokemon entities, entities whose
 * level check fails and the disabled case all keep the original result.
 */
package com.brarilia.catchindicator.fabric.mixin;

import com.brarilia.catchindicator.client.CatchIndicatorClientConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the display name of client-side Pokemon entities with their decorated name.
 */
@Mixin(net.minecraft.class_1297.class)
public abstract class EntityDisplayNameMixin {
    @Inject(method = "getDisplayName", at = @At("RETURN"), cancellable = true)
    private void catchindicator$decorateDisplayName(CallbackInfoReturnable<net.minecraft.class_2561> cir) {
        // The hook runs for every entity type, so this cheap type check comes first and exits for
        // anything that is not a Cobblemon PokemonEntity.
        if (!((Object) this instanceof com.cobblemon.mod.common.entity.pokemon.PokemonEntity)) {
            return;
        }

        com.cobblemon.mod.common.entity.pokemon.PokemonEntity pokemonEntity =
                (com.cobblemon.mod.common.entity.pokemon.PokemonEntity) (Object) this;
        if (!pokemonEntity.method_37908().method_8608()) {
            return;
        }
        if (!CatchIndicatorClientConfig.isEnabled()) {
            return;
        }

        // The name from method_5477 replaces the display name only when it is non-null, and a null
        // keeps the result that was already returned.
        net.minecraft.class_2561 decorated = pokemonEntity.method_5477();
        if (decorated != null) {
            cir.setReturnValue(decorated);
        }
    }
}

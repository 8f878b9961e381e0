/*
 * Decorates both the plain and the titled names of Pokemon entities through one shared helper that
 * reads from PokemonNameCache. A per-entity flag, set at the start of getTitledName and cleared at
 * its end, stops the plain-name hook from decorating the inner call. Whenever a cached entry is
 * dirty and its throttle time has passed, the helper asks the refresh scheduler for a background
 * rebuild.
 */
package com.brarilia.catchindicator.fabric.mixin;

import com.brarilia.catchindicator.client.CatchIndicatorClientConfig;
import com.brarilia.catchindicator.client.PokemonNameCache;
import com.brarilia.catchindicator.client.PokemonNameRefreshScheduler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies Catch Indicator decoration to the plain and titled names of
 * client-side Cobblemon Pokemon entities.
 */
@Mixin(com.cobblemon.mod.common.entity.pokemon.PokemonEntity.class)
public abstract class PokemonEntityNameMixin {
    /**
     * An instance field, so each entity tracks its own titled-name build. It is true only between
     * the HEAD and RETURN hooks of getTitledName.
     */
    @Unique
    private boolean catchindicator$buildingTitledName;

    @Inject(method = "getName", at = @At("RETURN"), cancellable = true)
    private void catchindicator$decorateName(CallbackInfoReturnable<net.minecraft.class_2561> cir) {
        if (catchindicator$buildingTitledName) {
            return;
        }
        cir.setReturnValue(catchindicator$decorate(cir.getReturnValue(), PokemonNameCache.NameContext.PLAIN));
    }

    // getTitledName() builds the visible nameplate. The flag keeps its internal
    // getName() call from being decorated too, so the name is decorated once.
    @Inject(method = "getTitledName", at = @At("HEAD"))
    private void catchindicator$beginTitledName(CallbackInfoReturnable<net.minecraft.class_5250> cir) {
        catchindicator$buildingTitledName = true;
    }

    @Inject(method = "getTitledName", at = @At("RETURN"), cancellable = true)
    private void catchindicator$decorateTitledName(CallbackInfoReturnable<net.minecraft.class_5250> cir) {
        // Cleared before decorating, so later getName calls on this entity are decorated again.
        catchindicator$buildingTitledName = false;
        net.minecraft.class_2561 decorated =
                catchindicator$decorate(cir.getReturnValue(), PokemonNameCache.NameContext.TITLED);
        cir.setReturnValue(decorated.method_27661());
    }

    @Unique
    private net.minecraft.class_2561 catchindicator$decorate(
            net.minecraft.class_2561 original,
            PokemonNameCache.NameContext context
    ) {
        com.cobblemon.mod.common.entity.pokemon.PokemonEntity pokemonEntity =
                (com.cobblemon.mod.common.entity.pokemon.PokemonEntity) (Object) this;
        if (!pokemonEntity.method_37908().method_8608()) {
            return original;
        }
        if (!CatchIndicatorClientConfig.isEnabled()) {
            return original;
        }
        if (original == null) {
            return null;
        }

        PokemonNameCache.CacheEntry entry = PokemonNameCache.getOrCreate(pokemonEntity, original, context);
        // now and getNextAllowedRefreshMillis use the same millisecond units. For a dirty entry
        // whose next allowed time is 1000, now = 1200 requests a refresh, while now = 900 does not
        // and the current decorated name is still returned.
        long now = net.minecraft.class_156.method_658();
        if (entry.isDirty() && entry.getNextAllowedRefreshMillis() <= now) {
            PokemonNameRefreshScheduler.requestRefresh(pokemonEntity, PokemonNameRefreshScheduler.Priority.BACKGROUND);
        }

        net.minecraft.class_2561 decorated = entry.getDecoratedName(context);
        // Falls back to the undecorated name while the entry has no decorated text for this
        // context.
        return decorated != null ? decorated : original;
    }
}

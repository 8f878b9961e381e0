package com.brarilia.catchindicator.client;

import net.minecraft.class_310;

/**
 * Small client helper to force cached label state to refresh.
 */
public final class ClientRenderRefresh {
    private ClientRenderRefresh() {
        // utility
    }

    /** Mark all cached names dirty and ask renderer to rebuild. */
    public static void force() {
        PokemonNameCache.markAllDirty();
        class_310 mc = class_310.method_1551();
        // When this field is null, only the dirty flags set above take effect.
        if (mc.field_1769 != null) {
            // LevelRenderer has a convenient full rebuild hook.
            mc.field_1769.method_3279();
        }
    }
}

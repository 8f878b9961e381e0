/*
 * Checks that force marks an already cached name dirty again and reloads the world renderer
 * exactly once.
 */
package com.brarilia.catchindicator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.junit.jupiter.api.Test;

class ClientRenderRefreshTest {
    @Test
    void forceMarksCachedNamesDirtyAndReloadsTheWorldRenderer() {
        class_310 client = new class_310();
        class_1297 entity = new class_1297(new class_638());
        PokemonNameCache.CacheEntry entry = PokemonNameCache.getOrCreate(entity, class_2561.method_43470("Pikachu"));
        // Cleaned first, so any dirtiness afterwards can only come from force.
        entry.setDirty(false);

        ClientRenderRefresh.force();

        assertTrue(entry.isDirty());
        assertEquals(1, client.field_1769.reloads);
    }
}

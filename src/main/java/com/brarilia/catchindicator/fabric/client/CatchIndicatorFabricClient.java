/*
 * Connects the mod to the Fabric client. It initialises the shared mod code, loads the client
 * config from Fabric's config directory and registers a key binding that opens the config screen.
 * It also hooks the HUD render and end-of-tick events, which draw discovery toasts, drive name
 * refreshes and check the key.
 */
package com.brarilia.catchindicator.fabric.client;

import com.brarilia.catchindicator.CatchIndicator;
import com.brarilia.catchindicator.client.CatchIndicatorClientConfig;
import com.brarilia.catchindicator.client.DiscoveryToastManager;
import com.brarilia.catchindicator.client.PokemonNameRefreshScheduler;
import com.brarilia.catchindicator.client.gui.CatchIndicatorConfigScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;

public final class CatchIndicatorFabricClient implements ClientModInitializer {
    private static net.minecraft.class_304 openConfigKey;

    @Override
    public void onInitializeClient() {
        CatchIndicator.init();
        // Loaded before any callback is registered, so the first tick and the first render already
        // use the saved settings.
        CatchIndicatorClientConfig.load(FabricLoader.getInstance().getConfigDir());
        // Unbound by default (-1 = no key)
        openConfigKey = KeyBindingHelper.registerKeyBinding(new net.minecraft.class_304(
                "key.catchindicator.open_config",
                net.minecraft.class_3675.class_307.field_1668,
                -1,
                "category.catchindicator"
        ));
        // The tick counter is ignored, and a fixed 0.0f is passed as the second argument.
        HudRenderCallback.EVENT.register((graphics, tickCounter) -> DiscoveryToastManager.render(graphics, 0.0f));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            PokemonNameRefreshScheduler.onClientTick(client);
            // The loop handles every press reported in one tick. A press made while either client
            // field checked below is null is consumed without opening the screen.
            while (openConfigKey.method_1436()) {
                if (client.field_1687 != null && client.field_1724 != null) {
                    client.method_1507(CatchIndicatorConfigScreen.create(client.field_1755));
                }
            }
        });
    }
}

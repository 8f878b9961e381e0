/*
 * Gives Mod Menu the shared screen factory, so its configure button opens the same screen, with
 * Mod Menu's screen as the parent.
 */
package com.brarilia.catchindicator.fabric.client;

import com.brarilia.catchindicator.client.gui.CatchIndicatorConfigScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class CatchIndicatorModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return CatchIndicatorConfigScreen::create;
    }
}

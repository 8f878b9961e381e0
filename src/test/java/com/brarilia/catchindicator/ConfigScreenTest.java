/*
 * Drives whole game runs through GameRun to check the settings screen: opening it with the key
 * binding or through Mod Menu, changing entries with set, then saving or cancelling. Each test
 * reads back both the printed output and the config file. Each test gets its own temporary game
 * directory, so runs share no state.
 */
package com.brarilia.catchindicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigScreenTest {
    /**
     * Typed as a command, this presses the open-config key; the tests send it both before and
     * after joining a world.
     */
    private static final String KEY = "press key.catchindicator.open_config";

    @TempDir
    Path gameDir;

    @Test
    void theKeyOpensTheScreenInAWorldAndSaveWritesTheFile() throws Throwable {
        // The key is pressed once before join, where the screen is expected to stay none, and
        // again after joining, where it must open the screen with its General, Nameplate and
        // Appearance categories.
        String output = GameRun.run(gameDir, KEY, "tick", "screen", "dex pikachu caught", "join",
                "spawn pikachu male", KEY, "tick", "screen",
                "set catchindicator.config.show_gender_suffix.entry false",
                "set catchindicator.config.caught_icon_style.entry style_3", "save", "tick 3", "names");

        assertTrue(output.contains("ticked 1\nscreen: none\n"), output);
        assertTrue(output.contains("screen: Catch Indicator\nscreen: General\n"), output);
        assertTrue(output.contains("screen: Nameplate\n") && output.contains("screen: Appearance\n"), output);
        String config = Files.readString(GameRun.config(gameDir));
        assertTrue(config.contains("show_gender_suffix=false") && config.contains("caught_icon_style=style_3"), config);
        // The line is cut at " | " to keep only the entity name. With the gender suffix off,
        // nothing may follow Pikachu, and the icon must use the style_3 font.
        assertEquals("#1 {\ua000|color=#FFFFFF,font=catchindicator:style_3} Pikachu",
                GameRun.nameLine(output, 1).split(" \\| ")[0]);
    }

    @Test
    void cancelLeavesTheFileAsItWas() throws Throwable {
        // A run with no commands lets the game write its default config, which becomes the
        // baseline compared after the cancel.
        GameRun.run(gameDir);
        String before = Files.readString(GameRun.config(gameDir));

        String output = GameRun.run(gameDir, "join", KEY, "tick",
                "set catchindicator.config.show_gender_suffix.entry false", "cancel", "screen");

        // Cancel must close the screen without the set value reaching the file, so the file bytes
        // stay identical to the baseline.
        assertTrue(output.endsWith("cancelled\nscreen: none\n"), output);
        assertEquals(before, Files.readString(GameRun.config(gameDir)));
    }

    @Test
    void modMenuOpensTheScreenAndDisablingLeavesNamesPlain() throws Throwable {
        // Pikachu is caught and already named before Mod Menu opens the screen. After disabling
        // and three ticks, its name must lose every decoration, so saving must also reach names
        // that were rendered earlier.
        String output = GameRun.run(gameDir, "dex pikachu caught", "join", "spawn pikachu", "tick 3", "modmenu",
                "screen", "set catchindicator.config.enabled.entry false", "save", "tick 3", "names");

        assertTrue(output.contains("screen: Catch Indicator\nscreen: General\n"), output);
        assertEquals("#1 Pikachu | nameplate: Pikachu", GameRun.nameLine(output, 1));
        assertTrue(Files.readString(GameRun.config(gameDir)).contains("enabled=false"));
    }
}

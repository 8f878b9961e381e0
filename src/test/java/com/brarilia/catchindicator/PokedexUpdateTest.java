/*
 * Runs one scripted session in which the Pokédex changes after Pokémon are already named, once
 * with discovery popups on and once with them off. It checks that names update either way, while
 * popup text shows up in hud lines only when popups are enabled.
 */
package com.brarilia.catchindicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PokedexUpdateTest {
    private static final String CAUGHT = "{\ua000|color=#FFFFFF,font=catchindicator:style_1} ";
    /**
     * Eevee and Squirtle start unknown and then become seen and caught. After that, the alola form
     * of the already caught Pikachu is seen, and the hud is read twice.
     */
    private static final String[] SESSION = {"dex pikachu caught", "join", "spawn eevee", "spawn squirtle",
        "tick 3", "names", "dex eevee seen", "dex squirtle caught", "tick 2", "names", "hud",
        "dex pikachu#alola seen", "tick", "hud"};

    @TempDir
    Path gameDir;

    @Test
    void newCatchesAndSightingsChangeNamesAndShowPopups() throws Throwable {
        GameRun.writeConfig(gameDir, "discovery_popups=true");

        String output = GameRun.run(gameDir, SESSION);

        assertTrue(output.contains("#1 ??? | nameplate: ???"), output);
        assertEquals("#1 Eevee | nameplate: Eevee", GameRun.nameLine(output, 1));
        assertTrue(GameRun.nameLine(output, 2).startsWith("#2 " + CAUGHT + "Squirtle"), output);
        assertTrue(output.contains("hud: New species discovered!\nhud: "), output);
        assertTrue(output.contains("hud: Eevee\n") && output.contains("hud: Squirtle\n"), output);
        assertTrue(output.contains("hud: New form discovered!\nhud: Pikachu (Alola)\n"), output);
    }

    @Test
    void withoutPopupsNamesStillChangeAndNothingIsDrawn() throws Throwable {
        String output = GameRun.run(gameDir, SESSION);

        assertEquals("#1 Eevee | nameplate: Eevee", GameRun.nameLine(output, 1));
        // Without popups, both hud reads must print "nothing drawn" and no other hud line may
        // appear.
        assertEquals(2, output.lines().filter(line -> line.startsWith("hud: ")).count(), output);
        assertEquals(2, output.lines().filter(line -> line.equals("hud: nothing drawn")).count(), output);
    }
}

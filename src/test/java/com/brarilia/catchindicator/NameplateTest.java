/*
 * Checks the decorated names the game prints for spawned Pokémon, each line showing the entity
 * name and, after " | ", the nameplate. The tests cover discovery status, the reveal setting and
 * the suffix settings. They also check how many names one tick refreshes and whether the Pokédex
 * snapshot survives a dimension change.
 */
package com.brarilia.catchindicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NameplateTest {
    /**
     * Expected prefix of a caught Pokémon's name with the default style_1 icon, written in the
     * output's {text|style} notation.
     */
    private static final String CAUGHT = "{\ua000|color=#FFFFFF,font=catchindicator:style_1} ";

    @TempDir
    Path gameDir;

    @Test
    void statusOfCaughtSeenUnknownAndOwnedPokemon() throws Throwable {
        // Pikachu is caught, Eevee only seen and Bulbasaur never registered. The fourth Pokémon is
        // an owned Bulbasaur, which is expected to show the caught icon even though its species is
        // unknown in the dex.
        String output = GameRun.run(gameDir, "dex pikachu caught", "dex eevee seen", "join",
                "spawn pikachu", "spawn eevee", "spawn bulbasaur", "spawn bulbasaur owned", "tick 3", "names");

        assertEquals("#1 " + CAUGHT + "Pikachu | nameplate: " + CAUGHT + "Pikachu", GameRun.nameLine(output, 1));
        assertEquals("#2 Eevee | nameplate: Eevee", GameRun.nameLine(output, 2));
        assertEquals("#3 ??? | nameplate: ???", GameRun.nameLine(output, 3));
        assertEquals("#4 " + CAUGHT + "Bulbasaur | nameplate: " + CAUGHT + "Bulbasaur", GameRun.nameLine(output, 4));
    }

    @Test
    void revealUnknownNamesShowsTheNameGreyAndItalic() throws Throwable {
        // Written before the run so that startup loads it. An unknown species is then expected to
        // show its real name, grey and italic, instead of ???.
        GameRun.writeConfig(gameDir, "reveal_unknown_names=true");

        String output = GameRun.run(gameDir, "join", "spawn bulbasaur", "tick 3", "names");

        assertEquals("#1 {Bulbasaur|color=#A8A8A8,italic} | nameplate: {Bulbasaur|color=#A8A8A8,italic}",
                GameRun.nameLine(output, 1));
    }

    @Test
    void suffixesFollowTheirSettings() throws Throwable {
        // One shiny male Pikachu of size L with the boss aspect, run twice under different suffix
        // settings.
        String[] commands = {"dex pikachu caught", "join", "spawn pikachu shiny male l aspect:boss", "tick 3", "names"};
        // The special suffixes expected right after the name when show_special_suffix is on.
        String suffixes = " {\ua001|color=#FFFFFF,font=catchindicator:style_1} {Boss|color=#FF6B6B}";

        GameRun.writeConfig(gameDir, "show_special_suffix=true");
        String withoutSize = GameRun.run(gameDir, commands);
        // writeConfig replaces the whole file, so show_special_suffix is repeated. The size key
        // text must then appear between the special suffixes and the gender mark.
        GameRun.writeConfig(gameDir, "show_special_suffix=true", "show_size_suffix=true");
        String withSize = GameRun.run(gameDir, commands);

        assertTrue(GameRun.nameLine(withoutSize, 1).startsWith(
                "#1 " + CAUGHT + "Pikachu" + suffixes + " {♂|color=#55C8FF} |"), withoutSize);
        assertTrue(GameRun.nameLine(withSize, 1).startsWith(
                "#1 " + CAUGHT + "Pikachu" + suffixes + " {cobblemon.size.l|color=#E6FF2B} {♂|color=#55C8FF} |"), withSize);
    }

    @Test
    void aTickRefreshesFourNamesAndTheLookedAtOneFirst() throws Throwable {
        // Six caught Pikachu spawn after a first tick, and the player looks at number 6. Two ticks
        // later exactly four names must carry the icon, including the looked-at one, and after two
        // more ticks all six must carry it.
        String output = GameRun.run(gameDir, "dex pikachu caught", "join", "tick",
                "spawn pikachu at 1", "spawn pikachu at 2", "spawn pikachu at 3",
                "spawn pikachu at 4", "spawn pikachu at 5", "spawn pikachu at 6",
                "look 6", "tick 2", "names", "tick 2", "names");
        // The output is cut at the last "ticked", leaving it up to and including the first names
        // listing.
        String afterOneRefresh = output.substring(0, output.lastIndexOf("ticked"));

        assertTrue(GameRun.nameLine(afterOneRefresh, 6).startsWith("#6 " + CAUGHT), afterOneRefresh);
        // Counts every name line that has the icon, so a fifth early refresh would fail the
        // assertion.
        long caught = afterOneRefresh.lines().filter(line -> line.startsWith("#") && line.contains(CAUGHT)).count();
        assertEquals(4, caught, afterOneRefresh);
        for (int number = 1; number <= 6; number++) {
            assertTrue(GameRun.nameLine(output, number).startsWith("#" + number + " " + CAUGHT), output);
        }
    }

    @Test
    void theSnapshotIsKeptAcrossADimensionChange() throws Throwable {
        // Two ticks before the dimension change give time for the snapshot to be built. A Pikachu
        // spawned after the change must still show as caught.
        String output = GameRun.run(gameDir, "dex pikachu caught", "join", "tick 2",
                "dimension", "spawn pikachu", "tick 3", "names");

        assertTrue(GameRun.nameLine(output, 1).startsWith("#1 " + CAUGHT), output);
    }
}

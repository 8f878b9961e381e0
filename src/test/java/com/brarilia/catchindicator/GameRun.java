/*
 * Test helper that boots the game once per call. Each command goes to standard input and standard
 * output is captured as text, from which the helpers then pick lines. The config helpers locate
 * and prefill the mod's config file inside the same game directory that the run uses.
 */
package com.brarilia.catchindicator;

import com.brarilia.catchindicator.client.CatchIndicatorClientConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.knot.KnotClient;

/**
 * Runs the mod from its start, the Fabric Loader stand-in, with typed commands, and returns what the game printed.
 */
final class GameRun {
    private GameRun() {
    }

    static Path config(Path gameDir) {
        return gameDir.resolve("config").resolve(CatchIndicatorClientConfig.FILE_NAME);
    }

    /**
     * Lines are joined with newlines and no trailing one. The parent folders are created first so
     * that a fresh temp directory works, and any existing file is replaced whole.
     */
    static void writeConfig(Path gameDir, String... lines) throws IOException {
        Files.createDirectories(config(gameDir).getParent());
        Files.write(config(gameDir), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    static String run(Path gameDir, String... commands) throws Throwable {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Each command becomes one input line; the added final newline ends the last command.
        System.setIn(new ByteArrayInputStream((String.join("\n", commands) + "\n").getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            KnotClient.main(new String[] {gameDir.toString()});
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** The line that {@code names} printed for Pokémon number {@code number}, the last time. */
    static String nameLine(String output, int number) {
        // Found is overwritten on each match, so the last listing wins, and null means no line was
        // printed for that number. The trailing space after the number stops #1 from matching #10.
        String found = null;
        for (String line : output.split("\n")) {
            if (line.startsWith("#" + number + " ")) {
                found = line;
            }
        }
        return found;
    }
}

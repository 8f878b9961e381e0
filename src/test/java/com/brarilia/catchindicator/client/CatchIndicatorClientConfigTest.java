/*
 * Checks how the client config is loaded from and saved to its file in a temp folder. A missing
 * file gets the defaults. Invalid values fall back and the file is rewritten. Unknown keys survive
 * a save. The old alpha key is honoured only when the special key is absent.
 */
package com.brarilia.catchindicator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CatchIndicatorClientConfigTest {
    @TempDir
    Path configDir;

    private Path file() {
        return configDir.resolve(CatchIndicatorClientConfig.FILE_NAME);
    }

    @Test
    void aMissingFileIsWrittenWithTheDefaults() throws IOException {
        CatchIndicatorClientConfig.load(configDir);

        String written = Files.readString(file());
        assertTrue(written.contains("enabled=true") && written.contains("caught_icon_style=style_1"), written);
        assertTrue(written.contains("show_gender_suffix=true") && written.contains("discovery_popups=false"), written);
    }

    @Test
    void badValuesFallBackAndTheFileIsRewritten() throws IOException {
        // Two invalid values and one valid one. Enabled and the icon style must fall back to their
        // defaults, while show_size_suffix=true keeps its value in memory and in the rewritten
        // file.
        Files.writeString(file(), "enabled=maybe\ncaught_icon_style=style_9\nshow_size_suffix=true\n");

        CatchIndicatorClientConfig.load(configDir);

        assertTrue(CatchIndicatorClientConfig.isEnabled());
        assertEquals("style_1", CatchIndicatorClientConfig.getIconStyle());
        assertTrue(CatchIndicatorClientConfig.showSizeSuffix());
        String written = Files.readString(file());
        assertTrue(written.contains("enabled=true") && written.contains("caught_icon_style=style_1"), written);
        assertTrue(written.contains("show_size_suffix=true"), written);
    }

    @Test
    void unknownLinesSurviveASave() throws IOException {
        // The uppercase style value is expected to load lowercased, and the unrecognised key must
        // be written back unchanged by save.
        Files.writeString(file(), "caught_icon_style=STYLE_4\nfuture_setting=42\n");

        CatchIndicatorClientConfig.load(configDir);
        CatchIndicatorClientConfig.save();

        assertEquals("style_4", CatchIndicatorClientConfig.getIconStyle());
        String written = Files.readString(file());
        assertTrue(written.contains("future_setting=42") && written.contains("caught_icon_style=style_4"), written);
    }

    @Test
    void theOldAlphaSettingIsReadOnlyWithoutTheSpecialOne() throws IOException {
        // With only the old key present, it turns the special suffix on. In the second file the
        // new key is present, so the old one is ignored even though the new one is false.
        Files.writeString(file(), "show_alpha_suffix=true\n");
        CatchIndicatorClientConfig.load(configDir);
        assertTrue(CatchIndicatorClientConfig.showSpecialSuffix());

        Files.writeString(file(), "show_alpha_suffix=true\nshow_special_suffix=false\n");
        CatchIndicatorClientConfig.load(configDir);
        assertFalse(CatchIndicatorClientConfig.showSpecialSuffix());
    }
}

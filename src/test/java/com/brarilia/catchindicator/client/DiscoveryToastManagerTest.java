/*
 * Checks discovery popups: each queued popup draws a title line and a name line until it expires,
 * and clear drops every queued popup. The client is created before each test and the queue is
 * cleared after it.
 */
package com.brarilia.catchindicator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DiscoveryToastManagerTest {
    @BeforeEach
    void startClient() {
        new class_310();
    }

    @AfterEach
    void clear() {
        DiscoveryToastManager.clear();
    }

    /**
     * Renders into a fresh graphics object and returns the texts it received, in draw order.
     */
    private static List<class_2561> render() {
        class_332 graphics = new class_332();
        DiscoveryToastManager.render(graphics, 0.0f);
        return graphics.drawnTexts;
    }

    @Test
    void queuedPopupsAreDrawnUntilTheyExpire() throws InterruptedException {
        DiscoveryToastManager.showNewSpecies("cobblemon:eevee");
        DiscoveryToastManager.showNewForm("cobblemon:pikachu", "alola");

        assertEquals(List.of(
                class_2561.method_43471("catchindicator.popup.new_species"), class_2561.method_43470("Eevee"),
                class_2561.method_43471("catchindicator.popup.new_form"), class_2561.method_43470("Pikachu (Alola)")),
                render());
        // Both popups must be gone after just over three seconds of wall-clock time, with no
        // render call in between.
        Thread.sleep(3100);
        assertTrue(render().isEmpty());
    }

    @Test
    void clearDropsEveryPopup() {
        DiscoveryToastManager.showNewSpecies("cobblemon:eevee");
        DiscoveryToastManager.clear();

        assertTrue(render().isEmpty());
    }
}

/*
 * Keeps a static list of timed popups for new Pokédex discoveries and draws them on the HUD.
 * showNewSpecies and showNewForm queue a translated title and a capitalized name through add,
 * which stamps an expiry DISPLAY_MILLIS past class_156.method_658. render drops expired popups,
 * then draws the rest top down in the order they were added.
 */
package com.brarilia.catchindicator.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Popups shown on the HUD for newly discovered species and forms.
 */
public final class DiscoveryToastManager {
    private static final long DISPLAY_MILLIS = 3000L;
    private static final int LINE_HEIGHT = 10;
    private static final int TITLE_COLOR = 0xFFD700;
    private static final int TEXT_COLOR = 0xFFFFFF;
    private static final List<Toast> TOASTS = new ArrayList<>();

    private DiscoveryToastManager() {
    }

    public static void showNewSpecies(String speciesId) {
        add(class_2561.method_43471("catchindicator.popup.new_species"), class_2561.method_43470(speciesName(speciesId)));
    }

    public static void showNewForm(String speciesId, String formName) {
        add(class_2561.method_43471("catchindicator.popup.new_form"),
                class_2561.method_43470(speciesName(speciesId) + " (" + capitalize(formName) + ")"));
    }

    public static void render(class_332 graphics, float tickDelta) {
        long now = class_156.method_658();
        // Expired popups leave the list only here, and one whose expiry equals now is already
        // gone.
        TOASTS.removeIf(toast -> toast.expiresAt <= now);
        int y = LINE_HEIGHT;
        for (Toast toast : TOASTS) {
            graphics.method_27535(class_310.method_1551().field_1772, toast.title, LINE_HEIGHT, y, TITLE_COLOR);
            graphics.method_27535(class_310.method_1551().field_1772, toast.text, LINE_HEIGHT, y + LINE_HEIGHT, TEXT_COLOR);
            // Each popup takes three line heights (title, text, blank line), so the second title
            // sits at y = 40.
            y += 3 * LINE_HEIGHT;
        }
    }

    public static void clear() {
        TOASTS.clear();
    }

    private static void add(class_2561 title, class_2561 text) {
        TOASTS.add(new Toast(title, text, class_156.method_658() + DISPLAY_MILLIS));
    }

    // "cobblemon:pikachu" -> "Pikachu"
    private static String speciesName(String speciesId) {
        // With no colon, indexOf gives -1 and the whole id is kept.
        return capitalize(speciesId.substring(speciesId.indexOf(':') + 1));
    }

    private static String capitalize(String word) {
        // The empty check keeps substring(0, 1) from throwing.
        return word.isEmpty() ? word : word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1);
    }

    private record Toast(class_2561 title, class_2561 text, long expiresAt) {
    }
}

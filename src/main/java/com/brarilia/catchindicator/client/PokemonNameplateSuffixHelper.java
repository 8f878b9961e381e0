/*
 * Builds a nameplate component by placing the base name in a new empty component and appending
 * suffixes, each after a space, in a fixed order: shiny glyph, boss and special markers, size
 * label, gender symbol. Each suffix needs both its config toggle and matching Pokemon data. The
 * appendUnknownSuffixes entry point leaves out only the size label.
 */
package com.brarilia.catchindicator.client;

import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.PokemonSizeCategory;

import java.util.Locale;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * Nameplate suffix rendering from the Cobblemon Pokemon data.
 *
 * Each suffix can be toggled in the client config:
 * - shiny icon
 * - boss and special markers from the Pokemon's aspects
 * - size category (not added for unknown Pokemon)
 * - gender symbol
 */
public final class PokemonNameplateSuffixHelper {
    /**
     * Drawn in the configured icon font, as the caught icon is in PokemonNameRefreshScheduler.
     */
    private static final String SHINY_GLYPH = "\ua001";
    private static final int BOSS_COLOR = 0xFF6B6B;
    private static final int SPECIAL_COLOR = 0x8AE3FF;
    private static final int MALE_COLOR = 0x55C8FF;
    private static final int FEMALE_COLOR = 0xFF5555;
    private static final int SIZE_XS_COLOR = 0x1B88CC;
    private static final int SIZE_S_COLOR = 0x1BCC9A;
    private static final int SIZE_M_COLOR = 0xFFFFFF;
    private static final int SIZE_L_COLOR = 0xE6FF2B;
    private static final int SIZE_XL_COLOR = 0xF21800;

    private PokemonNameplateSuffixHelper() {
    }

    public static class_2561 appendConfiguredSuffixes(class_2561 baseName, Pokemon pokemon) {
        return appendConfiguredSuffixes(baseName, pokemon, true);
    }

    public static class_2561 appendUnknownSuffixes(class_2561 baseName, Pokemon pokemon) {
        return appendConfiguredSuffixes(baseName, pokemon, false);
    }

    private static class_2561 appendConfiguredSuffixes(class_2561 baseName, Pokemon pokemon, boolean includeSize) {
        // If the Pokemon is null, the name comes back unchanged with no suffixes; a null name
        // comes back as null.
        if (baseName == null || pokemon == null) {
            return baseName;
        }

        // The base name becomes the first child of the new component, and each suffix call below
        // appends after it, so the call order is the on-screen order.
        class_5250 out = class_2561.method_43473().method_10852(baseName);

        appendShinySuffix(out, pokemon);
        appendSpecialSuffix(out, pokemon);
        if (includeSize) {
            appendSizeSuffix(out, pokemon);
        }
        appendGenderSuffix(out, pokemon);
        return out;
    }

    private static void appendShinySuffix(class_5250 out, Pokemon pokemon) {
        if (!CatchIndicatorClientConfig.showShinySuffix() || !pokemon.getShiny()) {
            return;
        }

        out.method_10852(spacer())
                .method_10852(class_2561.method_43470(SHINY_GLYPH).method_27694(style -> style
                        .method_27704(CatchIndicatorClientConfig.getIconFont())
                        .method_36139(0x00FFFFFF)));
    }

    private static void appendSpecialSuffix(class_5250 out, Pokemon pokemon) {
        if (!CatchIndicatorClientConfig.showSpecialSuffix()) {
            return;
        }

        Set<String> aspects = pokemon.getAspects();
        if (aspects == null || aspects.isEmpty()) {
            return;
        }

        boolean boss = false;
        boolean special = false;
        // Matching is by substring on the aspect lowercased with Locale.ROOT, so an aspect such as
        // boss_form also counts. Each marker appears once, however many aspects match.
        for (String aspect : aspects) {
            if (aspect == null || aspect.isBlank()) {
                continue;
            }
            String normalized = aspect.toLowerCase(Locale.ROOT);
            if (normalized.contains("boss")) {
                boss = true;
            }
            if (normalized.contains("special")) {
                special = true;
            }
        }

        if (boss) {
            out.method_10852(spacer())
                    .method_10852(class_2561.method_43471("catchindicator.marker.boss").method_27694(style -> style.method_36139(BOSS_COLOR)));
        }
        if (special) {
            out.method_10852(spacer())
                    .method_10852(class_2561.method_43471("catchindicator.marker.special").method_27694(style -> style.method_36139(SPECIAL_COLOR)));
        }
    }

    private static void appendSizeSuffix(class_5250 out, Pokemon pokemon) {
        if (!CatchIndicatorClientConfig.showSizeSuffix()) {
            return;
        }

        PokemonSizeCategory sizeCategory = pokemon.getSizeCategory();
        if (sizeCategory == null) {
            return;
        }

        // The label text comes from a translation key, so it follows the client language; its
        // color comes from sizeColor.
        String translationKey = PokemonSizeCategory.Companion.translationKey(sizeCategory);
        class_5250 sizeComponent = class_2561.method_43471(translationKey)
                .method_27694(style -> style.method_36139(sizeColor(sizeCategory)));
        out.method_10852(spacer()).method_10852(sizeComponent);
    }

    private static int sizeColor(PokemonSizeCategory sizeCategory) {
        return switch (sizeCategory) {
            case XS -> SIZE_XS_COLOR;
            case S -> SIZE_S_COLOR;
            case M -> SIZE_M_COLOR;
            case L -> SIZE_L_COLOR;
            case XL -> SIZE_XL_COLOR;
        };
    }

    private static void appendGenderSuffix(class_5250 out, Pokemon pokemon) {
        if (!CatchIndicatorClientConfig.showGenderSuffix()) {
            return;
        }

        Gender gender = pokemon.getGender();
        // Null and GENDERLESS add nothing, not even the spacer.
        if (gender == null || gender == Gender.GENDERLESS) {
            return;
        }

        out.method_10852(spacer());
        if (gender == Gender.MALE) {
            out.method_10852(class_2561.method_43470("♂").method_27694(style -> style.method_36139(MALE_COLOR)));
        } else if (gender == Gender.FEMALE) {
            out.method_10852(class_2561.method_43470("♀").method_27694(style -> style.method_36139(FEMALE_COLOR)));
        }
    }

    /**
     * Builds a new component on each call, so every suffix gets its own space sibling.
     */
    private static class_2561 spacer() {
        return class_2561.method_43470(" ");
    }
}

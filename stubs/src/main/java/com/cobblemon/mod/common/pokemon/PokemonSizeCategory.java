// Stand-in for Cobblemon's PokemonSizeCategory.
package com.cobblemon.mod.common.pokemon;

import java.util.Locale;

public enum PokemonSizeCategory {
    XS,
    S,
    M,
    L,
    XL;

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public String translationKey(PokemonSizeCategory category) {
            return "cobblemon.size." + category.name().toLowerCase(Locale.ROOT);
        }
    }
}

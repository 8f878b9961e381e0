// Stand-in for Cobblemon's Pokemon: what the nameplate reads of one Pokémon.
package com.cobblemon.mod.common.pokemon;

import java.util.Set;

public class Pokemon {
    private final Species species;
    private final FormData form;
    private final boolean shiny;
    private final Set<String> aspects;
    private final PokemonSizeCategory sizeCategory;
    private final Gender gender;
    private final boolean wild;

    public Pokemon(Species species, FormData form, boolean shiny, Set<String> aspects,
                   PokemonSizeCategory sizeCategory, Gender gender, boolean wild) {
        this.species = species;
        this.form = form;
        this.shiny = shiny;
        this.aspects = aspects;
        this.sizeCategory = sizeCategory;
        this.gender = gender;
        this.wild = wild;
    }

    public Species getSpecies() {
        return species;
    }

    public FormData getForm() {
        return form;
    }

    public boolean getShiny() {
        return shiny;
    }

    public Set<String> getAspects() {
        return aspects;
    }

    public PokemonSizeCategory getSizeCategory() {
        return sizeCategory;
    }

    public Gender getGender() {
        return gender;
    }

    public boolean isWild() {
        return wild;
    }
}

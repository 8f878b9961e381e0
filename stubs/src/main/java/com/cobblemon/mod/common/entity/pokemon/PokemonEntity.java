// Stand-in for Cobblemon's PokemonEntity: a Pokémon out in the world, named after its species.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.class_1321;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

public class PokemonEntity extends class_1321 {
    private final Pokemon pokemon;

    public PokemonEntity(class_1937 world, Pokemon pokemon) {
        super(world);
        this.pokemon = pokemon;
        this.tamed = !pokemon.isWild();
    }

    public Pokemon getPokemon() {
        return pokemon;
    }

    @Override
    public class_2561 method_5477() {
        String id = pokemon.getSpecies().showdownId();
        return class_2561.method_43470(Character.toUpperCase(id.charAt(0)) + id.substring(1));
    }

    /** The nameplate's text. */
    public class_5250 getTitledName() {
        return method_5477().method_27661();
    }
}

// Stand-in for Cobblemon's FormDexRecord: what the player knows of one form.
package com.cobblemon.mod.common.api.pokedex;

public final class FormDexRecord {
    private final PokedexEntryProgress knowledge;

    public FormDexRecord(PokedexEntryProgress knowledge) {
        this.knowledge = knowledge;
    }

    public PokedexEntryProgress getKnowledge() {
        return knowledge;
    }
}

// Stand-in for Cobblemon's SpeciesDexRecord: what the player knows of a species, by form.
package com.cobblemon.mod.common.api.pokedex;

import java.util.Comparator;
import java.util.Map;

public final class SpeciesDexRecord {
    private final Map<String, FormDexRecord> formRecords;

    public SpeciesDexRecord(Map<String, FormDexRecord> formRecords) {
        this.formRecords = formRecords;
    }

    public Map<String, FormDexRecord> getFormRecords() {
        return formRecords;
    }

    /** The species is known as well as its best-known form. */
    public PokedexEntryProgress getKnowledge() {
        return formRecords.values().stream()
                .map(FormDexRecord::getKnowledge)
                .min(Comparator.naturalOrder())
                .orElse(PokedexEntryProgress.UNREGISTERED);
    }
}

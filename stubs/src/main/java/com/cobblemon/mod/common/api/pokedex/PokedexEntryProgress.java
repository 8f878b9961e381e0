// Stand-in for Cobblemon's PokedexEntryProgress, best known first.
package com.cobblemon.mod.common.api.pokedex;

public enum PokedexEntryProgress {
    OWNED,
    SEEN,
    UNREGISTERED
}

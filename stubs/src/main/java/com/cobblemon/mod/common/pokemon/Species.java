// Stand-in for Cobblemon's Species.
package com.cobblemon.mod.common.pokemon;

public record Species(String showdownId) {
}

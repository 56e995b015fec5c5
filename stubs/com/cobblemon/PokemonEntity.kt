// Stand-in for the Cobblemon mod, which can't be had here: a Pokémon entity in the world and the
// Pokémon it carries, with the members the mod reaches by reflection.
package com.cobblemon

import java.util.UUID
import net.minecraft.nbt.CompoundTag
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.Mob

class Species(val resourceIdentifier: ResourceLocation)

class Pokemon(val species: Species) {
    val persistentData = CompoundTag()

    /** Null while the Pokémon is wild. */
    var ownerUUID: UUID? = null
}

class PokemonEntity(val pokemon: Pokemon) : Mob(EntityType("entity.cobblemon.pokemon"))

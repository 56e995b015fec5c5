// Stand-in for Minecraft's Entity and EntityType, which can't be had here, with the persistent data
// that NeoForge adds to every entity.
package net.minecraft.world.entity

import net.minecraft.nbt.CompoundTag

class EntityType(val descriptionId: String)

open class Entity(val type: EntityType) {
    val persistentData = CompoundTag()
}

// Stand-in for Minecraft's registry, which can't be had here: entries by id, registered at start.
package net.minecraft.core

import java.util.Optional
import net.minecraft.resources.ResourceLocation

class Registry<T : Any> {
    private val byId = linkedMapOf<ResourceLocation, T>()

    fun register(id: ResourceLocation, entry: T): T {
        byId[id] = entry
        return entry
    }

    fun getKey(entry: T): ResourceLocation? = byId.entries.firstOrNull { it.value === entry }?.key

    fun getOptional(id: ResourceLocation): Optional<T> = Optional.ofNullable(byId[id])
}

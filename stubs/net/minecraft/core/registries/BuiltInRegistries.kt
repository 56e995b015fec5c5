// Stand-in for Minecraft's built-in registries, which can't be had here: the item registry alone.
package net.minecraft.core.registries

import net.minecraft.core.Registry
import net.minecraft.world.item.Item

object BuiltInRegistries {
    @JvmField
    val ITEM = Registry<Item>()
}

// Stand-in for Minecraft's ItemStack, which can't be had here: a count of one item.
package net.minecraft.world.item

class ItemStack(val item: Item, val count: Int = 1) {
    val isEmpty: Boolean
        get() = count <= 0
}

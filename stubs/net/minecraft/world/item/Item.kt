// Stand-in for Minecraft's Item, which can't be had here: a kind of item, known by its registry id.
package net.minecraft.world.item

class Item

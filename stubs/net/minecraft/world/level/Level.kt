// Stand-in for Minecraft's Level, which can't be had here: a world, on the server or a client.
package net.minecraft.world.level

open class Level(@JvmField val isClientSide: Boolean)

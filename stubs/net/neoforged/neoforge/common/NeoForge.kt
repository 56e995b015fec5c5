// Stand-in for NeoForge's NeoForge class, which can't be had here: the game event bus.
package net.neoforged.neoforge.common

import net.neoforged.bus.api.BusBuilder
import net.neoforged.bus.api.IEventBus

object NeoForge {
    @JvmField
    val EVENT_BUS: IEventBus = BusBuilder.builder().build()
}

// Stand-in for NeoForge's FMLCommonSetupEvent, which can't be had here: posted on the mod bus once
// every mod is constructed.
package net.neoforged.fml.event.lifecycle

import net.neoforged.bus.api.Event

class FMLCommonSetupEvent : Event()

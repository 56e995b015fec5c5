/*
 * Acts as the mod's entry point. When the loader constructs it, it registers the server config
 * spec under its own file name. It also hooks a common-setup listener on the mod bus and
 * subscribes CobblemonSpawnHandler to the game event bus.
 */
package org.wellavo.immersivecobblemon

import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.ModContainer
import net.neoforged.fml.common.Mod
import net.neoforged.fml.config.ModConfig
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent
import net.neoforged.neoforge.common.NeoForge

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.wellavo.immersivecobblemon.config.ICConfig
import org.wellavo.immersivecobblemon.logic.CobblemonSpawnHandler

@Mod(ImmersiveCobblemon.ID)
class ImmersiveCobblemon(
    modBus: IEventBus,
    modContainer: ModContainer
) {
    companion object {
        const val ID = "immersivecobblemon"
        val LOGGER: Logger = LogManager.getLogger(ID)
    }

    init {
        LOGGER.info("Starting {}", ID)

        modContainer.registerConfig(ModConfig.Type.SERVER, ICConfig.SPEC, "immersivecobblemon-server.toml")
        modBus.addListener(::onCommonSetup)
        // NeoForge.EVENT_BUS carries game events, separate from modBus, which is handed in for
        // lifecycle events such as the setup event above.
        NeoForge.EVENT_BUS.register(CobblemonSpawnHandler)
    }

    private fun onCommonSetup(event: FMLCommonSetupEvent) {
        LOGGER.info("Common setup complete.")
    }
}

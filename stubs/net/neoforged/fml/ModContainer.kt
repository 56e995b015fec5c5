// Stand-in for NeoForge's ModContainer, which can't be had here: a loaded mod and the configs it
// registered, which the host loads when a server starts.
package net.neoforged.fml

import net.neoforged.fml.config.ModConfig
import net.neoforged.neoforge.common.ModConfigSpec

class ModContainer(val modId: String) {
    val configs = mutableListOf<ModConfig>()

    fun registerConfig(type: ModConfig.Type, spec: ModConfigSpec, fileName: String) {
        configs += ModConfig(type, spec, fileName)
    }
}

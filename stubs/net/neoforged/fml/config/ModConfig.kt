// Stand-in for NeoForge's ModConfig, which can't be had here: a config a mod registered, and where
// the host loads it from.
package net.neoforged.fml.config

import net.neoforged.neoforge.common.ModConfigSpec

class ModConfig(val type: Type, val spec: ModConfigSpec, val fileName: String) {
    enum class Type { SERVER }
}

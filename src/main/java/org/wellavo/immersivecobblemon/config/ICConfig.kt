/*
 * Declares the addon's server settings on one ModConfigSpec builder and exposes the built SPEC for
 * registration. Each value is a handle whose get() reads the currently loaded config.
 * speciesChanceMap turns the raw species list into a per-species chance lookup. Kotlin initializes
 * the object's properties in declaration order, so every define call runs on BUILDER before SPEC
 * is built; a value declared after SPEC would not be part of it.
 */
package org.wellavo.immersivecobblemon.config

import net.neoforged.neoforge.common.ModConfigSpec

object ICConfig {
    private val BUILDER = ModConfigSpec.Builder()

    val ENABLED: ModConfigSpec.BooleanValue = BUILDER
        .comment("Enable or disable the addon.")
        .define("enabled", true)

    val ONLY_NATURAL_SPAWNS: ModConfigSpec.BooleanValue = BUILDER
        .comment("If true, only process naturally spawned Cobblemon.")
        .define("onlyNaturalSpawns", true)

    val REQUIRE_IM_NAMESPACE: ModConfigSpec.BooleanValue = BUILDER
        .comment("If true, only items from the immersive melodies namespace are valid instruments.")
        .define("requireImmersiveMelodiesNamespace", true)

    val REMEMBER_CAUGHT_MUSICIANS: ModConfigSpec.BooleanValue = BUILDER
        .comment("If true, a wild Cobblemon that spawned as a musician will keep that instrument after being caught and sent out later.")
        .define("rememberCaughtMusicians", true)

    /**
     * The spec holds this value within 0.0 to 1.0. speciesChanceMap uses it for species entries
     * without a usable chance.
     */
    val DEFAULT_SPAWN_CHANCE: ModConfigSpec.DoubleValue = BUILDER
        .comment("Default chance that a configured Cobblemon spawns with an instrument.")
        .defineInRange("defaultSpawnChance", 0.15, 0.0, 1.0)

    /**
     * The validator only checks that each element is a String, so an unknown item ID passes here
     * unchanged.
     */
    val INSTRUMENT_ITEM_IDS: ModConfigSpec.ConfigValue<List<String>> = BUILDER
        .comment("Instrument item IDs used for random assignment.")
        .defineListAllowEmpty(
            "instrumentItemIds",
            listOf(
                "immersive_melodies:bagpipe",
                "immersive_melodies:didgeridoo",
                "immersive_melodies:ender_bass",
                "immersive_melodies:flute",
                "immersive_melodies:handpan",
                "immersive_melodies:lute",
                "immersive_melodies:piano",
                "immersive_melodies:tribal_drum",
                "immersive_melodies:triangle",
                "immersive_melodies:trumpet"
            )
        ) { it is String }

    /**
     * Entries are free text at this level; splitting and number parsing happen in
     * speciesChanceMap.
     */
    val COBBLEMON_SPECIES: ModConfigSpec.ConfigValue<List<String>> = BUILDER
        .comment(
            "Cobblemon species config.",
            "Format: species=chance",
            "Example: zigzagoon=0.9"
        )
        .defineListAllowEmpty(
            "cobblemonSpecies",
            listOf(
                "sentret=0.9",
                "patrat=0.9",
                "zigzagoon=0.9",
                "ledyba=0.9",
            )
        ) { it is String }

    val LOG_MATCHES: ModConfigSpec.BooleanValue = BUILDER
        .comment("Log when a Cobblemon is matched and instrument logic runs.")
        .define("logMatches", true)

    val LOG_SKIPS: ModConfigSpec.BooleanValue = BUILDER
        .comment("Log when entities are skipped.")
        .define("logSkips", false)

    /**
     * Must stay below every define call, since only values defined before build() belong to the
     * resulting spec.
     */
    val SPEC: ModConfigSpec = BUILDER.build()

    // Parses "species=chance" entries; a missing or invalid chance falls back to the default.
    fun speciesChanceMap(): Map<String, Double> {
        // A linked map keeps config order; a repeated species keeps its first position but takes
        // the chance of its last entry.
        val result = linkedMapOf<String, Double>()

        for (entry in COBBLEMON_SPECIES.get()) {
            val raw = entry.trim()
            if (raw.isBlank()) continue

            // limit = 2 leaves any further '=' in the chance text, e.g. "ledyba=0.5=1" gives
            // "0.5=1", which does not parse and so takes the default.
            val split = raw.split("=", limit = 2)
            // Lowercased so keys line up with the lowercase names that
            // CobblemonReflection.getSpeciesName produces.
            val species = split[0].trim().lowercase()
            if (species.isBlank()) continue

            // For example, "sentret" with no '=' or "sentret=abc" both end up with
            // DEFAULT_SPAWN_CHANCE, which is 0.15 unless the config changes it.
            val chance = split.getOrNull(1)
                ?.trim()
                ?.toDoubleOrNull()
                ?: DEFAULT_SPAWN_CHANCE.get()

            // Out-of-range values are clamped: "patrat=1.5" stores 1.0 and "patrat=-2" stores 0.0.
            result[species] = chance.coerceIn(0.0, 1.0)
        }

        return result
    }
}

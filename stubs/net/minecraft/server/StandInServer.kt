// Stand-in for the host, a Minecraft server with NeoForge, the Cobblemon mod and the Immersive
// Melodies mod installed, none of which can be had here. It loads the mod as the loader does, starts
// a server on the world folder given first, and spawns, catches and sends out a Cobblemon of each
// species named after it, printing what each holds. Every result comes from the mod and its config.
package net.minecraft.server

import com.cobblemon.Pokemon
import com.cobblemon.PokemonEntity
import com.cobblemon.Species
import com.electronwill.nightconfig.core.Config
import com.electronwill.nightconfig.toml.TomlParser
import java.nio.file.Path
import java.util.UUID
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.MobSpawnType
import net.minecraft.world.item.Item
import net.minecraft.world.level.Level
import net.neoforged.bus.api.BusBuilder
import net.neoforged.fml.ModContainer
import net.neoforged.fml.common.Mod
import net.neoforged.fml.config.ModConfig
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import org.apache.logging.log4j.core.config.Configurator
import org.wellavo.immersivecobblemon.ImmersiveCobblemon

object StandInServer {
    @JvmStatic
    fun main(args: Array<String>) {
        Configurator.setRootLevel(org.apache.logging.log4j.Level.INFO)
        val world = Path.of(args.firstOrNull() ?: "run")

        // The loader finds the mod by its metadata and constructs the class marked with its id.
        val metadata = Thread.currentThread().contextClassLoader.getResource("META-INF/neoforge.mods.toml")
            .openStream().reader().use { TomlParser().parse(it) }
        val modId = metadata.get<List<Config>>("mods").first().get<String>("modId")
        val marked = ImmersiveCobblemon::class.java.getAnnotation(Mod::class.java).value
        check(marked == modId) { "No mod class for $modId" }
        val modBus = BusBuilder.builder().build()
        val container = ModContainer(modId)
        ImmersiveCobblemon(modBus, container)
        modBus.post(FMLCommonSetupEvent())

        registerInstrumentItems()

        for (config in container.configs) {
            if (config.type != ModConfig.Type.SERVER) continue
            config.spec.load(world.resolve("serverconfig").resolve(config.fileName))
        }

        val level = Level(isClientSide = false)
        val party = args.drop(1).map { Pokemon(Species(ResourceLocation("cobblemon", it.lowercase()))) }
        for (pokemon in party) spawn(pokemon, level, "wild", MobSpawnType.NATURAL)
        for (pokemon in party) {
            pokemon.ownerUUID = UUID.randomUUID()
            spawn(pokemon, level, "sent out")
        }
    }

    /** Registers the items of the Immersive Melodies mod, as that mod does when installed. */
    private fun registerInstrumentItems() {
        val instruments = listOf(
            "bagpipe", "didgeridoo", "ender_bass", "flute", "handpan",
            "lute", "piano", "tribal_drum", "triangle", "trumpet"
        )
        for (name in instruments) BuiltInRegistries.ITEM.register(ResourceLocation("immersive_melodies", name), Item())
    }

    private fun spawn(pokemon: Pokemon, level: Level, how: String, spawnType: MobSpawnType? = null) {
        val entity = PokemonEntity(pokemon).apply { this.spawnType = spawnType }
        NeoForge.EVENT_BUS.post(EntityJoinLevelEvent(entity, level))
        val held = entity.getItemBySlot(EquipmentSlot.MAINHAND)?.let { BuiltInRegistries.ITEM.getKey(it.item) }
        println(
            "$how ${pokemon.species.resourceIdentifier.path}: main hand ${held ?: "nothing"}, " +
                "drop chance ${entity.getDropChance(EquipmentSlot.MAINHAND)}, " +
                "persistent ${entity.isPersistenceRequired()}, pokemon data ${pokemon.persistentData}"
        )
    }
}

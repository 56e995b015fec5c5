/*
 * Tests the mod end to end. The companion object loads it once, captures its log messages and
 * registers the instrument items. Each test then writes a server config through load, posts an
 * EntityJoinLevelEvent through join, and checks the entity's main hand item, its Pokémon's saved
 * data and the captured messages. The logged list is cleared before every test, but ICConfig.SPEC
 * and the item registry are shared, so every test that joins an entity loads its own config first.
 */
package org.wellavo.immersivecobblemon

import com.cobblemon.Pokemon
import com.cobblemon.PokemonEntity
import com.cobblemon.Species
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.MobSpawnType
import net.minecraft.world.item.Item
import net.minecraft.world.level.Level
import net.neoforged.bus.api.BusBuilder
import net.neoforged.fml.ModContainer
import net.neoforged.fml.config.ModConfig
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import org.apache.logging.log4j.Level as LogLevel
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.Logger
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Configurator
import org.apache.logging.log4j.core.config.Property
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.wellavo.immersivecobblemon.config.ICConfig
import org.wellavo.immersivecobblemon.logic.CobblemonReflection

class ImmersiveCobblemonTest {
    companion object {
        /**
         * Formatted text of every message the mod's logger emits, so assertions can match whole
         * lines; clearLog empties it before each test.
         */
        val logged = mutableListOf<String>()
        /**
         * Separate bus for the mod's lifecycle events; join posts entity events on
         * NeoForge.EVENT_BUS instead.
         */
        val modBus = BusBuilder.builder().build()
        /**
         * Collects the configs the mod registers while it is constructed; the first test expects
         * exactly one.
         */
        val container = ModContainer(ImmersiveCobblemon.ID)
        /**
         * Snapshot taken right after setup, because clearLog wipes logged before the first test
         * runs.
         */
        lateinit var startLog: List<String>

        @BeforeAll
        @JvmStatic
        fun loadMod() {
            // Keeps only event.message.formattedMessage, so the level and logger name never take
            // part in comparisons.
            val appender = object : AbstractAppender("test", null, null, true, Property.EMPTY_ARRAY) {
                override fun append(event: LogEvent) {
                    logged += event.message.formattedMessage
                }
            }
            // Log4j does not pass events to an appender that has not been started, so this comes
            // before the appender is attached.
            appender.start()
            // Lowers the mod logger to INFO so its info messages, such as the assignment and
            // restore lines, are not filtered out.
            Configurator.setLevel(ImmersiveCobblemon.ID, LogLevel.INFO)
            (LogManager.getLogger(ImmersiveCobblemon.ID) as Logger).addAppender(appender)
            // The appender is attached before construction so "Starting immersivecobblemon" is
            // captured; the setup event is posted afterwards, in loader order.
            ImmersiveCobblemon(modBus, container)
            modBus.post(FMLCommonSetupEvent())
            startLog = logged.toList()
            // Uses both namespaces, immersive_melodies and immersivemelodies, plus a minecraft
            // item, for the namespace tests; kazoo is left unregistered on purpose.
            for (id in listOf("immersive_melodies:flute", "immersive_melodies:lute", "immersivemelodies:harp", "minecraft:stick")) {
                BuiltInRegistries.ITEM.register(ResourceLocation.tryParse(id)!!, Item())
            }
        }
    }

    /** Not a Cobblemon by its class name, though it carries a Pokémon. */
    class Musician(val pokemon: Pokemon) : Mob(EntityType("entity.test.musician"))

    /**
     * The Pokémon is typed Any, so the species can only be reached by reflection.
     */
    class TestPokemonEntity(val pokemon: Any) : Mob(EntityType("entity.test.pokemon"))

    /**
     * Exposes the species through a species() method rather than a property.
     */
    class PokemonWithSpeciesMethod(private val species: Any) {
        fun species() = species
    }

    class NamedSpecies(val name: String)

    @TempDir
    lateinit var dir: Path

    @BeforeEach
    fun clearLog() = logged.clear()

    /** Loads a config file in which zigzagoon always rolls and the flute is the one instrument. */
    private fun load(vararg settings: Pair<String, String>): Path {
        // A settings pair with the same key replaces the default, so load("enabled" to "false")
        // still keeps zigzagoon=1.0 and the flute.
        val values = mapOf(
            "cobblemonSpecies" to "[\"zigzagoon=1.0\"]",
            "instrumentItemIds" to "[\"immersive_melodies:flute\"]",
            "logSkips" to "true"
        ) + settings
        val file = dir.resolve("immersivecobblemon-server.toml")
        // Writes one "key = value" line per entry; each value must already be a TOML literal, with
        // strings quoted.
        Files.writeString(file, values.entries.joinToString("\n") { "${it.key} = ${it.value}" })
        ICConfig.SPEC.load(file)
        return file
    }

    /**
     * Posts on the game bus with a new Level and returns the same entity, so the result can be
     * passed straight to held.
     */
    private fun <E : Entity> join(entity: E, clientSide: Boolean = false): E {
        NeoForge.EVENT_BUS.post(EntityJoinLevelEvent(entity, Level(clientSide)))
        return entity
    }

    private fun wild(species: String = "zigzagoon") = PokemonEntity(Pokemon(Species(ResourceLocation("cobblemon", species))))

    /**
     * Gives the Pokémon an owner; with an instrument, it also writes the two keys the mod saves on
     * a musician.
     */
    private fun caught(instrument: String? = null) = wild().apply {
        pokemon.ownerUUID = UUID.randomUUID()
        if (instrument != null) {
            pokemon.persistentData.putBoolean("immersivecobblemon_musician", true)
            pokemon.persistentData.putString("immersivecobblemon_instrument", instrument)
        }
    }

    /**
     * Registry id of the main-hand item, or null when nothing was equipped.
     */
    private fun held(entity: Mob) = entity.getItemBySlot(EquipmentSlot.MAINHAND)?.let { BuiltInRegistries.ITEM.getKey(it.item).toString() }

    @Test
    fun `the mod registers its server config and common setup listener`() {
        val config = container.configs.single()
        assertEquals(ModConfig.Type.SERVER, config.type)
        assertSame(ICConfig.SPEC, config.spec)
        assertEquals("immersivecobblemon-server.toml", config.fileName)
        assertEquals(listOf("Starting immersivecobblemon", "Common setup complete."), startLog)
    }

    @Test
    fun `a missing config file is written with every key in order, and edited values are read`() {
        // The serverconfig folder does not exist yet; load creates the directories and writes the
        // defaults.
        val file = dir.resolve("serverconfig/immersivecobblemon-server.toml")
        ICConfig.SPEC.load(file)
        val text = Files.readString(file)
        assertEquals(
            listOf(
                "enabled", "onlyNaturalSpawns", "requireImmersiveMelodiesNamespace", "rememberCaughtMusicians",
                "defaultSpawnChance", "instrumentItemIds", "cobblemonSpecies", "logMatches", "logSkips"
            ),
            text.lines().filter { " = " in it }.map { it.substringBefore(" = ") }
        )
        // Checks that the example comment sits directly above the cobblemonSpecies key.
        assertTrue("#Example: zigzagoon=0.9\ncobblemonSpecies" in text)
        assertEquals(mapOf("sentret" to 0.9, "patrat" to 0.9, "zigzagoon" to 0.9, "ledyba" to 0.9), ICConfig.speciesChanceMap())

        // Replacing "0.15" edits defaultSpawnChance, so "Pikachu", which has no chance of its own,
        // becomes pikachu with 0.5.
        Files.writeString(file, text.replace("0.15", "0.5").replace(Regex("cobblemonSpecies = .*"), "cobblemonSpecies = [\"Pikachu\"]"))
        ICConfig.SPEC.load(file)
        assertEquals(mapOf("pikachu" to 0.5), ICConfig.speciesChanceMap())
    }

    @Test
    fun `a config value out of range or of the wrong type takes its default and is written back`() {
        // A value of 1.5 is out of range, "yes" is not a boolean and [1] holds a non-string, so
        // all three fall back to their defaults: 0.15, true and ten instrument ids.
        val file = load("defaultSpawnChance" to "1.5", "enabled" to "\"yes\"", "instrumentItemIds" to "[1]")
        assertEquals(0.15, ICConfig.DEFAULT_SPAWN_CHANCE.get())
        assertTrue(ICConfig.ENABLED.get())
        assertEquals(10, ICConfig.INSTRUMENT_ITEM_IDS.get().size)
        assertTrue("defaultSpawnChance = 0.15" in Files.readString(file))
    }

    @Test
    fun `species entries are lowercased, defaulted, clamped and kept in first order with the last chance`() {
        load(
            "defaultSpawnChance" to "0.25",
            "cobblemonSpecies" to """[" Zigzagoon = 0.4 ", "sentret", "patrat=abc", "a=b=c", "ledyba=1.5", "eevee=-0.2", "  ", "=0.3", "zigzagoon=0.7"]"""
        )
        // Tracing the entries: " Zigzagoon = 0.4 " is trimmed to zigzagoon, and the later 0.7
        // replaces its chance while keeping its first place. sentret, patrat=abc and a=b=c each
        // take the default of 0.25. ledyba 1.5 is clamped to 1.0, eevee -0.2 is raised to 0.0, and
        // the blank entry and "=0.3" are dropped.
        assertEquals(
            listOf("zigzagoon" to 0.7, "sentret" to 0.25, "patrat" to 0.25, "a" to 0.25, "ledyba" to 1.0, "eevee" to 0.0),
            ICConfig.speciesChanceMap().toList()
        )
    }

    @Test
    fun `a wild Cobblemon of a listed species gets an instrument, saved on its Pokemon`() {
        load()
        val entity = join(wild())
        assertEquals("immersive_melodies:flute", held(entity))
        // The drop chance of 0.085 is what the mod sets on the instrument slot.
        assertEquals(0.085f, entity.getDropChance(EquipmentSlot.MAINHAND))
        assertTrue(entity.canPickUpLoot() && entity.isPersistenceRequired())
        assertTrue(entity.pokemon.persistentData.getBoolean("immersivecobblemon_musician"))
        assertEquals("immersive_melodies:flute", entity.pokemon.persistentData.getString("immersivecobblemon_instrument"))
        assertTrue("Assigned instrument immersive_melodies:flute to Cobblemon 'zigzagoon'" in logged)
    }

    @Test
    fun `a failed roll is logged and never retried for that entity`() {
        // A chance of 0.0 makes the roll fail; reloading with 1.0 and posting the same entity
        // again still equips nothing.
        load("cobblemonSpecies" to "[\"zigzagoon=0.0\"]")
        val entity = join(wild())
        assertTrue(logged.any { it.startsWith("Cobblemon 'zigzagoon' matched but roll") })
        load()
        assertNull(held(join(entity)))
    }

    @Test
    fun `a caught musician sent out again gets its own instrument back`() {
        load()
        val pokemon = join(wild()).pokemon
        pokemon.ownerUUID = UUID.randomUUID()
        // Switching the list to the lute shows that the restored item comes from the Pokémon's
        // saved data, not from the config.
        load("instrumentItemIds" to "[\"immersive_melodies:lute\"]")
        assertEquals("immersive_melodies:flute", held(join(PokemonEntity(pokemon))))
        assertTrue("Restored saved instrument for Cobblemon 'zigzagoon'" in logged)
    }

    @Test
    fun `disabled, client side, other entities, owned ones without an instrument, unlisted species and non-natural spawns are skipped`() {
        load("enabled" to "false")
        assertNull(held(join(wild())))
        load()
        assertNull(held(join(wild(), clientSide = true)))
        // Carries a Pokémon but is not a PokemonEntity, so it is skipped.
        assertNull(held(join(Musician(Pokemon(Species(ResourceLocation("cobblemon", "zigzagoon")))))))
        assertNull(held(join(wild("pikachu"))))
        assertNull(held(join(caught())))
        // The skip message names the entity by its type's description id.
        assertTrue("Skipped owned Cobblemon without saved instrument: entity.cobblemon.pokemon" in logged)
        // SPAWNER spawns are skipped while onlyNaturalSpawns is on, and are equipped once it is
        // turned off.
        assertNull(held(join(wild().apply { spawnType = MobSpawnType.SPAWNER })))
        load("onlyNaturalSpawns" to "false")
        assertEquals("immersive_melodies:flute", held(join(wild().apply { spawnType = MobSpawnType.SPAWNER })))
    }

    @Test
    fun `with rememberCaughtMusicians off nothing is saved or restored`() {
        load("rememberCaughtMusicians" to "false")
        val entity = join(wild())
        assertEquals("immersive_melodies:flute", held(entity))
        // getString gives "" for a missing key, which shows that no instrument was saved.
        assertEquals("", entity.pokemon.persistentData.getString("immersivecobblemon_instrument"))
        assertNull(held(join(caught("immersive_melodies:flute"))))
    }

    @Test
    fun `only registered instruments of the allowed namespaces are chosen`() {
        // minecraft:stick fails the namespace rule, "Bad Id!" does not parse and kazoo is not
        // registered, which leaves only the harp.
        load("instrumentItemIds" to """["minecraft:stick", "Bad Id!", "immersive_melodies:kazoo", "immersivemelodies:harp"]""")
        assertEquals("immersivemelodies:harp", held(join(wild())))
        assertTrue(
            logged.containsAll(
                listOf(
                    "Skipping unsupported namespace 'minecraft' for item 'minecraft:stick'",
                    "Invalid item id in config: Bad Id!",
                    "Could not find instrument item: immersive_melodies:kazoo"
                )
            )
        )
        // With the namespace rule off, the minecraft item is allowed.
        load("instrumentItemIds" to "[\"minecraft:stick\"]", "requireImmersiveMelodiesNamespace" to "false")
        assertEquals("minecraft:stick", held(join(wild())))
    }

    @Test
    fun `with no valid instrument nothing is equipped, and a saved id outside the rules is not restored`() {
        load("instrumentItemIds" to "[\"minecraft:stick\"]")
        assertNull(held(join(wild())))
        assertTrue("No valid instrument item found in config." in logged)
        // A saved id must pass the same rules as the config list, so the stick is not restored.
        assertNull(held(join(caught("minecraft:stick"))))
    }

    @Test
    fun `species are looked up through CobblemonReflection`() {
        load()
        // The name " Zigzagoon " is trimmed and lowercased, which matches the configured
        // zigzagoon.
        assertEquals("immersive_melodies:flute", held(join(TestPokemonEntity(PokemonWithSpeciesMethod(NamedSpecies(" Zigzagoon "))))))
        // When the species is a plain string, "cobblemon:pokedex.Zigzagoon" resolves to
        // "zigzagoon".
        assertEquals("zigzagoon", CobblemonReflection.getSpeciesName(TestPokemonEntity(PokemonWithSpeciesMethod("cobblemon:pokedex.Zigzagoon"))))
    }
}

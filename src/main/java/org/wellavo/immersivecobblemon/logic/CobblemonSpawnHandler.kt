/*
 * Gives wild Cobblemon a random instrument when they enter a server level, and gives a caught
 * musician its saved instrument back. onEntityJoinLevel runs a chain of early returns: config
 * gates, a one-time marker in the entity's persistent data, the restore path, an ownership skip, a
 * spawn-type filter and a per-species chance roll. A passing entity gets a stack from
 * InstrumentSelector in its main hand. If remembering is enabled, the item id is also written into
 * the Pokémon's own data store. Every Cobblemon access goes through reflective helpers that try
 * lists of method names and turn absence or failure into null or false.
 */
package org.wellavo.immersivecobblemon.logic

import kotlin.random.Random
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.MobSpawnType
import net.minecraft.world.item.ItemStack
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import org.wellavo.immersivecobblemon.ImmersiveCobblemon
import org.wellavo.immersivecobblemon.config.ICConfig

object CobblemonSpawnHandler {

    /**
     * NeoForge saves persistentData with the entity, so a reloaded entity keeps this marker and is
     * never rolled again.
     */
    private const val TAG_ALREADY_PROCESSED = "immersivecobblemon_processed"
    private const val TAG_ASSIGNED_INSTRUMENT = "immersivecobblemon_has_instrument"

    /**
     * These keys go into the store found by getCobblemonDataStore, not the entity's persistent
     * data. The musician state can therefore be read back even for an entity that carries no
     * processed marker.
     */
    private const val COBBLEMON_TAG_MUSICIAN = "immersivecobblemon_musician"
    private const val COBBLEMON_TAG_INSTRUMENT = "immersivecobblemon_instrument"

    @SubscribeEvent
    fun onEntityJoinLevel(event: EntityJoinLevelEvent) {
        if (!ICConfig.ENABLED.get()) return
        if (event.level.isClientSide) return

        val entity = event.entity
        if (!CobblemonReflection.isCobblemonPokemon(entity)) return

        if (entity.persistentData.getBoolean(TAG_ALREADY_PROCESSED)) return
        // The marker is set before every later check, so each entity gets at most one roll, even
        // when it is rejected or the assignment fails.
        entity.persistentData.putBoolean(TAG_ALREADY_PROCESSED, true)

        // The restore path runs before the ownership check so that a caught musician gets its
        // instrument back. It returns even when the restore fails, so a saved musician never gets
        // a fresh roll.
        if (ICConfig.REMEMBER_CAUGHT_MUSICIANS.get() && hasSavedInstrument(entity)) {
            val restored = restoreSavedInstrument(entity)
            if (restored && ICConfig.LOG_MATCHES.get()) {
                val species = CobblemonReflection.getSpeciesName(entity) ?: "unknown"
                ImmersiveCobblemon.LOGGER.info(
                    "Restored saved instrument for Cobblemon '{}'",
                    species
                )
            }
            return
        }

        // An owned Pokémon without a saved instrument is never given one.
        if (isOwnedCobblemon(entity)) {
            if (ICConfig.LOG_SKIPS.get()) {
                ImmersiveCobblemon.LOGGER.info(
                    "Skipped owned Cobblemon without saved instrument: {}",
                    entity.type.descriptionId
                )
            }
            return
        }

        // A spawner, a command or an egg records a spawn type other than NATURAL; a mob with no
        // recorded spawn type is still processed.
        val spawnType = (entity as? Mob)?.spawnType
        if (ICConfig.ONLY_NATURAL_SPAWNS.get() && spawnType != null && spawnType != MobSpawnType.NATURAL) return

        val species = CobblemonReflection.getSpeciesName(entity) ?: return

        // Keys must equal the species string exactly, and a species that is not in the map is
        // skipped.
        val chance = ICConfig.speciesChanceMap()[species]
        if (chance == null) return

        // nextDouble lies in [0, 1). With chance 0.25, a roll of 0.3 is skipped and 0.1 is
        // assigned. A chance of 1.0 or more always assigns, while a chance of 0 assigns only when
        // the roll is exactly 0.0.
        val roll = Random.nextDouble()
        if (roll > chance) {
            if (ICConfig.LOG_MATCHES.get()) {
                ImmersiveCobblemon.LOGGER.info(
                    "Cobblemon '{}' matched but roll {} > {}",
                    species,
                    roll,
                    chance
                )
            }
            return
        }

        val stack = InstrumentSelector.randomInstrument()
        if (stack == null || stack.isEmpty) {
            ImmersiveCobblemon.LOGGER.warn("No valid instrument item found in config.")
            return
        }

        equipInstrument(entity, stack)

        if (ICConfig.REMEMBER_CAUGHT_MUSICIANS.get()) {
            saveInstrumentToCobblemon(entity, stack)
        }

        entity.persistentData.putBoolean(TAG_ASSIGNED_INSTRUMENT, true)

        if (ICConfig.LOG_MATCHES.get()) {
            val itemId = BuiltInRegistries.ITEM.getKey(stack.item)
            ImmersiveCobblemon.LOGGER.info(
                "Assigned instrument {} to Cobblemon '{}'",
                itemId,
                species
            )
        }
    }

    /**
     * Returns false only when the entity is not a Mob. Any item already in the main hand is
     * replaced, and setPersistenceRequired keeps the mob from despawning.
     */
    private fun equipInstrument(entity: Entity, stack: ItemStack): Boolean {
        val mob = entity as? Mob ?: return false

        mob.setItemSlot(EquipmentSlot.MAINHAND, stack)
        // This is the chance that the main-hand stack drops when the mob dies.
        mob.setDropChance(EquipmentSlot.MAINHAND, 0.085f)
        mob.setCanPickUpLoot(true)
        mob.setPersistenceRequired()
        mob.persistentData.putBoolean(TAG_ASSIGNED_INSTRUMENT, true)

        return true
    }

    /**
     * Returns true only when the musician flag reads true and a non-blank instrument id is stored.
     * A missing accessor at any step yields false.
     */
    private fun hasSavedInstrument(entity: Entity): Boolean {
        val cobblemon = callNoArg(entity, "getPokemon") ?: return false
        val store = getCobblemonDataStore(cobblemon) ?: return false

        val musician = readBoolean(store, COBBLEMON_TAG_MUSICIAN)
        val instrumentId = readString(store, COBBLEMON_TAG_INSTRUMENT)

        return musician && !instrumentId.isNullOrBlank()
    }

    private fun restoreSavedInstrument(entity: Entity): Boolean {
        val cobblemon = callNoArg(entity, "getPokemon") ?: return false
        val store = getCobblemonDataStore(cobblemon) ?: return false

        val instrumentId = readString(store, COBBLEMON_TAG_INSTRUMENT) ?: return false
        // The saved id passes through the same namespace check, so an id outside the allowed
        // namespaces fails to restore while REQUIRE_IM_NAMESPACE is on.
        val stack = InstrumentSelector.instrumentFromId(instrumentId) ?: return false

        return equipInstrument(entity, stack)
    }

    private fun saveInstrumentToCobblemon(entity: Entity, stack: ItemStack) {
        val cobblemon = callNoArg(entity, "getPokemon") ?: return
        val store = getCobblemonDataStore(cobblemon) ?: return

        writeBoolean(store, COBBLEMON_TAG_MUSICIAN, true)

        // The full registry key is stored as "namespace:path" text, which instrumentFromId parses
        // back.
        val id = BuiltInRegistries.ITEM.getKey(stack.item).toString()
        writeString(store, COBBLEMON_TAG_INSTRUMENT, id)

        if (ICConfig.LOG_MATCHES.get()) {
            ImmersiveCobblemon.LOGGER.info(
                "Saved musician state to Cobblemon data with instrument '{}'",
                id
            )
        }
    }

    // Tries several accessor names, since the data store's API is reached reflectively.
    private fun getCobblemonDataStore(cobblemon: Any): Any? {
        // The first accessor that returns non-null wins, so this order decides which store is
        // used.
        val methodNames = listOf(
            "getPersistentData",
            "getCustomData",
            "getEntityData",
            "getNbt",
            "getData"
        )

        for (name in methodNames) {
            val result = callNoArg(cobblemon, name)
            if (result != null) return result
        }

        return null
    }

    /**
     * Only an actual Boolean result counts; any other type, a null or a failure falls through to
     * false.
     */
    private fun readBoolean(store: Any, key: String): Boolean {
        val directMethods = listOf("getBoolean", "getBool")
        for (method in directMethods) {
            val result = callOneArg(store, method, key)
            if (result is Boolean) return result
        }
        return false
    }

    /**
     * The generic get is a fallback, and its result's toString is used. A result that trims to
     * blank or to "null" in any letter case is rejected, and the next name is tried.
     */
    private fun readString(store: Any, key: String): String? {
        val directMethods = listOf("getString", "get")
        for (method in directMethods) {
            val result = callOneArg(store, method, key)
            if (result != null) {
                val text = result.toString().trim()
                if (text.isNotBlank() && text.lowercase() != "null") {
                    return text
                }
            }
        }
        return null
    }

    /**
     * Reflection returns null from a void method, so after a successful write through a void put
     * the loop still tries the remaining names.
     */
    private fun writeBoolean(store: Any, key: String, value: Boolean) {
        val methods = listOf("putBoolean", "setBoolean", "putBool")
        for (method in methods) {
            val result = callTwoArgs(store, method, key, value)
            if (result != null) return
        }
    }

    private fun writeString(store: Any, key: String, value: String) {
        val methods = listOf("putString", "setString")
        for (method in methods) {
            val result = callTwoArgs(store, method, key, value)
            if (result != null) return
        }
    }

    /**
     * True when the lowercased class name contains both words.
     */
    private fun isCobblemonEntity(entity: Entity): Boolean {
        val className = entity.javaClass.name.lowercase()
        return className.contains("cobblemon") && className.contains("pokemon")
    }

    /**
     * Owner accessors are tried on the Pokémon object first, then on the entity. Any result whose
     * trimmed text is non-blank and not "null" counts as an owner.
     */
    private fun isOwnedCobblemon(entity: Entity): Boolean {
        val cobblemon = callNoArg(entity, "getPokemon") ?: return false

        val possibleOwnerMethods = listOf(
            "getOwnerUUID",
            "getOwnerUuid",
            "getOriginalTrainer",
            "getOwner",
            "getPokemonOwner"
        )

        for (method in possibleOwnerMethods) {
            val result = callNoArg(cobblemon, method)
            if (result != null) {
                val text = result.toString().trim()
                if (text.isNotBlank() && text.lowercase() != "null") return true
            }
        }

        for (method in possibleOwnerMethods) {
            val result = callNoArg(entity, method)
            if (result != null) {
                val text = result.toString().trim()
                if (text.isNotBlank() && text.lowercase() != "null") return true
            }
        }

        return false
    }

    /**
     * Prefers the resource identifier's path, then the name, then the object's text after its last
     * ':' and '.'. For example, "cobblemon:pikachu" becomes "pikachu", and every candidate is
     * lowercased.
     */
    private fun getCobblemonSpecies(entity: Entity): String? {
        val pokemon = callNoArg(entity, "getPokemon") ?: return null
        val species = callNoArg(pokemon, "getSpecies") ?: return null

        val resourceIdentifier = callNoArg(species, "getResourceIdentifier")
        if (resourceIdentifier != null) {
            val path = callNoArg(resourceIdentifier, "getPath")
                ?.toString()
                ?.trim()
                ?.lowercase()

            if (!path.isNullOrBlank()) return path
        }

        val name = callNoArg(species, "getName")
            ?.toString()
            ?.trim()
            ?.lowercase()

        if (!name.isNullOrBlank()) return name

        val fallback = species.toString().trim().lowercase()
        if (fallback.isNotBlank()) {
            return fallback.substringAfterLast(':').substringAfterLast('.')
        }

        return null
    }

    // Reflective call helpers: return null when the method is missing or throws.
    private fun callNoArg(target: Any, methodName: String): Any? {
        // runCatching plus getOrNull turns reflection exceptions into null, and the inline return
        // exits the function when no method matches. The match uses only the name and the
        // parameter count, taking the first hit in the order of javaClass.methods. A method that
        // returns null looks the same as a missing one.
        return runCatching {
            val method = target.javaClass.methods.firstOrNull {
                it.name == methodName && it.parameterCount == 0
            } ?: return null

            method.isAccessible = true
            method.invoke(target)
        }.getOrNull()
    }

    private fun callOneArg(target: Any, methodName: String, arg: Any?): Any? {
        return runCatching {
            // Parameter types are not checked. If the first match does not accept the argument,
            // invoke throws, and the caller sees null.
            val method = target.javaClass.methods.firstOrNull {
                it.name == methodName && it.parameterCount == 1
            } ?: return null

            method.isAccessible = true
            method.invoke(target, arg)
        }.getOrNull()
    }

    private fun callTwoArgs(target: Any, methodName: String, arg1: Any?, arg2: Any?): Any? {
        return runCatching {
            val method = target.javaClass.methods.firstOrNull {
                it.name == methodName && it.parameterCount == 2
            } ?: return null

            method.isAccessible = true
            method.invoke(target, arg1, arg2)
        }.getOrNull()
    }
}

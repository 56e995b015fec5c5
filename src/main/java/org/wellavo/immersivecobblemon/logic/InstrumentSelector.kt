/*
 * Turns configured item id strings into ItemStacks, either as a random pick from every valid
 * configured id or as one stack for a given id. Both paths go through resolveItem, which parses
 * the id, optionally restricts its namespace and looks it up in the item registry. Any entry that
 * fails is logged and dropped.
 */
package org.wellavo.immersivecobblemon.logic

import kotlin.random.Random
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import org.wellavo.immersivecobblemon.ImmersiveCobblemon
import org.wellavo.immersivecobblemon.config.ICConfig

object InstrumentSelector {

    /**
     * The config list is re-read and resolved on every call, so invalid entries are warned about
     * each time. The pick is uniform: with three valid ids, each has a 1/3 chance.
     */
    fun randomInstrument(random: Random = Random.Default): ItemStack? {
        val validItems = ICConfig.INSTRUMENT_ITEM_IDS.get()
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .mapNotNull { id -> resolveItem(id) }
            .toList()

        if (validItems.isEmpty()) {
            ImmersiveCobblemon.LOGGER.warn("No valid instrument item found in config.")
            return null
        }

        val chosen = validItems[random.nextInt(validItems.size)]
        return ItemStack(chosen)
    }

    fun instrumentFromId(id: String): ItemStack? {
        val item = resolveItem(id) ?: return null
        return ItemStack(item)
    }

    private fun resolveItem(id: String): Item? {
        // tryParse returns null for a malformed id instead of throwing.
        val key = ResourceLocation.tryParse(id)
        if (key == null) {
            ImmersiveCobblemon.LOGGER.warn("Invalid item id in config: {}", id)
            return null
        }

        if (ICConfig.REQUIRE_IM_NAMESPACE.get()) {
            val namespace = key.namespace
            val allowed = namespace == "immersive_melodies" || namespace == "immersivemelodies"
            if (!allowed) {
                ImmersiveCobblemon.LOGGER.warn(
                    "Skipping unsupported namespace '{}' for item '{}'",
                    namespace,
                    id
                )
                return null
            }
        }

        // getOptional is empty when no item is registered under the key.
        val item = BuiltInRegistries.ITEM.getOptional(key).orElse(null)
        if (item == null) {
            ImmersiveCobblemon.LOGGER.warn("Could not find instrument item: {}", id)
            return null
        }

        return item
    }
}

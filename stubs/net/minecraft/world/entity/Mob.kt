// Stand-in for Minecraft's Mob, EquipmentSlot and MobSpawnType, which can't be had here: a living
// entity with equipment and the way it was spawned, keeping what is set so that it can be read back.
package net.minecraft.world.entity

import net.minecraft.world.item.ItemStack

enum class EquipmentSlot { MAINHAND }

enum class MobSpawnType { NATURAL, SPAWNER }

open class Mob(type: EntityType) : Entity(type) {
    private val items = mutableMapOf<EquipmentSlot, ItemStack>()
    private val dropChances = mutableMapOf<EquipmentSlot, Float>()
    private var pickUpLoot = false
    private var persistenceRequired = false

    /** Set by the host as the mob spawns; null where it was not spawned by one of the host's ways. */
    var spawnType: MobSpawnType? = null

    fun setItemSlot(slot: EquipmentSlot, stack: ItemStack) {
        items[slot] = stack
    }

    fun getItemBySlot(slot: EquipmentSlot): ItemStack? = items[slot]

    fun setDropChance(slot: EquipmentSlot, chance: Float) {
        dropChances[slot] = chance
    }

    fun getDropChance(slot: EquipmentSlot): Float = dropChances[slot] ?: 0f

    fun setCanPickUpLoot(canPickUpLoot: Boolean) {
        pickUpLoot = canPickUpLoot
    }

    fun canPickUpLoot(): Boolean = pickUpLoot

    fun setPersistenceRequired() {
        persistenceRequired = true
    }

    fun isPersistenceRequired(): Boolean = persistenceRequired
}

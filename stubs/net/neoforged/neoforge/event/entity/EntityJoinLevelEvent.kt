// Stand-in for NeoForge's EntityJoinLevelEvent, which can't be had here: posted on the game event
// bus when an entity is added to a level.
package net.neoforged.neoforge.event.entity

import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import net.neoforged.bus.api.Event

class EntityJoinLevelEvent(val entity: Entity, val level: Level) : Event()

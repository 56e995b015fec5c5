/*
 * Identifies Cobblemon entities and reads their species name purely through reflective calls by
 * method name. getSpeciesName walks from the entity to its pokemon, then to the species object,
 * then to a name. At each step it tries several accessor names, and its last fallback is the
 * species' string form. Every call goes through callNoArg, and the whole chain sits inside
 * runCatching, so a failure at any step yields null instead of an exception.
 */
package org.wellavo.immersivecobblemon.logic

import net.minecraft.world.entity.Entity

object CobblemonReflection {
    fun isCobblemonPokemon(entity: Entity): Boolean {
        // Matches on the lowercase runtime class name, so any class whose fully qualified name
        // contains both words counts, e.g. a package segment "cobblemon" together with a class
        // named PokemonEntity.
        val className = entity.javaClass.name.lowercase()
        return className.contains("cobblemon") && className.contains("pokemon")
    }

    fun getSpeciesName(entity: Entity): String? {
        return runCatching {
            val pokemon = callNoArg(entity, "getPokemon") ?: return null
            extractSpeciesNameFromPokemon(pokemon)
        }.getOrNull()
    }

    private fun extractSpeciesNameFromPokemon(pokemon: Any): String? {
        val species = callNoArg(pokemon, "getSpecies")
        if (species != null) {
            extractSpeciesNameFromSpecies(species)?.let { return it }
        }

        val speciesLike = callNoArg(pokemon, "species")
        if (speciesLike != null) {
            extractSpeciesNameFromSpecies(speciesLike)?.let { return it }
        }

        return null
    }

    private fun extractSpeciesNameFromSpecies(species: Any): String? {
        // The identifier's path is tried first, under both getter-style and property-style names,
        // before any display-style name.
        val resourceIdentifier = callNoArg(species, "getResourceIdentifier")
        if (resourceIdentifier != null) {
            callNoArg(resourceIdentifier, "getPath")?.toString()?.lowercase()?.let { return it }
            callNoArg(resourceIdentifier, "path")?.toString()?.lowercase()?.let { return it }
        }

        callNoArg(species, "getName")?.toString()?.trim()?.lowercase()?.let {
            if (it.isNotBlank()) return it
        }

        callNoArg(species, "name")?.toString()?.trim()?.lowercase()?.let {
            if (it.isNotBlank()) return it
        }

        // Last resort: strip namespace and package prefixes from the object's string form.
        val raw = species.toString().trim().lowercase()
        if (raw.isBlank()) return null

        // For example, "cobblemon:zigzagoon" becomes "zigzagoon", and "a.b.species" becomes
        // "species".
        return raw.substringAfterLast(':').substringAfterLast('.')
    }

    // Invokes a public no-argument method by name; returns null if it is missing or fails.
    private fun callNoArg(target: Any, methodName: String): Any? {
        return runCatching {
            // getMethods lists public methods, inherited ones included; overloads that take
            // parameters are skipped, and the first zero-argument match wins.
            val method = target.javaClass.methods.firstOrNull {
                it.name == methodName && it.parameterCount == 0
            } ?: return null

            method.isAccessible = true
            method.invoke(target)
        }.getOrNull()
    }
}

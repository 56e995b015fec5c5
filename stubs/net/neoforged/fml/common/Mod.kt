// Stand-in for NeoForge's @Mod, which can't be had here: marks the class that the loader constructs
// for the mod whose id it names.
package net.neoforged.fml.common

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Mod(val value: String)

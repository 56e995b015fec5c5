package org.wellavo.immersivecobblemon.util

object Ids {
    /**
     * Compile-time constant, so it is inlined where used and allowed in annotation arguments.
     */
    const val MOD_ID = "immersivecobblemon"
}

// Stand-in for Minecraft's ResourceLocation, which can't be had here: a "namespace:path" id.
package net.minecraft.resources

data class ResourceLocation(val namespace: String, val path: String) {
    override fun toString() = "$namespace:$path"

    companion object {
        private val NAMESPACE = Regex("[a-z0-9_.-]+")
        private val PATH = Regex("[a-z0-9/_.-]+")

        /** Gives null for text that is not a valid id; with no ':', the namespace is "minecraft". */
        fun tryParse(text: String): ResourceLocation? {
            val colon = text.indexOf(':')
            val namespace = if (colon < 0) "minecraft" else text.substring(0, colon)
            val path = text.substring(colon + 1)
            return if (NAMESPACE.matches(namespace) && PATH.matches(path)) ResourceLocation(namespace, path) else null
        }
    }
}

// Stand-in for Minecraft's CompoundTag, which can't be had here: named values, in the order put.
package net.minecraft.nbt

class CompoundTag {
    private val tags = linkedMapOf<String, Any>()

    fun getBoolean(key: String): Boolean = tags[key] == true

    fun putBoolean(key: String, value: Boolean) {
        tags[key] = value
    }

    fun getString(key: String): String = tags[key] as? String ?: ""

    fun putString(key: String, value: String) {
        tags[key] = value
    }

    override fun toString() = tags.toString()
}

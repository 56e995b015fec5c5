// Stand-in for NeoForge's ModConfigSpec, which can't be had here: the values a mod defines, and the
// loading of its TOML file through NightConfig as the host does it when a server starts.
package net.neoforged.neoforge.common

import com.electronwill.nightconfig.core.CommentedConfig
import com.electronwill.nightconfig.core.file.CommentedFileConfig
import com.electronwill.nightconfig.toml.TomlFormat
import java.nio.file.Files
import java.nio.file.Path

class ModConfigSpec private constructor(private val values: List<ConfigValue<*>>) {

    /**
     * Reads [file]; a missing file, and a value that is missing or invalid, take the defaults,
     * which are written back with every comment, in the order the values were defined.
     */
    fun load(file: Path) {
        Files.createDirectories(file.toAbsolutePath().parent)
        val config = CommentedFileConfig.builder(file, TomlFormat.instance()).preserveInsertionOrder().sync().build()
        config.load()
        var corrected = false
        for (value in values) {
            if (value.load(config)) corrected = true
        }
        if (corrected) config.save()
        config.close()
    }

    open class ConfigValue<T>(
        private val path: String,
        private val comment: String?,
        private val default: T,
        private val valid: (Any) -> Boolean
    ) {
        private var value: T? = null

        fun get(): T = checkNotNull(value) { "Config value '$path' read before its config was loaded" }

        protected open fun convert(raw: Any): T {
            @Suppress("UNCHECKED_CAST")
            return raw as T
        }

        /** Takes this value from [config], setting the default where it is invalid; true if it was. */
        internal fun load(config: CommentedConfig): Boolean {
            val raw = config.get<Any?>(path)
            val invalid = raw == null || !valid(raw)
            if (invalid) config.set<Any?>(path, default)
            if (comment != null) config.setComment(path, comment)
            value = if (invalid) default else convert(raw!!)
            return invalid
        }
    }

    class BooleanValue(path: String, comment: String?, default: Boolean) :
        ConfigValue<Boolean>(path, comment, default, { it is Boolean })

    class DoubleValue(path: String, comment: String?, default: Double, min: Double, max: Double) :
        ConfigValue<Double>(path, comment, default, { it is Number && it.toDouble() in min..max }) {
        override fun convert(raw: Any) = (raw as Number).toDouble()
    }

    class Builder {
        private val values = mutableListOf<ConfigValue<*>>()
        private var comment: String? = null

        fun comment(vararg lines: String): Builder {
            comment = lines.joinToString("\n")
            return this
        }

        fun define(path: String, default: Boolean) = add(BooleanValue(path, comment, default))

        fun defineInRange(path: String, default: Double, min: Double, max: Double) =
            add(DoubleValue(path, comment, default, min, max))

        fun <T> defineListAllowEmpty(path: String, default: List<T>, elementValidator: (Any?) -> Boolean) =
            add(ConfigValue<List<T>>(path, comment, default) { it is List<*> && it.all(elementValidator) })

        fun build() = ModConfigSpec(values.toList())

        private fun <V : ConfigValue<*>> add(value: V): V {
            values += value
            comment = null
            return value
        }
    }
}

// Stand-in for the host's command-line argument parser: `--name=value` arguments read into
// delegated properties that each declare their argument with `arg(name, description)`.
package com.intellij.platform.util

import java.nio.file.Path
import kotlin.properties.ReadOnlyProperty

class ArgsParser(args: List<String>) {
  private val declared = mutableListOf<Arg>()
  private val values = args.associate { it.removePrefix("--").substringBefore('=') to it.substringAfter('=', "") }
  private val malformed = args.filter { !it.startsWith("--") || '=' !in it }

  fun arg(name: String, description: String): Arg = Arg(name, description).also { declared += it }

  inner class Arg(val name: String, val description: String) {
    /** A required path argument. */
    fun file(): ReadOnlyProperty<Any?, Path> = ReadOnlyProperty { _, _ ->
      Path.of(values[name] ?: throw IllegalArgumentException(error("Missing required argument: --$name")))
    }
  }

  /** Checks the arguments against the declared ones, failing on a missing or an unknown one. */
  fun tryReadAll() {
    malformed.firstOrNull()?.let { throw IllegalArgumentException(error("Argument is not --name=value: $it")) }
    values.keys.firstOrNull { key -> declared.none { it.name == key } }
      ?.let { throw IllegalArgumentException(error("Unknown argument: --$it")) }
    declared.firstOrNull { it.name !in values }
      ?.let { throw IllegalArgumentException(error("Missing required argument: --${it.name}")) }
  }

  fun usage(): String = declared.joinToString("\n") { "  --${it.name}=<value>  ${it.description}" }

  private fun error(message: String) = "$message\nArguments:\n${usage()}"
}

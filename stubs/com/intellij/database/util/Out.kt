// Stand-in for the host's extraction output: text appended to a buffer that can be read back.
package com.intellij.database.util

interface Out {
  fun appendText(text: CharSequence): Out

  class Readable : Out {
    private val buffer = StringBuilder()
    val string: String get() = buffer.toString()

    override fun appendText(text: CharSequence): Out = apply { buffer.append(text) }
  }
}

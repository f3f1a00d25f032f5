// Stand-in for the host's file helpers.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path

/** Writes the bytes to the file, creating its folders first. */
fun Path.write(data: ByteArray): Path {
  parent?.let { Files.createDirectories(it) }
  return Files.write(this, data)
}

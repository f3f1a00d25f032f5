/*
 * Wraps a generator content enumerator under the chunk root that maps a file hash to a
 * non-negative int id; it must be closed, and the task does so via use.
 */
package com.intellij.indexing.shared.generator

import com.intellij.indexing.shared.platform.hash.SharedIndexContentEnumerators
import java.nio.file.Path

internal class IndexesExporterHashEnumerator(chunkRoot: Path) : AutoCloseable {
  private val hashEnumerator = SharedIndexContentEnumerators.newEnumeratorForGenerator(chunkRoot)

  override fun close() {
    hashEnumerator.close()
  }

  fun enumerateHash(hash: IndexedFileHash): Int {
    try {
      return Math.abs(hashEnumerator.enumerate(hash.hash))
    }
    catch (e: Exception) {
      // Any enumeration failure is rethrown and reported as corruption.
      throw RuntimeException("Hash enumerator is corrupted", e)
    }
  }
}

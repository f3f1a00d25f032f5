/*
 * Wraps an existing shared index with the set of file hashes it already holds, so a new index can
 * skip those files. Both filtering overloads and includeHash only test membership in that set.
 */
package com.intellij.indexing.shared.generator

import com.intellij.indexing.shared.metadata.SharedIndexMetadata
import com.intellij.openapi.util.text.StringUtil
import java.nio.file.Path

class SharedIndexBase internal constructor(
  private val sharedIndexPath: Path,
  private val sharedIndexSha256: String,
  private val sharedIndexSize: Long,
  val metadata: SharedIndexMetadata,
  private val knownHashes: Set<IndexedFileHash>) {

  val knownHashCount: Int = knownHashes.size

  /**
   * Subtracting the set removes every matching element and keeps the order and duplicates of the
   * remaining input.
   */
  fun keepOnlyUnknownHashes(hashes: Collection<IndexedFileHash>): List<IndexedFileHash> {
    return hashes - knownHashes
  }

  fun <Y> keepOnlyUnknownHashes(hashes: Map<Y, IndexedFileHash>): Map<Y, IndexedFileHash> {
    return hashes.filterValues { it !in knownHashes }
  }

  fun includeHash(hash: IndexedFileHash): Boolean {
    return hash in knownHashes
  }

  override fun toString(): String {
    return "SharedIndexBase($sharedIndexSha256: hashes: ${knownHashes.size}, size ${StringUtil.formatFileSize(sharedIndexSize)}, file: $sharedIndexPath)"
  }
}

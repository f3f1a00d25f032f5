/*
 * Holds files grouped by iterator, a content hash for each file, and the bases and hashes that
 * were used. The derived views are computed lazily on first access.
 */
package com.intellij.indexing.shared.generator

import com.intellij.indexing.shared.platform.hash.SharedIndexContentHash
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.roots.IndexableFilesIterator

class HashedIndexedFiles(
  val byProvider: Map<IndexableFilesIterator, Set<VirtualFile>>,
  val hashes: Map<VirtualFile, IndexedFileHash>,
  val usedBases: List<SharedIndexBase>,
  val usedHashes: List<SharedIndexContentHash>,
) {
  /**
   * Keeps only the files that have a hash: {a, b} with only a hashed becomes {a}. An iterator
   * stays in the map even when all its files are dropped.
   */
  val byProviderWithHashes: Map<IndexableFilesIterator, Set<VirtualFile>> by lazy {
    byProvider.mapValuesTo(HashMap()) { (_, files) ->
      files.filterTo(HashSet()) { file -> file in hashes }
    }
  }

  /**
   * Distinct hashes, so files with the same hash collapse into a single entry.
   */
  val allHashes: Set<IndexedFileHash> by lazy { hashes.values.toHashSet() }

  val allFiles: Set<VirtualFile> by lazy { hashes.keys.toHashSet() }
}

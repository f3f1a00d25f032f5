/*
 * Combines hashed files with a numeric id per file, and lazily groups those ids by file iterator.
 */
package com.intellij.indexing.shared.generator

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.roots.IndexableFilesIterator

class EnumeratedHashedIndexedFiles(
  val files: HashedIndexedFiles,
  val ids: Map<VirtualFile, Int>,
) {
  val byEnumerator: Map<IndexableFilesIterator, Map<VirtualFile, Int>> by lazy {
    files.byProviderWithHashes.mapValues { (_, files) ->
      val result = HashMap<VirtualFile, Int>()
      for (file in files) {
        // A file without an id is skipped, so an iterator's map can hold fewer files than
        // byProviderWithHashes, and an iterator whose files all lack ids still gets an empty map.
        val hashId = ids[file] ?: continue
        result[file] = hashId
      }
      result
    }
  }

  val allFiles: Set<VirtualFile> by lazy {
    // The union of files that have an id under some iterator; reading it also computes
    // byEnumerator.
    byEnumerator.values.flatMapTo(HashSet()) { it.keys }
  }
}

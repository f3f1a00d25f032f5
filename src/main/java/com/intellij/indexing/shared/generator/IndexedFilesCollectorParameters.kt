/*
 * Settings for collecting and hashing indexable files; base defaults to null, meaning no base
 * shared index.
 */
package com.intellij.indexing.shared.generator

import com.intellij.util.indexing.roots.IndexableFilesIterator
import java.nio.file.Path

internal interface IndexedFilesCollectorParameters : IndexedFilesHashingTaskParameters {
  val excludeFilesWithHashCollision: Boolean
  val indexableFilesIterators: List<IndexableFilesIterator>
  val base: BaseIndex? get() = null
  val tempDir: Path
}

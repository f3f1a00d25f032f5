/*
 * A chunk description that also lists the file iterators it covers.
 */
package com.intellij.indexing.shared.generator

import com.intellij.util.indexing.roots.IndexableFilesIterator

interface IndexChunk : IndexChunkInfo {
  val rootIterators: List<IndexableFilesIterator>
}

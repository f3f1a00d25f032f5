/*
 * Runs the blocking concurrent indexing routine for the given file map on the IO dispatcher,
 * suspending the caller until it returns.
 */
package com.intellij.indexing.shared.generator

import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun IndexesExporterMainIndex.indexFilesConcurrently(
  files: Map<VirtualFile, Int>,
  generators: IndexesExporterGenerators
) {
  withContext(Dispatchers.IO) { indexFilesConcurrentlyBlock(files, this@indexFilesConcurrently, generators) }
}

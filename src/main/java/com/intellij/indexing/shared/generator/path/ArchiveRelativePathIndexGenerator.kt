package com.intellij.indexing.shared.generator.path

import com.intellij.indexing.shared.generator.IndexesExporterExtension
import com.intellij.indexing.shared.generator.SharedIndexWriter
import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Disposer

/**
 * Writes an additional index that maps the enumerated hash id of each input file
 * to the file's paths relative to the root of its archive.
 */
internal class ArchiveRelativePathIndexGenerator: IndexesExporterExtension {

  override val extensionPresentableName: String = "Relative Path Index Generator"

  override val id: String = "relative-path"

  override fun generateAdditionalIndexes(context: SharedIndexWriter, indicator: ProgressIndicator) {
    // Opened writable, so the map is compacted when disposed at the end of this block.
    ArchiveRelativePathIndex(context.indexRootPath.resolve("relative.path"), false).use {
      for (inputFile in context.inputFiles) {
        // Every input file must already have an enumerated hash id; a missing one throws here.
        val hashId = context.getEnumeratedHashId(inputFile)!!
        it.putFilePath(hashId, inputFile)
      }
    }
  }
}

private inline fun <T : Disposable> T.use(block: (T) -> Unit) {
  try {
    block(this)
  }
  finally {
    // Disposing in finally closes the map even when the loop throws, so the file is not left open.
    Disposer.dispose(this)
  }
}

/*
 * Loads file content for indexing in a project. It returns null for invalid or too-large files,
 * and reports load failures to the errors collector instead of throwing.
 */
package com.intellij.indexing.shared.generator

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.FileBasedIndexEx
import com.intellij.util.indexing.FileContentImpl
import java.io.FileNotFoundException

class IndexedFileContentLoader(
  private val project: Project,
  private val errorsCollector: ErrorsCollector,
  private val noSizeLimitFileTypes: Set<FileType>,
) {
  fun createFileContent(file: VirtualFile): FileContentImpl? {
    // Invalid and oversized files are skipped silently, with no report to the collector.
    if (!file.isValid || shouldIgnoreTooLargeFile(file)) {
      return null
    }

    try {
      return FileContentImpl.createByFile(file, project) as FileContentImpl
    }
    catch (e: FileNotFoundException) {
      errorsCollector.fileContentError(file, e)
    }
    catch (e: Exception) {
      // Any other exception is reported the same way and becomes a null result, so the exception
      // does not reach the caller.
      errorsCollector.fileContentError(file, e)
    }

    return null
  }

  private fun shouldIgnoreTooLargeFile(file: VirtualFile): Boolean {
    // Passing noSizeLimitFileTypes lets files of those types through the size check.
    return FileBasedIndexEx.isTooLarge(file, null, noSizeLimitFileTypes)
  }
}

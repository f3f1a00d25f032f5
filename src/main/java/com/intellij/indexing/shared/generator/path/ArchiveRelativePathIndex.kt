/*
 * Stores, on disk, a list of archive-relative file paths for each integer hash id. putFilePath
 * appends to the list for an id, getRelativePath reads it back, and dispose closes the map, so it
 * must come after every other call.
 */
package com.intellij.indexing.shared.generator.path

import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.ArchiveFileSystem
import com.intellij.util.io.EnumeratorIntegerDescriptor
import com.intellij.util.io.PersistentMapBuilder
import com.intellij.util.io.PersistentMapImpl
import com.intellij.util.io.externalizer.StringCollectionExternalizer
import java.nio.file.Path

internal class ArchiveRelativePathIndex(path: Path, private val readonly: Boolean) : Disposable {
  /**
   * Compaction on close happens only for writable instances.
   */
  private val map = PersistentMapImpl(
    PersistentMapBuilder.newBuilder(path, EnumeratorIntegerDescriptor.INSTANCE, StringCollectionExternalizer.STRING_LIST_EXTERNALIZER).withReadonly(readonly).withCompactOnClose(!readonly)
  )

  fun putFilePath(hashId: Int, file: VirtualFile) {
    // Files not inside an archive, or whose archive root cannot be found, are skipped without
    // error.
    val relativePath = file.getRelativePath() ?: return
    synchronized(map) {
      // The read, append and write share one lock so that two concurrent appends to the same id
      // cannot overwrite each other; two files with one hash id give a two-element list.
      val newPaths = (map.get(hashId) ?: emptyList()) + relativePath
      map.put(hashId, newPaths)
    }
  }

  fun getRelativePath(hashId: Int) : List<String> {
    // Throws a NullPointerException for an id that was never stored.
    return map.get(hashId)!!
  }

  override fun dispose() {
    map.close()
  }

  private fun VirtualFile.getRelativePath(): String? {
    val fileSystem = fileSystem as? ArchiveFileSystem ?: return null
    val rootByEntry = fileSystem.getRootByEntry(this) ?: return null
    return VfsUtil.getRelativePath(this, rootByEntry)
  }
}

/*
 * Gives an index writer its project, chunk, input files, index root path and error collector, a
 * lookup of a file's enumerated hash id, and a hook to record capability versions.
 */
package com.intellij.indexing.shared.generator

import com.intellij.indexing.shared.platform.api.IndexInfrastructureCapability
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

interface SharedIndexWriter {
  fun getEnumeratedHashId(fileOrDirectory: VirtualFile): Int?
  val project: Project
  val chunk: IndexChunkInfo
  val errorsCollector: ErrorsCollector
  val inputFiles: Collection<VirtualFile>
  val indexRootPath: Path
  fun pushCapability(capability: IndexInfrastructureCapability, versions: Map<String, String>)
}

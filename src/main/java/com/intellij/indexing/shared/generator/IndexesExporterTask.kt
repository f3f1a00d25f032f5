/*
 * Exports shared indexes for one chunk into a directory. exportIndexesChunk may first seed the
 * chunk root from a compatible base index. It then collects the files to index, enumerates their
 * hashes, sets the lineup metadata and passes the enumerated files to generateIndexes. Reusing a
 * base takes three steps: a version check against the IDE, unpacking the compressed base into a
 * temp .ijx file, and copying that archive's entries into a temp directory and from there into the
 * chunk root. generateIndexes builds the main index and runs extension points while the generators
 * are open, then writes JSON metadata and rejects an empty result.
 */
package com.intellij.indexing.shared.generator

import com.intellij.indexing.shared.download.SharedIndexCompression
import com.intellij.indexing.shared.download.SharedIndexLineup
import com.intellij.indexing.shared.generator.diagnostic.IndexExportStatistics
import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.indexing.shared.metadata.SharedIndexMetadata
import com.intellij.indexing.shared.metadata.SharedIndexMetadataInfo
import com.intellij.indexing.shared.platform.api.IdeSharedIndexesState
import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import com.intellij.indexing.shared.util.zipFs.UncompressedZipFileSystem
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.io.createDirectories
import com.intellij.util.io.delete
import java.io.BufferedInputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.inputStream
import kotlin.system.measureTimeMillis

/**
 * Base extraction writes to fixed names under the request's temp dir, deleting any earlier content
 * there before each write.
 */
class IndexesExporterTask(
  private val myProject: Project,
  private val myState: IdeSharedIndexesState,
  private val myRequest: IndexesExporterRequest,
  private val myIndexExportStatistics: IndexExportStatistics,
  private val myErrorsCollector: ErrorsCollector
) {
  companion object {
    private val LOG: Logger = Logger.getInstance(IndexesExporterTask::class.java)
  }

  /**
   * Order matters: the base copy lands in chunkRoot before collection, because the collector is
   * told whether the base was reused, and hash enumeration must finish before generation, which
   * consumes the enumerated files.
   */
  fun exportIndexesChunk(indicator: ProgressIndicator, chunkRoot: Path): IndexesExporterTaskResult {
    val fileContentLoader = IndexedFileContentLoader(
      myProject,
      myErrorsCollector,
      myState.getNoSizeLimitApplicableFileTypes())

    val indexedFilesListDumpPath = myRequest.targetIndexedFilesListDump
    // A reporter exists only when a dump path is requested; otherwise null is handed to collection
    // and enumeration.
    val indexedFilesReporter = if (indexedFilesListDumpPath != null) {
      LOG.info("List of indexed files reports will be dumped to $indexedFilesListDumpPath")
      IndexedFilesReporter(indexedFilesListDumpPath)
    }
    else null

    val canReuseBaseIndex = doesBaseIndexCompatible()
    if (canReuseBaseIndex) {
      LOG.info("Copying base index to chunk root..")
      // Both values are non-null here, because doesBaseIndexCompatible returns false when the base
      // or its path is null.
      val baseLineupIndex = myRequest.base!!.path!!
      measureTimeMillis {
        chunkRoot.createDirectories()
        val baseIndexRoot = unwrapIjx(tryExtractBaseIndex(baseLineupIndex))
        // overwrite = true lets files already in the chunk root be replaced by the base's copies.
        baseIndexRoot.toFile().copyRecursively(chunkRoot.toFile(), overwrite = true)
      }.also {
        LOG.info("Base index has been copied from $baseLineupIndex to chunk root $chunkRoot in ${StringUtil.formatDuration(it)}")
      }
    }

    val indexedFilesCollector = IndexedFilesCollector(myProject, myRequest, myErrorsCollector, indexedFilesReporter, canReuseBaseIndex)

    val (filesToIndex, filesScanned) = indexedFilesCollector.collectFilesForIndexing(indicator, fileContentLoader)

    val enumerationTask = IndexesExporterHashEnumerateTask(myErrorsCollector, indexedFilesReporter)
    val filesEnumerated = enumerationTask.enumerateHashes(filesToIndex, chunkRoot, indicator)

    var actualMetadata = myRequest.additionalMetadata

    // Without a base, the request's metadata is used as is; with one, a lineup entry is added with
    // the base lineup name, the current time and the scanned count.
    val base = myRequest.base
    if (base != null) {
      actualMetadata = myRequest.additionalMetadata.specifyLineup(
        SharedIndexLineup(base.lineupName, System.currentTimeMillis(), filesScanned))
    }

    // Records the hash generator versions used by the collected files in the shared state before
    // generation starts.
    myState.withActualHashGeneratorVersions(filesToIndex.usedHashes)

    return generateIndexes(chunkRoot, filesEnumerated, fileContentLoader, actualMetadata, indicator)
  }

  /**
   * Tries the request's compression first, then every other known one, reporting each failure to
   * the errors collector; throws AssertionError when none succeeds.
   */
  private fun tryExtractBaseIndex(source: Path): Path {
    val resultPath = myRequest.tempDir.resolve("base-index-uncompressed.ijx")

    val requestCompression = myRequest.compression
    if (extract(source, requestCompression, resultPath)) return resultPath

    // Fall back to the other known compressions
    for (compression in SharedIndexCompression.values()) {
      if (compression == requestCompression) continue
      if (extract(source, compression, resultPath)) return resultPath
    }

    throw AssertionError("Failed to extract base index $source")
  }

  private fun extract(source: Path, compression: SharedIndexCompression, target: Path): Boolean {
    // Clears what an earlier attempt left behind, since Files.copy from a stream fails if the
    // target already exists.
    target.delete(recursively = true)

    try {
      source.inputStream()
        .let {
          if (it is BufferedInputStream) it else it.buffered()
        }
        .use { buffered ->
          compression.createUnpackingStream(buffered).use {
            Files.copy(it, target)
          }
        }
      return true
    } catch (e: Exception) {
      myErrorsCollector.genericError("Failed to unpack base index at $source using $compression", e)
      return false
    }
  }

  /**
   * skip(1) drops the walk root and directories are filtered out, so only files are copied, with
   * parent directories created as needed. Each entry is resolved against target by its string form
   * rather than as a Path, because it belongs to another file system.
   */
  private fun copyIjxRecursively(ijxRoot: Path, target: Path) {
    Files.walk(ijxRoot).use { paths ->
      paths
        .skip(1)
        .filter { Files.isDirectory(it).not() }
        .forEach {
          val targetFile = target.resolve(it.toString())
          targetFile.parent.createDirectories()
          Files.copy(it, targetFile)
        }
    }
  }

  /**
   * Opens the .ijx as an uncompressed zip file system, copies everything under its root into a
   * freshly cleared temp directory, and returns that directory once the file system is closed.
   */
  private fun unwrapIjx(source: Path): Path {
    return UncompressedZipFileSystem.create(source).use { fs ->
      val fsRoot = fs.getRootDirectory()
      val destination = myRequest.tempDir.resolve("base-index-unwrapped")
      destination.delete(recursively = true)

      copyIjxRecursively(fsRoot, destination)
      destination
    }
  }

  /**
   * Compatible means: a base with a path that loads, equal base index versions, and, for each of
   * the four version maps, every base entry present with the same value in the IDE's map. Extra
   * IDE entries are allowed: base {A=1} against IDE {A=1, B=2} passes, while IDE {A=2} fails. A
   * load failure is logged and returns false, and a baseIndexes mismatch returns false without
   * logging.
   */
  private fun doesBaseIndexCompatible(): Boolean {
    val base = myRequest.base ?: return false
    val baseLineupIndex = base.path ?: return false
    val ideVersion = SharedIndexInfrastructureVersion.getIdeVersion()
    val baseSharedIndex = try {
      loadSharedIndexAsBase(baseLineupIndex, ideVersion, myRequest.tempDir)
    } catch (t: Throwable) {
      LOG.warn("Failed to load base shared index: $baseLineupIndex. ${t.message}", t)
      return false
    }
    val versions = baseSharedIndex.metadata.indexInfrastructureVersion
    if (versions.baseIndexes != ideVersion.baseIndexes) return false
    if (!(ideVersion.fileBasedIndexVersions.entries.containsAll(versions.fileBasedIndexVersions.entries))) {
      LOG.warn("Incompatible base metadata from $baseLineupIndex: File based index versions differs")
      return false
    }
    if (!(ideVersion.stubIndexVersions.entries.containsAll(versions.stubIndexVersions.entries))) {
      LOG.warn("Incompatible base metadata from $baseLineupIndex: Stub index versions differs")
      return false
    }
    if (!(ideVersion.stubFileElementTypeVersions.entries.containsAll(versions.stubFileElementTypeVersions.entries))) {
      LOG.warn("Incompatible base metadata from $baseLineupIndex: Stub element versions differs")
      return false
    }
    if (!(ideVersion.compositeBinaryStubFileBuilderVersions.entries.containsAll(versions.compositeBinaryStubFileBuilderVersions.entries))) {
      LOG.warn("Incompatible base metadata from $baseLineupIndex: composite binary stub file builder versions differ")
      return false
    }
    LOG.info("Base shared index to be used: $baseSharedIndex")
    return true
  }

  private fun generateIndexes(
    chunkRoot: Path,
    files: EnumeratedHashedIndexedFiles,
    fileContentLoader: IndexedFileContentLoader,
    additionalMetadata: SharedIndexMetadataInfo?,
    indicator: ProgressIndicator
  ): IndexesExporterTaskResult {
    val generators = IndexesExporterGenerators(chunkRoot, myState, myRequest, myIndexExportStatistics)
    // The main index and the extension points are produced while the generators are open; use
    // closes them before the metadata is finalized.
    generators.openAndClose(indicator).use {
      IndexesExporterMainIndex(myProject, myErrorsCollector, fileContentLoader, myRequest)
        .generateMainIndex(generators, files, indicator)
      IndexesExporterEP(myProject, myRequest, myErrorsCollector, chunkRoot, myState)
        .executeExtensionPoints(files, indicator)
    }

    indicator.isIndeterminate = true
    indicator.text = SharedIndexesBundle.message("progress.text.finalizing.indexes")

    val chunk = myRequest.chunk
    val rawIndexVersions = myState.getIndexVersion()
    val testIndexVersionModifier = myRequest.testOnlyIndexVersionModifier
    // A test-only version modifier outside unit test mode is rejected before any metadata is
    // built.
    if (testIndexVersionModifier != null && !ApplicationManager.getApplication().isUnitTestMode) {
      throw AssertionError("Index version can be modified only for testing purposes")
    }
    val scanStatistics = myIndexExportStatistics.toGenerationStatistics()

    val metadata = SharedIndexMetadata(
      chunk.name,
      chunk.kind,
      testIndexVersionModifier?.apply(rawIndexVersions) ?: rawIndexVersions,
      additionalMetadata,
      scanStatistics)

    SharedIndexMetadata.writeAsJson(metadata, SharedIndexMetadata.getMetadataPath(chunkRoot), true)

    // The index counts as empty when no file type has a null or nonzero count, meaning all counts
    // are 0 or the map is empty; by then the metadata file has already been written.
    val isSharedIndexEmpty = ContainerUtil.find(myIndexExportStatistics.fileTypeToNumberOfIndexedFiles.values) { it == null || it != 0 } == null
    if (isSharedIndexEmpty) {
      throw RuntimeException("Generated shared index is empty and must not be used!")
    }

    // Returns the raw versions even when the metadata was written with modified ones.
    return IndexesExporterTaskResult(metadata, rawIndexVersions)
  }
}

/*
 * Builds the set of files for a shared index in stages: it collects non-directory files per
 * indexable iterator, hashes their contents through IndexedFilesHashingTask, optionally drops
 * files whose hashes collide, and optionally removes hashes already known to a base shared index.
 * Each stage replaces the HashedIndexedFiles value, and each stage's duration is logged. The
 * optional reporter receives collision data and, at the end, the final file set.
 */
package com.intellij.indexing.shared.generator

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.roots.IndexableFilesDeduplicateFilter
import com.intellij.util.indexing.roots.IndexableFilesIterator
import java.time.Duration
import java.time.Instant

private val LOG = Logger.getInstance(IndexedFilesCollector::class.java)

internal class IndexedFilesCollector(private val project: Project,
                                     private val parameters: IndexedFilesCollectorParameters,
                                     private val errorsCollector: ErrorsCollector,
                                     private val reporter: IndexedFilesReporter?,
                                     private val useBaseIndex: Boolean) {

  // Collision filtering runs on the full hashed set before the base index trims known hashes, and
  // the reporter dumps come last so they reflect the final result.
  fun collectFilesForIndexing(indicator: ProgressIndicator,
                              fileContentLoader: IndexedFileContentLoader): Pair<HashedIndexedFiles, Int> {
    val startCollecting = Instant.now()
    val providerToFiles = collectAllFilesForIndexing(indicator)
    val timeCollecting = Duration.between(startCollecting, Instant.now())
    LOG.info("All files for indexing (${providerToFiles.values.sumOf { it.size }} in ${providerToFiles.size} providers) have been collected in ${StringUtil.formatDuration(timeCollecting)}")

    val startFiltering = Instant.now()
    var indexesFiles: HashedIndexedFiles = IndexedFilesHashingTask(project, parameters, fileContentLoader, errorsCollector)
      .computeFileHashes(indicator, providerToFiles)
    val timeFiltering = Duration.between(startFiltering, Instant.now())
    LOG.info("File filtering and content hashing have been finished in ${StringUtil.formatDuration(timeFiltering)}")

    val start = System.currentTimeMillis()
    indexesFiles = processDuplicateHashes(indexesFiles, indicator)
    val duplicateHashesTime = System.currentTimeMillis() - start
    LOG.info("Precessing of duplicate hashes took ${StringUtil.formatDuration(duplicateHashesTime)}")

    var knownHashSize = 0
    if (useBaseIndex) {
      val start = System.currentTimeMillis()
      val processed = processBaseSharedIndex(indexesFiles, indicator)
      indexesFiles = processed.first
      knownHashSize = processed.second
      val basesTime = System.currentTimeMillis() - start
      LOG.info("Precessing of base shared indexes took ${StringUtil.formatDuration(basesTime)}")
    }

    reporter?.dumpEmptyFiles(indexesFiles, indicator)
    reporter?.dumpProjectRoots(project, indicator)
    reporter?.dumpFilesForIndex(project, indexesFiles, indicator)

    // The count adds the base index's known hashes to the hashes still to be indexed, for example
    // 100 known plus 40 remaining gives 140; without a base index the first part stays zero.
    return indexesFiles to (knownHashSize + indexesFiles.allHashes.size)
  }

  // Returns the input unchanged when neither the reporter nor the exclusion flag would use the
  // collision data, skipping the grouping work.
  private fun processDuplicateHashes(files: HashedIndexedFiles, indicator: ProgressIndicator): HashedIndexedFiles {
    if (reporter == null && !parameters.excludeFilesWithHashCollision) {
      return files
    }

    // Inverts the file-to-hash map; grouping works because IndexedFileHash compares by array
    // content, so equal bytes from different files land in one group.
    val hashToFiles = files.hashes
      .entries
      .groupBy({ it.value }, { it.key })
      .mapValues { it.value.toHashSet() }

    // For example, if files A and B share hash h and C has hash g, only h is kept, and A and B
    // become ignored files.
    val filesToSkip = hashToFiles.filter { it.value.size >= 2 }
    val ignoredFiles = filesToSkip.values.flatMapTo(HashSet()) { it }

    reporter?.dumpHashCollisionFiles(filesToSkip, indicator)
    LOG.info("Found ${ignoredFiles.size} files with same hashes using ${filesToSkip.size} unique hashes")

    if (!parameters.excludeFilesWithHashCollision) return files
    // Only the hash map is filtered; byProvider still lists the colliding files, so in the example
    // above only C keeps a hash.
    return HashedIndexedFiles(files.byProvider, files.hashes.filterKeys { it !in ignoredFiles }, files.usedBases, files.usedHashes)
  }

  private fun processBaseSharedIndex(files: HashedIndexedFiles, indicator: ProgressIndicator): Pair<HashedIndexedFiles, Int> {
    val wasIndeterminate = indicator.isIndeterminate
    indicator.pushState()
    return try {
      // Enabling useBaseIndex requires parameters.base with a non-null path; otherwise
      // IllegalStateException is thrown here.
      val baseIndex = parameters.base ?: throw IllegalStateException()
      val baseIndexPath = baseIndex.path ?: throw IllegalStateException()
      val ideVersion = SharedIndexInfrastructureVersion.getIdeVersion()
      val baseSharedIndex = loadSharedIndexAsBase(baseIndexPath, ideVersion, parameters.tempDir)
      LOG.info("Loaded base shared index: $baseSharedIndex to process already indexed file hashes")
      // keepOnlyUnknownHashes drops hashes the base already holds, and the loaded base is appended
      // to usedBases.
      val deltaToBeIndexed = HashedIndexedFiles(
        files.byProvider,
        baseSharedIndex.keepOnlyUnknownHashes(files.hashes),
        files.usedBases + baseSharedIndex,
        files.usedHashes)
      LOG.info("Using ${deltaToBeIndexed.usedBases} as base")

      deltaToBeIndexed to baseSharedIndex.knownHashCount
    } finally {
      // Restores the caller's indeterminate flag and pops the saved progress state, even when
      // loading the base fails.
      indicator.isIndeterminate = wasIndeterminate
      indicator.popState()
    }
  }

  private fun collectAllFilesForIndexing(indicator: ProgressIndicator): Map<IndexableFilesIterator, Set<VirtualFile>> {
    val wasIndeterminate = indicator.isIndeterminate
    indicator.pushState()
    return try {
      indicator.isIndeterminate = true
      indicator.text = SharedIndexesBundle.message("progress.text.collecting.files.to.index")
      val providerToFiles = HashMap<IndexableFilesIterator, Set<VirtualFile>>()
      // One filter is shared by every iterator, so deduplication spans all providers instead of
      // restarting for each root.
      val filter = IndexableFilesDeduplicateFilter.create()

      for (root in parameters.indexableFilesIterators) {
        indicator.text2 = root.rootsScanningProgressText
        val providerFiles = HashSet<VirtualFile>()
        root.iterateFiles(project, { file ->
          if (!file.isDirectory) providerFiles.add(file)
          true
        }, filter)
        // Each iterator gets an entry, even when it yields no files.
        providerToFiles[root] = providerFiles
      }

      providerToFiles
    } finally {
      indicator.isIndeterminate = wasIndeterminate
      indicator.popState()
    }
  }
}

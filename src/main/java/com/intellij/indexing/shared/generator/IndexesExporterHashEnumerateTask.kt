/*
 * Assigns each hashed file an integer id and writes every provider's hash bytes for that file into
 * a per-provider storage under the chunk root. enumerateHashes switches the progress indicator to
 * determinate mode and creates a disposable lifetime, which it passes to each storage's creation
 * and disposes once enumeration ends, whether it succeeds or fails. Files are visited in
 * canonical-path order, and the file-to-id map is returned and handed to the reporter if one is
 * set. Storage and write failures are logged or collected per file, but ControlFlowException
 * always propagates.
 */
package com.intellij.indexing.shared.generator

import com.intellij.codeWithMe.ClientId
import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHash
import com.intellij.indexing.shared.platform.hash.SharedIndexHashStorage
import com.intellij.indexing.shared.platform.hash.SharedIndexHashStorages
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

private val LOG = Logger.getInstance(IndexesExporterHashEnumerateTask::class.java)

val EmptyEnumeratedHashedIndexedFiles = EnumeratedHashedIndexedFiles(EmptyHashedIndexedFiles, emptyMap())

class IndexesExporterHashEnumerateTask(
  private val errorsCollector: ErrorsCollector,
  private val reporter: IndexedFilesReporter?,
) {
  fun enumerateHashes(
    files: HashedIndexedFiles,
    chunkRoot: Path,
    indicator: ProgressIndicator,
  ): EnumeratedHashedIndexedFiles {
    // The indeterminate flag is saved and restored around push/popState so that the caller's
    // setting returns after this method forces determinate mode.
    val wasIndeterminate = indicator.isIndeterminate
    indicator.pushState()
    try {
      indicator.text = SharedIndexesBundle.message("progress.text.hashing.files")
      indicator.isIndeterminate = false
      indicator.text2 = null
      // Disposed in the finally below, so anything opened against this lifetime is released even
      // if enumeration throws.
      val lifetime = Disposer.newDisposable()
      return try {
        enumerateHashesImpl(lifetime, files, chunkRoot, indicator)
      }
      finally {
        Disposer.dispose(lifetime)
      }
    }
    finally {
      indicator.isIndeterminate = wasIndeterminate
      indicator.popState()
    }
  }

  private fun openStorages(
    lifetime: Disposable,
    hashes: List<SharedIndexContentHash>,
    chunkRoot: Path,
  ): Map<SharedIndexContentHash, SharedIndexHashStorage> {
    val result: MutableMap<SharedIndexContentHash, SharedIndexHashStorage> = HashMap()
    // A hash kind whose storage comes back null, or whose creation throws, is left out of the map;
    // its bytes are then never written, while the other kinds go on.
    for (hash in hashes) {
      try {
        val serviceClass: Class<SharedIndexHashStorages> = SharedIndexHashStorages::class.java
        val service: SharedIndexHashStorages? = ApplicationManager.getApplication().getService(serviceClass)
        if (service == null){
          // A missing service is caught below and logged as a warning for this hash kind only.
          throw RuntimeException("Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader}, client=${ClientId.currentOrNull})")
        }
        val hashStorage = service.createGeneratorStorage(chunkRoot, hash, lifetime)
        hashStorage?.let {
          result[hash] = it
        }
      }
      catch (t: Throwable) {
        // Control-flow exceptions such as cancellation must escape rather than be logged as
        // failures.
        if (t is ControlFlowException) {
          throw t
        }
        LOG.warn("Failed to open hash storage for " + hash.providerId + ". " + t.message, t)
      }
    }
    return result
  }

  private fun enumerateHashesImpl(
    lifetime: Disposable,
    files: HashedIndexedFiles,
    chunkRoot: Path,
    indicator: ProgressIndicator,
  ): EnumeratedHashedIndexedFiles {
    // Storages are opened before the empty check, so with zero files they are still created and
    // then disposed through the lifetime.
    val storages = openStorages(lifetime, files.usedHashes, chunkRoot)

    val totalNumberOfFilesForIndexing = files.hashes.size
    if (totalNumberOfFilesForIndexing == 0) {
      return EmptyEnumeratedHashedIndexedFiles
    }

    var finished = 0

    val hashEnumeration: MutableMap<VirtualFile, Int> = HashMap()
    // Sorting by canonical path makes the order in which hashes reach the enumerator the same from
    // run to run.
    IndexesExporterHashEnumerator(chunkRoot).use { hashEnumerator ->
      files.hashes.entries
        .sortedBy { e -> e.key.canonicalPath }
        .forEach { (file, hash) ->
          indicator.fraction = finished.toDouble() / totalNumberOfFilesForIndexing
          finished++

          val hashId = hashEnumerator.enumerateHash(hash)

          hashEnumeration[file] = hashId

          for ((provider, store) in storages) {
            try {
              // A null result means this provider has no hash for the file, so nothing is written
              // to its storage.
              val bs = hash.hash(provider)
              bs?.let {
                store.enumerate(bs, hashId)
              }
            }
            catch (t: Throwable) {
              if (t is ControlFlowException) {
                throw t
              }
              // A failed write is recorded against the file and provider, and the remaining
              // providers still run.
              errorsCollector.fileHashError(file, "Failed to write hash for " + provider.providerId + ". " + t.message, t)
            }
          }
        }
    }

    return EnumeratedHashedIndexedFiles(files, hashEnumeration).also {
      reporter?.dumpFileHashes(it, indicator)
    }
  }


}

/*
 * Selects the hash providers to use for an export and computes each file's hashes with them.
 * resolveGeneratorsForExporter filters the registered exporters by the task parameters, builds a
 * provider from each one and keeps the first provider per id. IndexesExporterHasher runs those
 * providers in order over a file's content, collecting bytes keyed by provider info, and adds the
 * legacy indexed hash to form an IndexedFileHash. Per-provider failures are logged or collected,
 * and control-flow exceptions propagate.
 */
package com.intellij.indexing.shared.generator

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHash
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHashExporter
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHashExporterContext
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHashProvider
import com.intellij.indexing.shared.platform.hash.SharedIndexHashProviders
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.FileContentImpl
import com.intellij.util.indexing.IndexedHashesSupport

private val LOG = Logger.getInstance(IndexesExporterHasher::class.java)

internal class IndexesExporterHasher(
  providers: List<SharedIndexContentHashProvider>,
  private val errorsCollector: ErrorsCollector,
) {
  // Copied once at construction; providers keep the order resolveGeneratorsForExporter produced.
  private val generators: Array<SharedIndexContentHashProvider> = providers.toTypedArray()

  fun computeHash(fileContent: FileContentImpl): IndexedFileHash {
    // All providers and the legacy hash run inside one read action.
    return runReadAction { computeHashImpl(fileContent) }
  }

  private fun computeHashImpl(fileContent: FileContentImpl): IndexedFileHash {
    val hashMap: MutableMap<SharedIndexContentHash, ByteArray> = HashMap()
    for (generator in generators) {
      val hash: ByteArray?
      try {
        hash = generator.computeHash(fileContent)
      }
      catch (t: Throwable) {
        if (t is ControlFlowException) {
          throw t
        }
        // The failing provider is left out for this file only, and the loop moves on to the next
        // one.
        errorsCollector.fileHashError(fileContent, "Failed to compute hash with " + generator.info.providerId, t)
        continue
      }

      // A null hash leaves no key for this provider in the map.
      if (hash != null) {
        hashMap[generator.info] = hash
      }
    }

    // Computed for every file, whatever the providers produced.
    val legacyHash = IndexedHashesSupport.getOrInitIndexedHash(fileContent)
    return IndexedFileHash(legacyHash, hashMap)
  }
}

fun resolveGeneratorsForExporter(
  project: Project,
  parameters: IndexedFilesHashingTaskParameters,
  allFiles: Set<VirtualFile>,
  indicator: ProgressIndicator,
): List<SharedIndexContentHashProvider> {
  val wasIndeterminate = indicator.isIndeterminate
  indicator.pushState()
  try {
    indicator.isIndeterminate = true
    indicator.text = SharedIndexesBundle.message("progress.text.resolving.hash.generators.for.export")

    val context = object : SharedIndexContentHashExporterContext {
      override val project: Project = project
      override val allFiles: Set<VirtualFile> = allFiles
    }
    // Tracks provider ids so that only the first exporter with a given id is kept.
    val usedNames = HashSet<String>()
    val result = ArrayList<SharedIndexContentHashProvider>()
    // An anonymous function is used so that each return leaves only the current exporter, like
    // continue, rather than the whole function.
    SharedIndexHashProviders.sharedIndexHashingGenerators.forEach(fun(it: SharedIndexContentHashExporter) {
      // Disabled exporters are skipped before their factory is called.
      if (!parameters.isIncludedHashProvider(it.info)) {
        LOG.info("Shared Index Hash: ${it.info.providerId} is not enabled in parameters")
        return
      }

      val providerId = it.info.providerId

      val generator: SharedIndexContentHashProvider?
      try {
        // The factory may change the indicator state, restore it afterwards
        val wasFactoryIndeterminate = indicator.isIndeterminate
        indicator.pushState()
        generator = try {
          it.createHashProvider(context, indicator)
        }
        finally {
          indicator.isIndeterminate = wasFactoryIndeterminate
          indicator.popState()
        } ?: return

        // The duplicate check runs after creation, so a duplicate exporter's factory has still
        // been invoked.
        if (!usedNames.add(providerId)) {
          LOG.warn("An attempt to use SharedIndexContentHashExporter with non-unique name: " + providerId + ". It will ignore " + generator)
          return
        }
      }
      catch (t: Throwable) {
        if (t is ControlFlowException) {
          throw t
        }
        LOG.warn("Failed to create HashProvider from " + providerId + ". " + t.message, t)
        return
      }

      result.add(generator)
    })
    return result.toList()
  }
  finally {
    indicator.isIndeterminate = wasIndeterminate
    indicator.popState()
  }
}

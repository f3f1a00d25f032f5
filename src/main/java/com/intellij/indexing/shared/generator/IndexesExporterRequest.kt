/*
 * Describes one shared-index export as an immutable request: which chunk's roots to index, the
 * compression, the output directory and naming, and which content hashes to record. It acts as the
 * parameter object for both file collection and hashing, exposing the chunk's root iterators and a
 * hash-provider filter. Extra providers are added by copying the request, and
 * ensureHashProvidersExist checks that every requested id is registered.
 */
package com.intellij.indexing.shared.generator

import com.intellij.indexing.shared.download.SharedIndexCompression
import com.intellij.indexing.shared.metadata.SharedIndexMetadataInfo
import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import com.intellij.indexing.shared.platform.hash.DefaultSharedIndexContentHash
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHash
import com.intellij.indexing.shared.platform.hash.SharedIndexHashProviders
import com.intellij.openapi.application.PathManager
import com.intellij.util.indexing.roots.IndexableFilesIterator

import java.nio.file.Path
import java.nio.file.Paths
import java.util.function.UnaryOperator

data class IndexesExporterRequest @JvmOverloads constructor(
  val chunk: IndexChunk,
  val compression: SharedIndexCompression,
  val outputDir: Path,
  val namePrefix: String = chunk.chunkNamePrefix(),
  override val excludeFilesWithHashCollision: Boolean,
  val filterOutDuplicatesBeforeIndexing: Boolean = false,
  val additionalIndexes: Collection<String> = emptySet(),
  val noStubTreeFileType: Collection<String> = emptySet(),
  val targetIndexedFilesListDump: Path? = null,
  val additionalMetadata: SharedIndexMetadataInfo = SharedIndexMetadataInfo(),
  override val tempDir: Path = Paths.get(PathManager.getTempPath()),
  val testOnlyIndexVersionModifier: UnaryOperator<SharedIndexInfrastructureVersion>? = null,
  override val base: BaseIndex? = null,
  val additionalHashProviderIds: Set<String> = emptySet(),
  val addHashToOutputNames: Boolean = true,
  val generateReproducibleMaps: Boolean = false
) : IndexedFilesCollectorParameters, IndexedFilesHashingTaskParameters {

  /**
   * Read from the chunk on every access rather than stored in the request.
   */
  override val indexableFilesIterators: List<IndexableFilesIterator> get() = chunk.rootIterators

  fun ensureHashProvidersExist() {
    // Kotlin's assert runs only when JVM assertions are enabled, so without them an unknown id
    // passes silently.
    val foundProviders = SharedIndexHashProviders.getSharedIndexHashingProvidersForMetadata().map { it.providerId }.toSet()
    for (id in additionalHashProviderIds) {
      assert(id in foundProviders) { "Additional hash provider for id `${id}` is not found" }
    }
  }

  /**
   * The default hash always passes; any other hash passes only if its provider id was listed, e.g.
   * id "x" passes only after withAdditionalHashProvider added "x".
   */
  override fun isIncludedHashProvider(hash: SharedIndexContentHash): Boolean {
    return hash is DefaultSharedIndexContentHash || additionalHashProviderIds.contains(hash.providerId)
  }

  /**
   * copy keeps every other field unchanged; adding an id that is already present leaves the set as
   * it was.
   */
  fun withAdditionalHashProvider(hash: SharedIndexContentHash): IndexesExporterRequest {
    return copy(
      additionalHashProviderIds = (additionalHashProviderIds + hash.providerId).toSet()
    )
  }
}

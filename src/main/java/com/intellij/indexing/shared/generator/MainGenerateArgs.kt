/*
 * Declares the shared-index generation options on top of MainArgs and turns them into an
 * IndexesExporterRequest. Each option is a property delegated to the ArgsParser. Resolving the
 * output and temp directories also creates them on disk. createIndexesExporterRequest gathers
 * every option into one request and resolves the compression mode at that point.
 */
package com.intellij.indexing.shared.generator

import com.intellij.indexing.shared.download.SharedIndexCompression
import com.intellij.indexing.shared.metadata.SharedIndexMetadataInfo
import com.intellij.indexing.shared.platform.api.IndexInfrastructureOs
import com.intellij.indexing.shared.platform.hash.SharedIndexHashProviders
import com.intellij.platform.util.ArgsParser
import java.nio.file.Files

open class MainGenerateArgs(parser: ArgsParser) : MainArgs(parser) {

  /**
   * Files.createDirectories also creates missing parents and succeeds if the directory already
   * exists.
   */
  val outputDir by parser.arg("output", "location of the indexes output directory\nit will be updated with generated new indexes").file().andApply { Files.createDirectories(it) }
  /**
   * Used only when neither compression nor use-xz-compression is given; subclasses can override
   * it.
   */
  protected open val defaultCompression: SharedIndexCompression
    get() = SharedIndexCompression.XZ

  /**
   * With no value given, a new temporary directory with the "index-generation" prefix is created;
   * the path then goes through createDirectories either way.
   */
  val tempDir by parser.arg("temp", "optional temp directory to use during indexes generation").hidden().file {
    Files.createTempDirectory("index-generation")
  }.andApply { Files.createDirectories(it) }

  private val dumpProjectRoots by parser.arg("dump-project-roots", "Dumps project roots to the given file").hidden().fileOrNull()
  private val useXzCompression by parser.arg("use-xz-compression", "Shared index can be additionally compressed with xz").optional().deprecated("Please use 'compression=xz' or 'compression=plain instead").booleanOrNull()
  /**
   * An unknown type fails with an error naming it, while an absent option stays null so
   * resolveCompressionMethod can fall back.
   */
  private val compression by parser.arg("compression", "Compress shared index using: ${SharedIndexCompression.entries.joinToString(", ") { it.type }}").optional().stringOrNull().andMap { t ->
    t?.let { SharedIndexCompression.findByType(it) ?: error("Compression type $it is not found") }
  }
  private val excludeFilesWithHashCollision by parser.arg("filter-out-collisions", "Shared index will not contain files with hash collision").hidden().optional().boolean { false }
  private val additionalIndexes by parser.arg("additional-indexes", "Additional indexes to generate").hidden().optional().strings()
  private val noStubTreeFileTypes by parser.arg("no-stub-tree-file-types", "File types for which stub trees will not be shared").hidden().optional().strings()
  @Deprecated("Remove this option when cross-platform shared indexes are battle-tested: IDEA-248440")
  private val additionalSupportedOs by parser.arg("additional-os", "Claim to support ${IndexInfrastructureOs.textValues().joinToString(", ")} in addition to the host OS")
    .hidden()
    .optional()
    .deprecated("Shared Indexes are OS-independent starting from 2020.3. There is no need to specify additional supported OS-es. This option will be ignored. See https://issues.example/issue/IDEA-248440")
    .strings()
  /**
   * Collected into a sorted set, so repeated ids collapse and the order does not depend on how
   * they were passed.
   */
  private val additionalHashProviders by parser.arg("additional-hash", "Include additional hash providers to the hash: ${
    SharedIndexHashProviders.getNonDefaultSharedIndexHashingProviders().map { it.providerId }.toSortedSet().joinToString(", ")
  }").hidden().optional().strings().andMap { it.toSortedSet() }
  private val filterOutDuplicatesBeforeIndexing by parser.arg("filter-out-duplicates", "Chooses only distinct (in terms of file's hash) files to indexing. Please do not use this option until you sure index implementations are file-based.").hidden().optional().boolean { false }
  private val baseIndexPath by parser.arg("base-shared-index", "Specifies another shared index as base index for the command.\nThe implementation may use the supplied shared index as base").hidden().fileOrNull()
  private val lineupName by parser.arg("line-up", "Specifies project shared index line-up").hidden().stringOrNull()
  /**
   * Defaults to true, unlike the other boolean options here, which default to false.
   */
  val addHashToOutputNames by parser.arg("add-hash-to-output-names", "Adds a hash suffix for output files").hidden().optional().boolean { true }
  private val generateReproducibleMaps by parser.arg("generate-binary-reproducible-maps", "Make persistent maps binary reproducible").hidden().optional().boolean { false }

  /**
   * The explicit compression option wins; otherwise use-xz-compression=true gives XZ, false gives
   * PLAIN, and no flag gives defaultCompression. For example, compression=plain with
   * use-xz-compression=true yields PLAIN.
   */
  fun resolveCompressionMethod(): SharedIndexCompression {
    return compression ?: when (useXzCompression) {
      true -> SharedIndexCompression.XZ
      false -> SharedIndexCompression.PLAIN
      else -> defaultCompression
    }
  }

  /**
   * A base index is built only when line-up is set, so base-shared-index alone is dropped, and
   * line-up without base-shared-index passes a null path.
   */
  fun createIndexesExporterRequest(chunk: IndexChunk, addon: SharedIndexMetadataInfo): IndexesExporterRequest {
    return IndexesExporterRequest(
      chunk = chunk,
      compression = resolveCompressionMethod(),
      outputDir = outputDir,
      excludeFilesWithHashCollision = excludeFilesWithHashCollision,
      filterOutDuplicatesBeforeIndexing = filterOutDuplicatesBeforeIndexing,
      additionalIndexes = additionalIndexes,
      noStubTreeFileTypes = noStubTreeFileTypes,
      dumpProjectRoots = dumpProjectRoots,
      metadataAddon = addon,
      tempDir = tempDir,
      baseIndex = lineupName?.let { BaseIndex(baseIndexPath, it) },
      additionalHashProviders = additionalHashProviders,
      addHashToOutputNames = addHashToOutputNames,
      generateReproducibleMaps = generateReproducibleMaps)
  }

}

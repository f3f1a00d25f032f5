/*
 * Helpers for exporting shared index chunks: they build a chunk's file name prefix, move a
 * finished chunk into the output directory next to its hash and metadata files, and force VFS
 * initialization. deliverToOutputDir derives all three output names from one base name, so each
 * chunk stays paired with its .sha256 and .metadata.json files.
 */
package com.intellij.indexing.shared.generator

import com.intellij.indexing.shared.download.SharedIndexLineup
import com.intellij.indexing.shared.metadata.SharedIndexMetadata
import com.intellij.indexing.shared.metadata.SharedIndexMetadataInfo
import com.intellij.openapi.vfs.newvfs.ManagingFS
import com.intellij.util.io.createDirectories
import com.intellij.util.io.sha256Hex
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

fun IndexChunkInfo.chunkNamePrefix(): String {
  // Blank or whitespace-only parts are dropped, so kind "java" and name " " give
  // "shared-index-java-".
  return listOf("shared", "index", kind, name)
           .map { it.trim() }
           .filter { it.isNotEmpty() }
           .joinToString("-") + "-"
}

/**
 * Moves the chunk file into [outputDir] and creates `*.sha256` and `*.metadata.json` files next to it.
 */
internal fun deliverToOutputDir(
  indexFile: Path,
  metadata: SharedIndexMetadata,
  prefix: String,
  ext: String,
  outputDir: Path,
  addSha256ToOutputNames: Boolean,
): IndexesExporterIOResult {
  // The hash is taken from the source file before it is moved.
  val sha256 = sha256Hex(indexFile)
  val outputBaseName =
    if (addSha256ToOutputNames) prefix + sha256.take(16)
    else prefix
  val outputFile = outputDir.resolve(outputBaseName + ext)
  val outputFileSha256 = outputDir.resolve("$outputBaseName.sha256")
  val outputFileMetadata = outputDir.resolve("$outputBaseName.metadata.json")
  val result = IndexesExporterIOResult(outputFile, outputFileSha256, outputFileMetadata, sha256)
  outputDir.createDirectories()

  // REPLACE_EXISTING lets a repeated export with the same base name overwrite the earlier chunk
  // instead of failing.
  Files.move(indexFile, result.indexPath, StandardCopyOption.REPLACE_EXISTING)
  Files.write(result.sha256Path, sha256.toByteArray())
  SharedIndexMetadata.writeAsJson(metadata, result.metadataPath)
  return result
}

/**
 * Ensures `ManagingFS` static init is completed.
 */
internal fun ensureVfsInitialized() {
  ManagingFS.getInstance()
}

fun SharedIndexMetadataInfo.specifyLineup(lineup: SharedIndexLineup?): SharedIndexMetadataInfo = copy(lineup = lineup)

/*
 * Holds exported index, SHA-256 and metadata paths plus digest.
 */
package com.intellij.indexing.shared.generator

import java.nio.file.Path

data class IndexesExporterIOResult(
  val indexPath: Path,
  val sha256Path: Path,
  val metadataPath: Path,
  val sha256: String,
)

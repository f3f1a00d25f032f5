/*
 * Bundles the infrastructure version metadata with the exporter's file IO result.
 */
package com.intellij.indexing.shared.generator

import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion

data class IndexesExporterResult(val metadata: SharedIndexInfrastructureVersion, val files: IndexesExporterIOResult)

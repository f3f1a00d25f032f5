/*
 * Carries a chunk's written metadata together with the raw index versions read before any
 * test-only modification.
 */
package com.intellij.indexing.shared.generator

import com.intellij.indexing.shared.metadata.SharedIndexMetadata
import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion

class IndexesExporterTaskResult(val metadata: SharedIndexMetadata,
                                val indexInfrastructureVersion: SharedIndexInfrastructureVersion)

/*
 * Holds an optional index path together with its lineup name.
 */
package com.intellij.indexing.shared.generator

import java.nio.file.Path

data class BaseIndex(val path: Path?, val lineupName: String)

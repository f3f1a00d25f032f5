/*
 * A minimal chunk description: a name and a kind, both strings.
 */
package com.intellij.indexing.shared.generator

interface IndexChunkInfo {
  val name: String
  val kind: String
}

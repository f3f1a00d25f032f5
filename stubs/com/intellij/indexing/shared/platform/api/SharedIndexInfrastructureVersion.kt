// Stand-in for the host's shared-index infrastructure version: the versions of the file-based and
// stub indexes that the running host registers (for the stand-in host, in its META-INF/host.xml).
package com.intellij.indexing.shared.platform.api

import com.intellij.openapi.extensions.extensionElements
import java.security.MessageDigest
import java.util.SortedMap

data class SharedIndexInfrastructureVersion(
  val fileBasedIndexVersions: SortedMap<String, String>,
  val stubIndexVersions: SortedMap<String, String>,
) {
  /** A hash of every index name and version, so two hosts with the same indexes share it. */
  val weakVersionHash: String = (fileBasedIndexVersions.map { "file:${it.key}=${it.value}" } +
                                  stubIndexVersions.map { "stub:${it.key}=${it.value}" }).joinToString("\n")
    .let { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { byte -> "%02x".format(byte) }.take(16) }

  companion object {
    fun getIdeVersion(): SharedIndexInfrastructureVersion = SharedIndexInfrastructureVersion(
      registered("com.intellij.fileBasedIndex"),
      registered("com.intellij.stubIndex"),
    )

    private fun registered(epName: String): SortedMap<String, String> =
      extensionElements(epName).associate { it.getValue("name") to it.getValue("version") }.toSortedMap()
  }
}

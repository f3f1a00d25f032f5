// Stand-in for the host's shared-index metadata: writes an infrastructure version as JSON.
package com.intellij.indexing.shared.metadata

import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class SharedIndexMetadata {
  companion object {
    private val json = Json { prettyPrint = true }

    fun writeVersionInfo(version: SharedIndexInfrastructureVersion): ByteArray {
      val info = buildJsonObject {
        put("weak_hash", JsonPrimitive(version.weakVersionHash))
        put("file_based_indexes", JsonObject(version.fileBasedIndexVersions.mapValues { JsonPrimitive(it.value) }))
        put("stub_indexes", JsonObject(version.stubIndexVersions.mapValues { JsonPrimitive(it.value) }))
      }
      return json.encodeToString(JsonObject.serializer(), info).toByteArray()
    }
  }
}

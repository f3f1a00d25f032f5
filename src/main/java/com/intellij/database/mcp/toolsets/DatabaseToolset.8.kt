package com.intellij.database.mcp.toolsets

import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import kotlinx.serialization.Serializable

class DatabaseToolset : McpToolset {

  @Serializable
  data class DatabaseConnectionsInfo(
    val connections: List<DatabaseConnectionInfo>,
  )

  /**
   * Pairs a kind's unique code with its display name.
   */
  @Serializable
  data class ObjectKindInfo(
    @property:McpDescription("Object kind unique code.")
    val code: String,
    @property:McpDescription("Human-readable name of the object kind.")
    val name: String,
  )

  @Serializable
  data class ObjectKindsInfo(
    val objectKinds: List<ObjectKindInfo>,
  )

}

package com.intellij.database.mcp.toolsets

import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.util.ThreeState
import kotlinx.serialization.Serializable

/**
 * Registered as an McpToolset, exposing database tools to the MCP server.
 */
class DatabaseToolset : McpToolset {

  /**
   * Returned to MCP clients as JSON; hasProblems uses ThreeState so an unknown outcome stays
   * distinct from yes or no, matching the "yes/no/unknown" description.
   */
  @Serializable
  data class DatabaseConnectionDiagnosticInfo(
    @property:McpDescription("Shows if the connection is problematic (yes/no/unknown).")
    val hasProblems: ThreeState,
    @property:McpDescription("Detailed information about database connection such as DBMS type, version and JDBC driver.")
    val connectionInfo: String,
    @property:McpDescription("Summary of connection attempt result. In case of a failure, contains DBMS-provided error description.")
    val summary: String
  )
}

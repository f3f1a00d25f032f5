package com.intellij.database.mcp.toolsets

import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import kotlinx.serialization.Serializable

/**
 * Toolset for database connections; its nested types describe connections as structured data for
 * MCP tool results.
 */
class DatabaseToolset : McpToolset {
  /**
   * Serializable, so this can be returned from tools. Omitted booleans default to isDDL false and
   * readOnly true, so a connection is treated as read-only unless stated otherwise.
   */
  @Serializable
  data class DatabaseConnectionInfo(
    @property:McpDescription(description = "The unique ID of a database connection.")
    val id: String,
    @property:McpDescription(description = "Human-readable name of a database connection or data source.")
    val name: String,
    @property:McpDescription(description = "DBMS description.")
    val dbms: String,
    @property:McpDescription(description = "JDBC driver description. Empty if driver is not set.")
    val driverName: String,
    @property:McpDescription(description = """
      |True if the connection is a DDL data source, false otherwise.
      |DDL data source is a collection of SQL scripts which define database schema and 
      |doesn't correspond to a live connection to a particular DBMS
    """)
    val isDDL: Boolean = false,
    @property:McpDescription(description = "Whether the data source is read-only.")
    val readOnly: Boolean = true)
}

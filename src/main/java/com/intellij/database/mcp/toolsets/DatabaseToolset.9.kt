package com.intellij.database.mcp.toolsets

import com.intellij.database.console.session.DatabaseSession
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import kotlinx.serialization.Serializable

/**
 * Implements McpToolset to expose database query information to MCP clients; the nested types
 * below are serialized with kotlinx.serialization, so renaming a property changes the field name
 * clients see.
 */
class DatabaseToolset : McpToolset {
  @Serializable
  data class QueriesInfo(val queries: List<QueryInfo>)

  @Serializable
  data class QueryInfo(
    @property:McpDescription("The unique ID of a query session.")
    val sessionId: Long,

    @property:McpDescription("Time spent on running the query (in milliseconds).")
    val timeSpentMs: Long,

    @property:McpDescription("Current state of the query (running, cancelling, finished, etc.).")
    val state: DatabaseSession.State.WorkState,

    @property:McpDescription("Completion status of the query (success, finished with error, cancelled, etc.).")
    val status: DatabaseSession.State.WorkStatusType,

    @property:McpDescription("Text of the query")
    val queryText: String,
  )
}

package com.intellij.database.mcp.toolsets

import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import kotlinx.serialization.Serializable

class DatabaseToolset : McpToolset {

    /**
     * Serialized as a tool data type; the McpDescription strings on its properties reach tool
     * callers, so keep them accurate when changing field meaning.
     */
    @Serializable
    data class SchemaId(
        @property:McpDescription("""
  |Name of the database the schema belongs to. Might be empty if DBMS has no databases, but only schemas.
  |Together with `schemaName` property forms qualified schema name that uniquely identifies the schema within the connection.
""") val databaseName: String,
        @property:McpDescription("Name of the schema.") val schemaName: String,
    )

    /**
     * Holds definitions as plain strings, one list entry per definition.
     */
    @Serializable
    data class SchemaObjectDefinitions(
        val definitions: List<String>
    )
}

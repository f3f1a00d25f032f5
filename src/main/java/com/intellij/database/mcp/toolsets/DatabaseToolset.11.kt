package com.intellij.database.mcp.toolsets

import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import kotlinx.serialization.Serializable

class DatabaseToolset : McpToolset {

  /**
   * Serializable, so these field names are the JSON keys tool clients see.
   */
  @Serializable
  data class SchemaObjectInfo(
    @McpDescription(description = "Name of the object.")
    val name: String,
    @McpDescription(description = "Code of the object kind (see `list_schema_object_kinds` tool).")
    val kind: String,
  )

  /**
   * The list is named connections although each element is a SchemaObjectInfo, so the serialized
   * JSON key is "connections".
   */
  @Serializable
  data class SchemaObjectsInfo(
    val connections: List<SchemaObjectInfo>,
  )

  @Serializable
  data class SchemasInfo(
    val schemas: List<SchemaId>,
  )
}

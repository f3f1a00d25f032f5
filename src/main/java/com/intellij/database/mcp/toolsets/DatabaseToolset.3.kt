package com.intellij.database.mcp.toolsets

import com.intellij.database.model.ModelConsts
import com.intellij.database.model.RawDataSource
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.script.generator.dml.allColumns
import com.intellij.database.script.generator.dml.dmlGenerator
import com.intellij.database.util.DbImplUtilCore
import com.intellij.database.util.ObjectPaths
import com.intellij.mcpserver.McpToolCallResult
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.mcpFail
import com.intellij.mcpserver.project
import com.intellij.ml.llm.sql.consent.ConsentContext
import com.intellij.openapi.util.text.StringUtil
import kotlinx.coroutines.currentCoroutineContext

class DatabaseToolset : McpToolset {

  @McpTool(name = "preview_table_data")
  @McpDescription("""
    |Use this tool to preview data of the table, view, materialized view or other table-like object using given database connection.
    |Do not use this tool for DDL data sources as they have no underlying DBMS connection.
    |The tool returns table content in CSV format
  """)
  suspend fun previewTable(
    @McpDescription("The unique ID of a database connection.")
    connectionId: String,
    @McpDescription("""
  |Name of the database the schema belongs to. Might be empty if DBMS has no databases, but only schemas.
  |Together with `schemaName` property forms qualified schema name that uniquely identifies the schema within the connection.
""")
    databaseName: String,
    @McpDescription("Name of the schema.")
    schemaName: String,
    @McpDescription("Name of the table.")
    tableName: String,
    @McpDescription("Maximum number of rows to return. Default is 100. You must NOT pass zero or negative value for this argument.")
    maxRowCount: Int = 100,
  ): McpToolCallResult {
    val ds = findDataSource(connectionId)
    val schema = findSchema(ds, databaseName, schemaName)
    val objectPath = ObjectPaths.of(schema)
    val context = ConsentContext(currentCoroutineContext().project, ds, objectPath)
    // The consent check runs before the table lookup or any query, so a refused consent stops the
    // call before the model is searched or the connection is used.
    requestReadDbSchemaConsent(context)
    (ds.model as? BasicModel)?.nameIndex?.getObjectsByName(tableName)
      ?.find { it.kind in ModelConsts.TABLE_OR_VIEW_KINDS && it.dasParent == schema }
      ?.let { table ->
        val dbms = ds.dbms
        val previewTableQuery = generatePreviewTableQuery(ds, databaseName, schemaName, tableName)
        // The lookup needs both the name and the parent: only table-like kinds count, and a
        // same-named object in another schema of this connection is skipped.
        return doExecuteQuery(connectionId, objectPath!!, maxRowCount, previewTableAction(dbms, table), previewTableQuery)
      }
    // Reached when the model is not a BasicModel, has no name index, or holds no matching table;
    // the message shows the qualified database, schema and table name.
    mcpFail("Table ${StringUtil.getQualifiedName(StringUtil.getQualifiedName(databaseName, schemaName), tableName)} is not found")
  }

  private fun generatePreviewTableQuery(dataSource: RawDataSource, databaseName: String, schemaName: String, tableName: String): String {
    // The schema and table are resolved again here from names, so this function also fails with
    // the same message when the table is not found.
    val schema = findSchema(dataSource, databaseName, schemaName)
    (dataSource.model as? BasicModel)?.nameIndex?.getObjectsByName(tableName)
      ?.find { it.kind in ModelConsts.TABLE_OR_VIEW_KINDS && it.dasParent == schema }
      ?.let { table ->
        val dbms = dataSource.dbms
        val generator = dbms.dmlGenerator()
        // The select lists every column of the table, and the statement is built for the data
        // source's server version.
        val task = allColumns(table).version(dataSource.version).build(DbImplUtilCore.createBuilderForUIExec(dbms, table))
        return generator.generate(task).statement
      }
    mcpFail("Table ${StringUtil.getQualifiedName(StringUtil.getQualifiedName(databaseName, schemaName), tableName)} is not found")
  }
}

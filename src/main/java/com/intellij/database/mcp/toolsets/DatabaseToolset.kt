package com.intellij.database.mcp.toolsets

import com.intellij.database.access.DatabaseCredentialsUi
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.dataSource.ui.DataSourceTestConnectionManager
import com.intellij.database.model.ObjectKind
import com.intellij.database.psi.DataSourceManager
import com.intellij.database.util.DasUtil
import com.intellij.database.util.ErrorHandler
import com.intellij.database.util.ObjectPaths
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.mcpFail
import com.intellij.mcpserver.project
import com.intellij.ml.llm.sql.consent.ConsentContext
import kotlinx.coroutines.currentCoroutineContext

/**
 * MCP tools that list and test database connections, schemas and schema objects.
 */
class DatabaseToolset : McpToolset {
    override fun isEnabled(): Boolean = isDatabaseMcpEnabled()

    @McpTool("list_database_connections")
    @McpDescription(
        """
    |Use this tool to retrieve a list of configured database connections or data sources in the project.
  """
    )
    suspend fun listDatabaseConnections(): DatabaseConnectionsInfo {
        // A project can have several data source managers, and connections from all of them are
        // merged into a single flat list.
        val managers = DataSourceManager.getManagers(currentCoroutineContext().project)
        val connections = managers.asSequence()
            .flatMap { connectionsOf(it) }
            .map { connectionInfoOf(it) }
            .toList()

        return DatabaseConnectionsInfo(connections)
    }

    @McpTool("test_database_connection")
    @McpDescription(
        """
    |Use this tool to check whether a specific database connection is valid and reachable.
    |Do not use this tool for DDL data sources as they have no underlying DBMS connection.
    |Returns connection diagnostic info.
  """
    )
    suspend fun testDatabaseConnection(
        @McpDescription("The unique ID of a database connection.")
        id: String,
    ): DatabaseConnectionDiagnosticInfo {
        val ds = findDataSource(id)
        // DDL data sources have no DBMS behind them, so the tool fails here rather than attempting
        // a live connection.
        if (ds !is LocalDataSource) {
            mcpFail("Live connection testing is not supported for DDL data sources: $id")
        }
        val errorHandler = ErrorHandler()
        // A new credentials UI instance is created for each test call; no credentials object is
        // shared between calls.
        val credentials = DatabaseCredentialsUi.newUIInstance()
        val testResult = DataSourceTestConnectionManager.Companion.performTestConnection(
            currentCoroutineContext().project,
            ds,
            credentials,
            errorHandler,
            false,
        )
        // The same error handler given to the test call is passed on here, so errors collected
        // during the test appear in the diagnostic summary.
        val result = DataSourceTestConnectionManager.Companion.processTestConnectionResult(testResult, ds, errorHandler)
        return DatabaseConnectionDiagnosticInfo(
            result.state,
            result.dataSourceInfo,
            result.summary,
        )
    }

    @McpTool("list_database_schemas")
    @McpDescription(
        """
    | Use this tool to retrieve a list of database schemas in the specified database connection.
  """
    )
    suspend fun listDatabaseSchemas(
        @McpDescription("The unique ID of a database connection.")
        connectionId: String,

        @McpDescription("True if only schemas chosen in database tree should be listed, false if all schemas should be listed.")
        selectedOnly: Boolean,
    ): SchemasInfo {
        val ds = findDataSource(connectionId)
        var schemas = DasUtil.getSchemas(ds)
        // Without a LocalDataSource the selectedOnly flag is ignored and every schema is returned,
        // since the schema selection only exists on local data sources.
        if (selectedOnly && ds is LocalDataSource) {
            schemas = schemas.filter { isSelectedSchema(ds, it) }
        }

        return SchemasInfo(schemas.map { schemaIdOf(it) }.toList())
    }

    @McpTool("list_schema_object_kinds")
    @McpDescription(
        """
    | Use this tool to retrieve a list of supported schema object kinds for the given database connection.
  """
    )
    suspend fun listSchemaObjectKinds(
        @McpDescription("The unique ID of a database connection.")
        connectionId: String,
    ): ObjectKindsInfo {
        val ds = findDataSource(connectionId)
        // The consent request covers the whole data source, because object kinds come from the
        // model's metadata rather than from any single schema.
        val context = ConsentContext(currentCoroutineContext().project, ds)
        requestReadDbSchemaConsent(context)

        return ObjectKindsInfo(
            ds.model.metaModel.getChildKinds(ObjectKind.SCHEMA).map { objectKindInfoOf(it) }.toList()
        )
    }

    @McpTool("list_schema_objects")
    @McpDescription(
        """
    | Use this tool to retrieve a list of database objects within the given schema.
  """
    )
    suspend fun listSchemaObjects(
        @McpDescription("The unique ID of a database connection.")
        connectionId: String,

        @McpDescription(
            """
  |Name of the database the schema belongs to. Might be empty if DBMS has no databases, but only schemas.
  |Together with `schemaName` property forms qualified schema name that uniquely identifies the schema within the connection.
"""
        )
        databaseName: String,

        @McpDescription("Name of the schema.")
        schemaName: String,

        @McpDescription("Set to a particular object kind to list only objects of that kind. Set to null to retrieve all objects in the schema.")
        kind: String? = null,
    ): SchemaObjectsInfo {
        val ds = findDataSource(connectionId)
        // The database name and the schema name together identify the schema; the database name
        // may be empty for a DBMS that has only schemas.
        val schema = findSchema(ds, databaseName, schemaName)
        val objectPath = ObjectPaths.of(schema)
        // This consent request is limited to the schema's object path, and it happens before any
        // schema children are read.
        val context = ConsentContext(currentCoroutineContext().project, ds, objectPath)
        requestReadDbSchemaConsent(context)

        // A null kind is passed through as null so every child of the schema is listed. An
        // unrecognized kind name fails the call instead of silently returning an empty list.
        val objKind = kind?.let {
            ObjectKind.getKind(kind) ?: mcpFail("Unknown object kind: $kind")
        }
        val schemaObjects = schema.getDasChildren(objKind)
        return SchemaObjectsInfo(schemaObjects.map { schemaObjectInfoOf(it) }.toList())
    }
}

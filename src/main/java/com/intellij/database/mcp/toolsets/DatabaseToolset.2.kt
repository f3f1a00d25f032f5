package com.intellij.database.mcp.toolsets

import com.intellij.database.console.session.DatabaseSessionManager
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.datagrid.DataRequest
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicNode
import com.intellij.database.model.describeTree
import com.intellij.database.util.DbeTierUtilCore
import com.intellij.database.util.ObjectPaths
import com.intellij.mcpserver.McpToolCallResult
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.getProject
import com.intellij.mcpserver.mcpFail
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext

class DatabaseToolset: McpToolset {


  @McpTool(name = "get_database_object_description")
  @McpDescription(description = """
    | Use this tool to retrieve description of the object within particular schema and database connection.
    | In case of ambiguity returns definition of all applicable objects.
  """)
  suspend fun getDatabaseObjectDescription(
    @McpDescription("The unique ID of a database connection.") connectionId: String,
    @McpDescription("""
    |Name of the database the schema belongs to. Might be empty if DBMS has no databases, but only schemas.
    |Together with `schemaName` property forms qualified schema name that uniquely identifies the schema within the connection.
""") databaseName: String,
    @McpDescription("Name of the schema.") schemaName: String,
    @McpDescription("Object kind. May not be empty") kind: String,
    @McpDescription("Object name. May not be empty.") objectName: String,
  ): SchemaObjectDefinitions {
    val dbds = findDbDataSource(connectionId)
    // Schema lookup works on the delegate data source, while the wrapper returned by
    // findDbDataSource is used only to reach it.
    val ds = dbds.delegateDataSource

    val schema = findSchema(ds, databaseName, schemaName)
    val objectKind = ObjectKind.getKind(kind) ?: mcpFail("Unknown object kind: $kind")
    return objectName
      .let { name ->
        schema.getDasChildren(objectKind)
          .mapNotNull {
            when {
              // Children that are not BasicElement have no usable name here and are skipped rather
              // than failing the whole lookup.
              it !is BasicElement -> null
              // Name matching ignores case, so every child of the requested kind whose name
              // differs only in case is returned; this is how ambiguous lookups yield several
              // definitions.
              !it.name.equals(name, ignoreCase = true) -> null
              else -> (it as BasicNode).describeTree()
            }
          }
          .toList()
      }
      .let { definitions -> SchemaObjectDefinitions(definitions) }
  }





  @McpTool(name = "list_recent_sql_queries")
  @McpDescription(description = """
    |Use this tool to retrieve a list of recent (including currently running) queries for the given database connection.
    |Do not use this tool for DDL data sources as they have no underlying DBMS connection.
  """)
  suspend fun listRecentQueries(
    @McpDescription("The unique ID of a database connection.") connectionId: String
  ): QueriesInfo {
    // The subscription check runs before any lookup, so the tier failure is reported even for an
    // unknown connection ID.
    if (DbeTierUtilCore.isFreeTier()) mcpFail("Listing queries is not available without Ultimate subscription")
    // A data source that is not a LocalDataSource has no live DBMS connection and therefore no
    // sessions to inspect, so the call fails instead of returning an empty list.
    val source = (findDataSource(connectionId) as? LocalDataSource) ?: mcpFail("Listing queries is not supported for DDL data sources: $connectionId")
    val project = currentCoroutineContext().getProject()

    val infoList = ArrayList<QueryInfo>()

    DatabaseSessionManager.getSessions(project, source).forEach { session ->
      session.state.work.forEach { work ->
        val req = work.request as? DataRequest.QueryRequest ?: return@forEach
        infoList.add(
          QueryInfo(
            session.id,
            work.timeSpentMs,
            work.state,
            work.status.type,
            req.query
         )
        )
      }
    }

    return QueriesInfo(infoList)
  }



  @McpTool(name = "cancel_sql_query")
  @McpDescription(description = """
    |Use this tool to cancel a running query using its unique ID. 
  """)
  suspend fun cancelSqlQuery(
    @McpDescription("The unique ID of a query session.") sessionId: Long,
  ) {
    // The tier check happens before the session lookup, so the tier message takes precedence over
    // a missing session.
    if (DbeTierUtilCore.isFreeTier()) mcpFail("Query cancellation is not available without Ultimate subscription")
    val project = currentCoroutineContext().getProject()

    val session = DatabaseSessionManager.getExactSession(project, sessionId) ?: mcpFail("Couldn't find database session")
    val request = DataRequest.Cancel(session)

    // The tool call suspends until the cancel request's promise settles, so a failed cancellation
    // surfaces as an exception to the caller rather than being silently dropped.
    val finished = CompletableDeferred<Unit>()

    // Both callbacks are registered before the request is submitted, so a promise that settles
    // immediately during processing still completes the deferred.
    request.promise.onSuccess { _ -> finished.complete(Unit) }
    request.promise.onError { err -> finished.completeExceptionally(err) }

    session.messageBus.dataProducer.processRequest(request)
    finished.await()
  }



  @McpTool(name = "execute_sql_query")
  @McpDescription(description = """
    |Use this tool to execute a SQL query against the given database connection.
    |Do not use this tool for DDL data sources as they have no underlying DBMS connection.
    |The tool reports execution status (success/error) and, in the case of error, provides error description
    |Also, if the query returns some data, they are appended to the tool response in the CSV format
  """)
  suspend fun executeQuery(
    @McpDescription("The unique ID of a database connection.") connectionId: String,
    @McpDescription("""
    |Name of the database the schema belongs to. Might be empty if DBMS has no databases, but only schemas.
    |Together with `schemaName` property forms qualified schema name that uniquely identifies the schema within the connection.
""") databaseName: String,
    @McpDescription("Name of the schema.") schemaName: String,
    @McpDescription("SQL query to be executed.") queryText: String
  ): McpToolCallResult {
    val ds = findDataSource(connectionId)
    val schema = findSchema(ds, databaseName, schemaName)
    // The schema returned by findSchema is expected to have an object path, and the non-null
    // assertion throws if it does not; the callback passed here ignores its arguments.
    return doExecuteQuery(connectionId, ObjectPaths.of(schema)!!, 0, { _, _ -> }, queryText)
  }
}

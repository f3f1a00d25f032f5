package com.intellij.database.mcp.toolsets

import com.intellij.database.console.client.VisibleDatabaseSessionClient
import com.intellij.database.console.session.DatabaseSessionManager
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.dataSource.connection.DGDepartment
import com.intellij.database.datagrid.DataRequest
import com.intellij.database.util.DbImplUtilCore
import com.intellij.database.util.DbeTierUtilCore
import com.intellij.database.util.ObjectPath
import com.intellij.database.util.SearchPath
import com.intellij.mcpserver.McpToolCallResult
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.project
import com.intellij.mcpserver.mcpFail
import com.intellij.ml.llm.sql.consent.ConsentContext
import com.intellij.ml.llm.sql.consent.askDbSchemaReadConsent
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext

class DatabaseToolset : McpToolset {

  private suspend fun doExecuteQuery(
    connectionId: String,
    schemaAndCatalog: ObjectPath?,
    maxRows: Int,
    initClient: suspend (VisibleDatabaseSessionClient, LocalDataSource) -> Unit = { _, _ -> },
    queryText: String
  ): McpToolCallResult? {
    // Free tier stops here, before the data source lookup or any consent prompt.
    if (DbeTierUtilCore.isFreeTier()) {
      mcpFail(message = "Query execution is not available without Ultimate subscription")
    }

    // Only local data sources can run queries; any other kind, or an unknown id, yields null and
    // fails the call.
    val dataSource = findDataSource(connectionId) as? LocalDataSource
    if (dataSource == null) {
      mcpFail(message = "Running queries/retrieving data is not supported for DDL data sources: $connectionId")
    }

    val project = currentCoroutineContext().project
    val consentContext = ConsentContext(project = project, dataSource = dataSource, objectPath = schemaAndCatalog)
    // A non-null result from the safety check is returned as the tool result before any session or
    // client is created.
    checkSafetyIssue(consentContext, queryText)?.let { return it }

    val session = DatabaseSessionManager.getSession(project, dataSource)
    val clientWithoutSession = DatabaseSessionManager.getFacade(project,
                                                                dataSource,
                                                                null,
                                                                SearchPath.of(schemaAndCatalog),
                                                                false,
                                                                null,
                                                                DGDepartment.RunConfigurationRunner("AI Query Executor")).client(session)
    val client = clientWithoutSession
    initClient(client, dataSource)
    val pageSize = if (maxRows > 0) maxRows else DbImplUtilCore.getPageSize(dataSource.dbms)
    // The request fetches at most pageSize rows; a non-positive maxRows falls back to the data
    // source's default page size, for example maxRows = 0 uses DbImplUtilCore.getPageSize.
    val request = DataRequest.newRequest(client as DataRequest.OwnerEx,
                                         queryText,
                                         0,
                                         0,
                                         pageSize,
                                         0,
                                         0)
    return try {
      val resultColumns = mutableListOf<Any>()
      val resultRows = mutableListOf<Any>()
      val doExecuteQueryConsumer = DoExecuteQueryConsumer(resultColumns, resultRows)
      client.messageBus.addConsumer(doExecuteQueryConsumer)
      // completed by the request promise callbacks
      val finished = CompletableDeferred<McpToolCallResult?>()
      request.getPromise()
        .onSuccess { doExecuteQueryLambda1(finished, this, project, resultColumns, resultRows, it) }
        .onError { doExecuteQueryLambda3(finished, it) }

      // Callbacks and the consumer are attached before the request is processed, so a fast result
      // or error cannot be missed.
      client.getMessageBus().getDataProducer().processRequest(request)

      // Suspends until one of the promise callbacks completes the deferred; if neither fires, the
      // tool call never returns and the client is not disposed.
      finished.await()
    }
    finally {
      // Disposes the client on success, on error and on cancellation of the await, so each call
      // releases the facade client it created.
      Disposer.dispose(client)
    }
  }

  /**
   * Fails the tool call unless the user grants schema read consent; the message names the schema
   * when objectPath is set, otherwise all schemas of the data source.
   */
  private suspend fun requestReadDbSchemaConsent(consentContext: ConsentContext) {
    val hasConsent = askDbSchemaReadConsent(consentContext)
    if (!hasConsent) {
      val errorSuffix = if (consentContext.objectPath == null) "database schemas in ${consentContext.dataSource.name}"
                        else "${consentContext.objectPath} schema in ${consentContext.dataSource.name}"
      mcpFail(message = "User does not allow to read $errorSuffix.")
    }
  }
}

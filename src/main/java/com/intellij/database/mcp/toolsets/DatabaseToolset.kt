package com.intellij.database.mcp.toolsets

import com.intellij.database.Dbms
import com.intellij.database.access.DatabaseCredentialsUi
import com.intellij.database.console.client.VisibleDatabaseSessionClient
import com.intellij.database.console.session.DatabaseSession
import com.intellij.database.console.session.DatabaseSessionManager
import com.intellij.database.dataSource.DataSourceSchemaMapping
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.dataSource.connection.DGDepartment
import com.intellij.database.dataSource.ui.DataSourceTestConnectionManager
import com.intellij.database.datagrid.DataRequest
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridRow
import com.intellij.database.extractors.BaseExtractorConfig
import com.intellij.database.extractors.BaseObjectFormatter
import com.intellij.database.extractors.DataExtractor
import com.intellij.database.extractors.DataExtractorFactories
import com.intellij.database.extractors.ExtractionConfig
import com.intellij.database.extractors.ExtractionConfigBuilder
import com.intellij.database.extractors.GridExtractorsUtilCore
import com.intellij.database.model.DasNamespace
import com.intellij.database.model.DasObject
import com.intellij.database.model.ModelConsts
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.RawDataSource
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicNode
import com.intellij.database.model.describeTree
import com.intellij.database.psi.DataSourceManager
import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.script.generator.dml.allColumns
import com.intellij.database.script.generator.dml.dmlGenerator
import com.intellij.database.settings.CsvSettings
import com.intellij.database.util.DasUtil
import com.intellij.database.util.DbImplUtil
import com.intellij.database.util.DbImplUtilCore
import com.intellij.database.util.DbSqlUtilCore
import com.intellij.database.util.DbeTierUtilCore
import com.intellij.database.util.ErrorHandler
import com.intellij.database.util.ObjectPath
import com.intellij.database.util.ObjectPaths
import com.intellij.database.util.Out
import com.intellij.database.util.SearchPath
import com.intellij.mcpserver.McpExpectedError
import com.intellij.mcpserver.McpToolCallResult
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.mcpFail
import com.intellij.mcpserver.project
import com.intellij.ml.llm.sql.consent.ConsentContext
import com.intellij.ml.llm.sql.consent.DbOperationType
import com.intellij.ml.llm.sql.consent.askDbOperationConsent
import com.intellij.ml.llm.sql.consent.askDbSchemaReadConsent
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.StringUtil
import com.intellij.sql.database.SqlDataSource
import com.intellij.util.ThreeState
import com.intellij.util.io.await
import java.util.stream.IntStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.serialization.Serializable

/**
 * MCP tools that list and test database connections, schemas and schema objects.
 *
 * Implements McpToolset to expose database query information to MCP clients; the nested types
 * below are serialized with kotlinx.serialization, so renaming a property changes the field name
 * clients see.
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
            .flatMap { it.dataSourcesOf() }
            .map { it.toConnectionInfo() }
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
        val testResult = DataSourceTestConnectionManager.performTestConnection(
            currentCoroutineContext().project,
            ds,
            credentials,
            errorHandler,
            false,
        )
        // The same error handler given to the test call is passed on here, so errors collected
        // during the test appear in the diagnostic summary.
        val result = DataSourceTestConnectionManager.processTestConnectionResult(testResult, ds, errorHandler)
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
            schemas = schemas.filter { isIntrospectedSchema(ds, it) }
        }

        return SchemasInfo(schemas.map { it.schemaIdOf() }.toList())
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
            ds.model.metaModel.getChildKinds(ObjectKind.SCHEMA).map { it.toObjectKindInfo() }.toList()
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
        return SchemaObjectsInfo(schemaObjects.map { it.toSchemaObjectInfo() }.toList())
    }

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
    val project = currentCoroutineContext().project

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
    val project = currentCoroutineContext().project

    val session = DatabaseSessionManager.getExactSession(project, sessionId) ?: mcpFail("Couldn't find database session")
    val request = DataRequest.Cancel(session)

    // The tool call suspends until the cancel request's promise settles, so a failed cancellation
    // surfaces as an exception to the caller rather than being silently dropped.
    val finished = CompletableDeferred<Unit>()

    // Both callbacks are registered before the request is submitted, so a promise that settles
    // immediately during processing still completes the deferred.
    request.promise.onSuccess { completeCancel(finished, it) }
    request.promise.onError { failCancel(finished, it) }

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
        return doExecuteQuery(connectionId, objectPath!!, maxRowCount, { client, ds -> initConnection(client, dbms, table, ds) }, previewTableQuery)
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

  private suspend fun doExecuteQuery(
    connectionId: String,
    schemaAndCatalog: ObjectPath?,
    maxRows: Int,
    initClient: suspend (VisibleDatabaseSessionClient, LocalDataSource) -> Unit = { _, _ -> },
    queryText: String
  ): McpToolCallResult {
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
    val client = DatabaseSessionManager.getFacade(project,
                                                  dataSource,
                                                  null,
                                                  SearchPath.of(schemaAndCatalog),
                                                  false,
                                                  null,
                                                  DGDepartment.RunConfigurationRunner("AI Query Executor")).client(session)
    initClient(client, dataSource)
    val pageSize = if (maxRows > 0) maxRows else DbImplUtilCore.getPageSize(dataSource.dbms)
    // The request fetches at most pageSize rows; a non-positive maxRows falls back to the data
    // source's default page size, for example maxRows = 0 uses DbImplUtilCore.getPageSize.
    val request = DataRequest.newRequest(client,
                                         queryText,
                                         0,
                                         0,
                                         pageSize,
                                         0,
                                         0)
    return try {
      val resultColumns = mutableListOf<GridColumn>()
      val resultRows = mutableListOf<GridRow>()
      val doExecuteQueryConsumer = DoExecuteQueryConsumer(resultColumns, resultRows)
      client.messageBus.addConsumer(doExecuteQueryConsumer)
      // completed by the request promise callbacks
      val finished = CompletableDeferred<McpToolCallResult>()
      request.promise
        .onSuccess { completeWithResult(finished, this, project, resultColumns, resultRows, it) }
        .onError { completeWithFailure(finished, it) }

      // Callbacks and the consumer are attached before the request is processed, so a fast result
      // or error cannot be missed.
      client.messageBus.dataProducer.processRequest(request)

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

  private suspend fun checkSafetyIssue(context: ConsentContext, query: String): McpToolCallResult? {
    val dialect = DbSqlUtilCore.getSqlDialect(context.dataSource)
    val operation = toOperationType(analyzeSafety(context.project, dialect, query))

    // Read-only is checked before consent, so the user is never prompted for a query on a
    // read-only source. Only READ_DATA passes that check, so UNKNOWN (no analyzer) is refused as
    // well.
    if (context.dataSource.isReadOnly() && operation != DbOperationType.READ_DATA) {
      return McpToolCallResult.error("Schema or data modification queries are not allowed on read-only data sources.")
    }

    // Returns null when the query may run, or an error result to send back in place of running it.
    return if (!askDbOperationConsent(context, operation, query)) {
      McpToolCallResult.error("User rejected query.")
    }
    else null
  }

  private fun RawDataSource.isReadOnly(): Boolean = this is LocalDataSource && isReadOnly

  /**
   * Maps the safety analysis to a consent category. Routine calls and COMMON findings count as
   * data writes, and a dialect with no analyzer yields UNKNOWN rather than READ_DATA.
   */
  private fun toOperationType(result: SafetyCheckResult): DbOperationType = when (result) {
    is SafetyCheckResult.Safe -> DbOperationType.READ_DATA
    is SafetyCheckResult.Unsafe -> when (result.type) {
      UnsafeType.DDL -> DbOperationType.WRITE_SCHEMA
      UnsafeType.DML, UnsafeType.ROUTINE, UnsafeType.COMMON -> DbOperationType.WRITE_DATA
    }
    is SafetyCheckResult.NoAnalyzer -> DbOperationType.UNKNOWN
  }

  private fun findSchema(dataSource: RawDataSource, databaseName: String, schemaName: String): DasObject {
    // If the model is not a BasicModel there is no name index, and the lookup falls through to the
    // not-found failure.
    val objectsByName = (dataSource.model as? BasicModel)?.nameIndex?.getObjectsByName(schemaName)
    // An empty databaseName accepts a schema under any parent, and the first name match wins, so
    // with equal schema names in two databases the pick depends on index order.
    val schema = objectsByName?.firstOrNull {
      it.kind == ObjectKind.SCHEMA &&
      (databaseName.isEmpty() ||
       (it.dasParent?.kind == ObjectKind.DATABASE && databaseName == it.dasParent?.name))
    }

    return schema ?: mcpFail(message = "Schema ${StringUtil.getQualifiedName(databaseName, schemaName)} is not found")
  }

  private fun renderQueryResult(
    project: Project,
    columns: List<GridColumn>,
    rows: List<GridRow>,
  ): String {
    // A statement with no result columns, such as DDL or an update, gets a fixed success text
    // instead of an empty CSV.
    if (columns.isEmpty()) return "Query executed successfully"

    val extractorFactory = DataExtractorFactories.getDefault(CsvSettings.getSettings())
    // Output has a column header row but no row-number column.
    val extractionConfig = ExtractionConfigBuilder()
      .setAddRowHeader(false)
      .setAddColumnHeader(true)
      .build()
    val extractorConfig = BaseExtractorConfig(BaseObjectFormatter(), project)
    val dataExtractor = extractorFactory.createExtractor(extractorConfig)
                        ?: mcpFail(message = "Failed to render query results")

    return extractData(extractionConfig, columns, dataExtractor, rows)
  }

  private fun extractData(
    extractionConfig: ExtractionConfig,
    columns: List<GridColumn>,
    dataExtractor: DataExtractor,
    rows: List<GridRow>,
  ): String {
    val out = Out.Readable()
    // Exports every column in grid order; for 3 columns the indexes are 0, 1, 2.
    val columnIndexes = IntStream.range(0, columns.size).toArray()
    GridExtractorsUtilCore.extract(out, extractionConfig, columns, dataExtractor, rows, *columnIndexes)

    return out.string
  }

  private suspend fun findDbDataSource(id: String): DbDataSource {
    val facade = DbPsiFacade.getInstance(currentCoroutineContext().project)
    return facade.findDataSource(id) ?: mcpFail(message = "Couldn't find connection with specified id")
  }

  private suspend fun findDataSource(id: String): RawDataSource = findDbDataSource(id).delegateDataSource

  private fun DataSourceManager<*>.dataSourcesOf(): Iterable<RawDataSource> {
    return getDataSources()
  }

  private fun RawDataSource.toConnectionInfo(): DatabaseConnectionInfo = DatabaseConnectionInfo(
    id = uniqueId,
    name = name,
    dbms = dbms.displayName,
    driverName = (this as? LocalDataSource)?.getDatabaseDriver()?.name ?: "",
    isDDL = this is SqlDataSource,
    readOnly = (this as? LocalDataSource)?.isReadOnly ?: true,
  )

  private fun isIntrospectedSchema(ds: RawDataSource, schema: DasNamespace): Boolean {
    // The cast throws ClassCastException for anything that is not a LocalDataSource, so callers
    // must pass one.
    return DataSourceSchemaMapping.isIntrospected((ds as LocalDataSource).getIntrospectionScope(), schema)
  }

  private fun DasNamespace.schemaIdOf(): SchemaId = SchemaId(
    databaseName = (dasParent as? DasNamespace)?.name ?: "",
    schemaName = name,
  )

  private fun ObjectKind.toObjectKindInfo(): ObjectKindInfo = ObjectKindInfo(
    code = code(),
    name = name().lowercase(),
  )

  private fun DasObject.toSchemaObjectInfo(): SchemaObjectInfo =
    SchemaObjectInfo(name = name, kind = kind.code())

  // Switches the session to the table's schema when auto-switching applies.
  private suspend fun initConnection(
    client: VisibleDatabaseSessionClient,
    dbms: Dbms,
    table: DasObject,
    ds: LocalDataSource,
  ) {
    val dialect = DbImplUtil.getDatabaseDialect(dbms)
    // Nothing to switch when the table has no search-path object or auto-switching gives no path
    // for it.
    val schema = DbImplUtilCore.getSearchPathObject(dialect, table) ?: return
    val path = DbImplUtil.getAutoSwitchPath(ds, ObjectPaths.searchPathOf(schema)) ?: return
    val request = DataRequest.newSchemaSwitchRequest(client, path, false)

    client.messageBus.dataProducer.processRequest(request)
    // Waits for the switch to finish so later requests run against the new schema.
    request.promise.await()
  }

  private fun completeCancel(finished: CompletableDeferred<Unit>, result: Void?) {
    finished.complete(Unit)
  }

  private fun failCancel(finished: CompletableDeferred<Unit>, error: Throwable) {
    // The cause is dropped; the caller only sees a fixed expected-error message.
    finished.completeExceptionally(McpExpectedError("Attempt to cancel query has failed"))
  }

  private fun completeWithResult(
    finished: CompletableDeferred<McpToolCallResult>,
    toolset: DatabaseToolset,
    project: Project,
    resultColumns: List<GridColumn>,
    resultRows: List<GridRow>,
    result: Void?,
  ) {
    finished.complete(McpToolCallResult.text(toolset.renderQueryResult(project, resultColumns, resultRows)))
  }

  private fun completeWithFailure(finished: CompletableDeferred<McpToolCallResult>, error: Throwable) {
    // The failure is turned into an error result, not an exception, so the deferred always
    // completes normally.
    finished.complete(McpToolCallResult.error("Attempt to execute query has failed: ${error.message}"))
  }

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

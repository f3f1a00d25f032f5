package com.intellij.database.mcp.toolsets

import com.intellij.database.Dbms
import com.intellij.database.console.client.VisibleDatabaseSessionClient
import com.intellij.database.dataSource.DataSourceSchemaMapping
import com.intellij.database.dataSource.LocalDataSource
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
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.RawDataSource
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.psi.DataSourceManager
import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.settings.CsvSettings
import com.intellij.database.util.DbImplUtil
import com.intellij.database.util.DbImplUtilCore
import com.intellij.database.util.DbSqlUtilCore
import com.intellij.database.util.ObjectPaths
import com.intellij.database.util.Out
import com.intellij.mcpserver.McpExpectedError
import com.intellij.mcpserver.McpToolCallResult
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.mcpFail
import com.intellij.mcpserver.project
import com.intellij.ml.llm.sql.consent.ConsentContext
import com.intellij.ml.llm.sql.consent.DbOperationType
import com.intellij.ml.llm.sql.consent.askDbOperationConsent
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.sql.database.SqlDataSource
import com.intellij.util.io.await
import java.util.stream.IntStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext

class DatabaseToolset : McpToolset {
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

    val extractedData = extractData(extractionConfig, columns, dataExtractor, rows)
    return extractedData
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
    val source = facade.findDataSource(id) ?: mcpFail(message = "Couldn't find connection with specified id")
    return source
  }

  private suspend fun findDataSource(id: String): RawDataSource = findDbDataSource(id).getDelegateDataSource()

  private fun DataSourceManager<*>.dataSourcesOf(): Iterable<RawDataSource> {
    return getDataSources()
  }

  private fun RawDataSource.toConnectionInfo(): DatabaseConnectionInfo = DatabaseConnectionInfo(
    uniqueId = uniqueId,
    name = name,
    displayName = dbms.displayName,
    driverName = (this as? LocalDataSource)?.getDatabaseDriver()?.name ?: "",
    sqlSource = this is SqlDataSource,
    readOnly = (this as? LocalDataSource)?.isReadOnly ?: true,
  )

  private fun isIntrospectedSchema(ds: RawDataSource, it: DasNamespace): Boolean {
    // The cast throws ClassCastException for anything that is not a LocalDataSource, so callers
    // must pass one.
    return DataSourceSchemaMapping.isIntrospected((ds as LocalDataSource).getIntrospectionScope(), it)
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

  private fun completeCancel(finished: CompletableDeferred<Unit>, it: Void?) {
    finished.complete(Unit)
  }

  private fun failCancel(finished: CompletableDeferred<Unit>, it: Throwable) {
    // The cause is dropped; the caller only sees a fixed expected-error message.
    finished.completeExceptionally(McpExpectedError("Attempt to cancel query has failed"))
  }

  private fun completeWithResult(
    finished: CompletableDeferred<McpToolCallResult>,
    toolset: DatabaseToolset,
    project: Project,
    resultColumns: List<GridColumn>,
    resultRows: List<GridRow>,
    it: Void?,
  ) {
    finished.complete(McpToolCallResult.text(toolset.renderQueryResult(project, resultColumns, resultRows)))
  }

  private fun completeWithFailure(finished: CompletableDeferred<McpToolCallResult>, it: Throwable) {
    // The failure is turned into an error result, not an exception, so the deferred always
    // completes normally.
    finished.complete(McpToolCallResult.error("Attempt to execute query has failed: ${it.message}"))
  }
}

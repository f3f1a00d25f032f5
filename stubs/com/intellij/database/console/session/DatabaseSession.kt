// Stand-in for the host's database sessions: one per data source, each with its own JDBC
// connection, running the requests handed to it one at a time and keeping the list of its work.
package com.intellij.database.console.session

import com.intellij.database.access.DatabaseCredentialsUi
import com.intellij.database.console.client.VisibleDatabaseSessionClient
import com.intellij.database.dataSource.connection.DGDepartment
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.datagrid.DataMessageBus
import com.intellij.database.datagrid.DataProducer
import com.intellij.database.datagrid.DataRequest
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridRow
import com.intellij.database.util.SearchPath
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposable
import java.sql.Connection
import java.sql.Statement
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class DatabaseSession(val id: Long, private val dataSource: LocalDataSource) : DataRequest.OwnerEx, DataProducer {
  class State {
    enum class WorkState { RUNNING, CANCELLING, FINISHED }
    enum class WorkStatusType { UNKNOWN, SUCCESS, ERROR, CANCELLED }

    class WorkStatus(@Volatile var type: WorkStatusType = WorkStatusType.UNKNOWN)

    class Work(val request: DataRequest) {
      private val startedAt = System.currentTimeMillis()
      @Volatile private var finishedAt: Long? = null
      @Volatile var state = WorkState.RUNNING
      val status = WorkStatus()
      val timeSpentMs: Long get() = (finishedAt ?: System.currentTimeMillis()) - startedAt

      fun finish(type: WorkStatusType) {
        status.type = if (state == WorkState.CANCELLING) WorkStatusType.CANCELLED else type
        finishedAt = System.currentTimeMillis()
        state = WorkState.FINISHED
      }
    }

    val work = CopyOnWriteArrayList<Work>()
  }

  val state = State()
  override val messageBus = DataMessageBus(this)
  private val executor = Executors.newSingleThreadExecutor { Thread(it, "database session $id").apply { isDaemon = true } }
  private val connection: Connection by lazy { dataSource.connect() }
  @Volatile private var running: Pair<State.Work, Statement>? = null

  override fun processRequest(request: DataRequest) {
    if (request is DataRequest.Cancel) return cancel(request)
    val work = State.Work(request).also { state.work += it }
    executor.execute {
      try {
        when (request) {
          is DataRequest.SchemaSwitchRequest -> switchTo(request.path)
          is DataRequest.QueryRequest -> query(work, request)
          is DataRequest.Cancel -> Unit
        }
        work.finish(State.WorkStatusType.SUCCESS)
        request.promise.setResult(null)
      }
      catch (e: Exception) {
        work.finish(State.WorkStatusType.ERROR)
        request.promise.setError(e)
      }
    }
  }

  private fun query(work: State.Work, request: DataRequest.QueryRequest) {
    (request.owner as? VisibleDatabaseSessionClient)?.let { switchTo(it.searchPath) }
    val consumers = (request.owner as DataRequest.OwnerEx).messageBus.consumers
    connection.createStatement().use { statement ->
      running = work to statement
      try {
        if (!statement.execute(request.query)) return
        statement.resultSet.use { resultSet ->
          val meta = resultSet.metaData
          val columns = (1..meta.columnCount).map { GridColumn(meta.getColumnLabel(it)) }
          val rows = generateSequence { if (resultSet.next()) GridRow(columns.indices.map { resultSet.getObject(it + 1) }) else null }
            .take(request.pageSize).toList()
          consumers.forEach { it.setColumns(columns) }
          consumers.forEach { it.addRows(rows) }
        }
      }
      finally {
        running = null
      }
    }
  }

  /** Makes the first schema of the path the connection's current one. */
  private fun switchTo(path: SearchPath) {
    val schema = path.elements.firstOrNull()?.name ?: return
    if (LocalDataSource.databasesAreCatalogs(connection.metaData)) connection.catalog = schema else connection.schema = schema
  }

  private fun cancel(request: DataRequest.Cancel) {
    try {
      running?.let { (work, statement) ->
        work.state = State.WorkState.CANCELLING
        statement.cancel()
      }
      request.promise.setResult(null)
    }
    catch (e: Exception) {
      request.promise.setError(e)
    }
  }
}

object DatabaseSessionManager {
  private data class Key(val project: Project, val dataSourceId: String)

  private val ids = AtomicLong()
  private val sessions = ConcurrentHashMap<Key, DatabaseSession>()

  fun getSession(project: Project, dataSource: LocalDataSource): DatabaseSession =
    sessions.computeIfAbsent(Key(project, dataSource.uniqueId)) { DatabaseSession(ids.incrementAndGet(), dataSource) }

  fun getSessions(project: Project, dataSource: LocalDataSource): List<DatabaseSession> =
    listOfNotNull(sessions[Key(project, dataSource.uniqueId)])

  fun getExactSession(project: Project, id: Long): DatabaseSession? =
    sessions.entries.find { it.key.project === project && it.value.id == id }?.value

  fun getFacade(
    project: Project,
    dataSource: LocalDataSource,
    credentials: DatabaseCredentialsUi?,
    searchPath: SearchPath,
    forceNewSession: Boolean,
    parentDisposable: Disposable?,
    department: DGDepartment,
  ): SessionFacade = SessionFacade(searchPath)

  class SessionFacade(private val searchPath: SearchPath) {
    fun client(session: DatabaseSession): VisibleDatabaseSessionClient = VisibleDatabaseSessionClient(session, searchPath)
  }
}

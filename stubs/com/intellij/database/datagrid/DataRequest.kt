// Stand-in for the host's data requests: a query, a schema switch or a cancellation that a session
// runs, each with a promise that settles when it is done, and the columns and rows that a query hands
// to the consumers of its owner's message bus.
package com.intellij.database.datagrid

import com.intellij.database.console.session.DatabaseSession
import com.intellij.database.util.SearchPath
import com.intellij.util.io.AsyncPromise
import java.util.concurrent.CopyOnWriteArrayList

class GridColumn(val name: String)

class GridRow(val values: List<Any?>)

/** Takes what a query hands on. */
interface DataConsumer {
  fun setColumns(columns: List<GridColumn>)
  fun addRows(rows: List<GridRow>)
}

interface DataProducer {
  fun processRequest(request: DataRequest)
}

class DataMessageBus(val dataProducer: DataProducer) {
  val consumers = CopyOnWriteArrayList<DataConsumer>()

  fun addConsumer(consumer: DataConsumer) {
    consumers += consumer
  }
}

sealed class DataRequest(val owner: Owner) {
  val promise = AsyncPromise<Void?>()

  interface Owner

  /** An owner whose message bus takes the results. */
  interface OwnerEx : Owner {
    val messageBus: DataMessageBus
  }

  class QueryRequest(owner: OwnerEx, val query: String, val pageSize: Int) : DataRequest(owner)

  class SchemaSwitchRequest(owner: Owner, val path: SearchPath) : DataRequest(owner)

  /** Cancels the statement that the session is running. */
  class Cancel(val session: DatabaseSession) : DataRequest(session)

  companion object {
    /** A query that hands on at most [pageSize] rows. */
    fun newRequest(owner: OwnerEx, query: String, firstRow: Int, resultSetIndex: Int, pageSize: Int, timeoutSec: Int, flags: Int): QueryRequest =
      QueryRequest(owner, query, pageSize)

    fun newSchemaSwitchRequest(owner: Owner, path: SearchPath, userInitiated: Boolean): SchemaSwitchRequest =
      SchemaSwitchRequest(owner, path)
  }
}

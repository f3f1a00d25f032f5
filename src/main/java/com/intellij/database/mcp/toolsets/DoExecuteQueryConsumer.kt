package com.intellij.database.mcp.toolsets

import com.intellij.database.datagrid.DataConsumer
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridRow

/**
 * Collects the columns and rows of a query that the client's message bus hands on.
 */
class DoExecuteQueryConsumer(
  private val resultColumns: MutableList<GridColumn>,
  private val resultRows: MutableList<GridRow>,
) : DataConsumer {
  /**
   * Each call replaces the columns, while rows keep accumulating across calls.
   */
  override fun setColumns(columns: List<GridColumn>) {
    resultColumns.clear()
    resultColumns += columns
  }

  /**
   * Rows from every call are appended; nothing here clears them.
   */
  override fun addRows(rows: List<GridRow>) {
    resultRows += rows
  }
}

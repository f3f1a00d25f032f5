// Stand-in for the host's connection test: opens a real JDBC connection and reports the DBMS,
// its version and the driver, or the error that the DBMS gives.
package com.intellij.database.dataSource.ui

import com.intellij.database.access.DatabaseCredentialsUi
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.util.ErrorHandler
import com.intellij.openapi.project.Project
import com.intellij.util.ThreeState
import java.sql.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DataSourceTestConnectionManager {
  class TestConnectionResult(val connectionInfo: String?)

  class ProcessedResult(val state: ThreeState, val dataSourceInfo: String, val summary: String)

  companion object {
    suspend fun performTestConnection(
      project: Project,
      dataSource: LocalDataSource,
      credentials: DatabaseCredentialsUi,
      errorHandler: ErrorHandler,
      interactive: Boolean,
    ): TestConnectionResult = withContext(Dispatchers.IO) {
      try {
        dataSource.connect().use {
          val meta = it.metaData
          TestConnectionResult("DBMS: ${meta.databaseProductName} (ver. ${meta.databaseProductVersion})\n" +
                               "Driver: ${meta.driverName} (ver. ${meta.driverVersion})")
        }
      }
      catch (e: SQLException) {
        errorHandler.addError(e.message ?: e.toString())
        TestConnectionResult(null)
      }
    }

    fun processTestConnectionResult(result: TestConnectionResult, dataSource: LocalDataSource, errorHandler: ErrorHandler): ProcessedResult =
      if (result.connectionInfo != null && errorHandler.errors.isEmpty()) ProcessedResult(ThreeState.NO, result.connectionInfo, "Succeeded")
      else ProcessedResult(ThreeState.YES, result.connectionInfo.orEmpty(),
                           "Connection to ${dataSource.name} failed: ${errorHandler.errors.joinToString("\n")}")
  }
}

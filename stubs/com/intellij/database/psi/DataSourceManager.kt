// Stand-in for the host's data source managers and the lookup of a data source by id, over the
// project's data source settings.
package com.intellij.database.psi

import com.intellij.database.dataSource.DataSourceStorage
import com.intellij.database.model.RawDataSource
import com.intellij.openapi.project.Project

class DataSourceManager<T : RawDataSource>(private val dataSources: List<T>) {
  fun getDataSources(): List<T> = dataSources

  companion object {
    /** One manager for the live data sources and one for the DDL data sources. */
    fun getManagers(project: Project): List<DataSourceManager<*>> =
      DataSourceStorage.of(project).let { listOf(DataSourceManager(it.local), DataSourceManager(it.ddl)) }
  }
}

class DbDataSource(val delegateDataSource: RawDataSource)

class DbPsiFacade private constructor(private val project: Project) {
  fun findDataSource(id: String): DbDataSource? =
    DataSourceStorage.of(project).all.find { it.uniqueId == id }?.let { DbDataSource(it) }

  companion object {
    fun getInstance(project: Project): DbPsiFacade = DbPsiFacade(project)
  }
}

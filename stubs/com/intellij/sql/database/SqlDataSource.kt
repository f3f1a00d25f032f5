// Stand-in for the host's DDL data source: a set of DDL files with no live connection. The files are
// not parsed, as the host's SQL parser is not rebuilt, so its model is empty.
package com.intellij.sql.database

import com.intellij.database.Dbms
import com.intellij.database.dataSource.DataSourceSettings
import com.intellij.database.model.RawDataSource
import com.intellij.database.model.basic.BasicModel

class SqlDataSource(private val settings: DataSourceSettings) : RawDataSource {
  override val uniqueId: String get() = settings.id
  override val name: String get() = settings.name
  override val dbms: Dbms = Dbms.of(settings.dbms.orEmpty())
  override val version: String get() = ""
  override val model: BasicModel = BasicModel(emptyList(), BasicModel.JDBC_META_MODEL)
}

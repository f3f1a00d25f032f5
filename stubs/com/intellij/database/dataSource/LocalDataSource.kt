// Stand-in for the host's live data source: a JDBC connection's settings, and the model read over
// JDBC metadata when first used.
package com.intellij.database.dataSource

import com.intellij.database.Dbms
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.RawDataSource
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicNamespace
import com.intellij.database.model.basic.BasicNode
import java.sql.Connection
import java.sql.DatabaseMetaData
import java.sql.DriverManager
import java.sql.ResultSet

class DatabaseDriver(val name: String)

class LocalDataSource(private val settings: DataSourceSettings) : RawDataSource {
  override val uniqueId: String get() = settings.id
  override val name: String get() = settings.name
  override val dbms: Dbms = Dbms.of(settings.dbms ?: settings.url!!)
  val isReadOnly: Boolean get() = settings.readOnly
  override val version: String by lazy { connect().use { it.metaData.databaseProductVersion } }
  override val model: BasicModel by lazy { connect().use { readModel(it.metaData) } }

  /** The JDBC driver that takes this URL, or null when none does. */
  fun getDatabaseDriver(): DatabaseDriver? = runCatching { DriverManager.getDriver(settings.url) }.getOrNull()
    ?.let { DatabaseDriver("${it.javaClass.name} ${it.majorVersion}.${it.minorVersion}") }

  fun getIntrospectionScope(): List<String> = settings.schemas

  fun connect(): Connection = DriverManager.getConnection(settings.url, settings.user, settings.password)

  /** Every schema of the server, with the tables, views and columns of those in scope. */
  private fun readModel(meta: DatabaseMetaData): BasicModel {
    // A server whose databases are catalogs (MySQL, MariaDB) shows them as schemas.
    val byCatalog = databasesAreCatalogs(meta)
    val schemas = (if (byCatalog) meta.catalogs else meta.schemas).use { rows(it) { getString(1) } }
      .map { BasicNamespace(it, ObjectKind.SCHEMA, null) }
    for (schema in schemas.filter { DataSourceSchemaMapping.isIntrospected(getIntrospectionScope(), it) }) {
      val (catalog, schemaPattern) = if (byCatalog) schema.name to null else null to schema.name
      val tables = meta.getTables(catalog, schemaPattern, "%", arrayOf("TABLE", "VIEW")).use {
        rows(it) { BasicNode(getString("TABLE_NAME"), if (getString("TABLE_TYPE") == "VIEW") ObjectKind.VIEW else ObjectKind.TABLE, schema) }
      }.associateBy { it.name }
      meta.getColumns(catalog, schemaPattern, "%", "%").use {
        rows(it) {
          val table = tables[getString("TABLE_NAME")] ?: return@rows
          val notNull = if (getInt("NULLABLE") == DatabaseMetaData.columnNoNulls) " NOT NULL" else ""
          BasicNode(getString("COLUMN_NAME"), ObjectKind.COLUMN, table, getString("TYPE_NAME") + notNull)
        }
      }
    }
    return BasicModel(schemas, BasicModel.JDBC_META_MODEL)
  }

  companion object {
    /** Whether the server's databases are catalogs with no schemas in them, as in MySQL and MariaDB. */
    fun databasesAreCatalogs(meta: DatabaseMetaData): Boolean = meta.schemas.use { !it.next() }
  }

  private fun <T> rows(resultSet: ResultSet, read: ResultSet.() -> T): List<T> =
    generateSequence { if (resultSet.next()) resultSet.read() else null }.toList()
}

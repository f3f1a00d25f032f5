// Stand-in for the host's database helpers: page size, script builders, search paths and dialects.
package com.intellij.database.util

import com.intellij.database.Dbms
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.model.DasObject
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.RawDataSource
import com.intellij.sql.dialects.SqlLanguageDialect

/** Builds script text for a DBMS; names are quoted as the DBMS quotes them. */
class ScriptBuilder(private val dbms: Dbms) {
  fun quote(name: String): String = dbms.quote + name.replace("${dbms.quote}", "${dbms.quote}${dbms.quote}") + dbms.quote
}

class DatabaseDialect(val dbms: Dbms)

object DbImplUtilCore {
  /** Rows of a result that a query hands on when no other count is given. */
  fun getPageSize(dbms: Dbms): Int = 500

  fun createBuilderForUIExec(dbms: Dbms, context: DasObject): ScriptBuilder = ScriptBuilder(dbms)

  /** The schema that holds the object. */
  fun getSearchPathObject(dialect: DatabaseDialect, obj: DasObject): DasObject? =
    generateSequence(obj) { it.dasParent }.find { it.kind == ObjectKind.SCHEMA }
}

object DbImplUtil {
  fun getDatabaseDialect(dbms: Dbms): DatabaseDialect = DatabaseDialect(dbms)

  /** The path to switch to before a request runs; the session switches automatically. */
  fun getAutoSwitchPath(dataSource: LocalDataSource, path: SearchPath): SearchPath? = path.takeIf { it.elements.isNotEmpty() }
}

object DbSqlUtilCore {
  /** The SQL dialect of the data source's DBMS, or null for a DBMS that has none here. */
  fun getSqlDialect(dataSource: RawDataSource): SqlLanguageDialect? =
    dataSource.dbms.takeIf { it != Dbms.UNKNOWN }?.let { SqlLanguageDialect(it) }
}

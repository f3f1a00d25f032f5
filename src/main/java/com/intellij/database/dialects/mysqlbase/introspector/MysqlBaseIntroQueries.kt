/*
 * Builds and runs the catalog queries that read a MySQL-family server (MySQL, MariaDB, MemSQL,
 * TiDB) through a caller-supplied DBTransaction. Most methods assemble SQL text and change the
 * selected columns by dbms and server version. They can append an optional `in (?, ...)` name
 * filter, then hand each result row, mapped into one of the nested row classes, to an action
 * callback through processList. The retrieve* methods return a single value, row or list instead.
 * Bind parameters must be built in the same order as the placeholders appear: the schema name or
 * names first, then each filter's names in the order its condition appears in the SQL. Version
 * checks mostly go through getProperVersion, which treats an unrecognised version as newest.
 * Several queries pass an exception handler that recognises permission or feature errors by their
 * message text.
 */
package com.intellij.database.dialects.mysqlbase.introspector

import com.intellij.database.Dbms
import com.intellij.database.dialects.base.introspector.BaseIntroQueries
import com.intellij.database.dialects.base.introspector.IntrospectionQueryContext
import com.intellij.database.dialects.mysqlbase.MysqlBaseDbms
import com.intellij.database.dialects.mysqlbase.MysqlBaseUtils
import com.intellij.database.dialects.mysqlbase.model.MysqlBaseEvent
import com.intellij.database.dialects.mysqlbase.model.MysqlBaseRoot
import com.intellij.database.dialects.mysqlbase.model.MysqlBaseRoutine
import com.intellij.database.dialects.mysqlbase.model.MysqlBaseSchema
import com.intellij.database.dialects.mysqlbase.model.MysqlBaseTable
import com.intellij.database.dialects.mysqlbase.model.MysqlBaseTrigger
import com.intellij.database.dialects.mysqlbase.model.MysqlBaseView
import com.intellij.database.layoutedQueries.DBTransaction
import com.intellij.database.model.DasRoutine
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicNamedElement
import com.intellij.database.model.basic.BasicRoot
import com.intellij.database.model.basic.BasicSchema
import com.intellij.database.remote.jdba.core.Layouts
import com.intellij.database.remote.jdba.exceptions.DBException
import com.intellij.database.remote.jdba.sql.SqlQuery
import com.intellij.database.script.generator.NamingServices
import com.intellij.database.util.Version
import com.intellij.database.util.common.StringFun
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import java.math.BigDecimal
import java.sql.Timestamp
import kotlin.jvm.JvmField
import org.intellij.lang.annotations.Language

/**
 * Only stateless query builders sit on top of BaseIntroQueries, and every method takes the
 * transaction to run on, so one instance can serve calls for different schemas in any order.
 */
class MysqlBaseIntroQueries(parentContext: IntrospectionQueryContext) : BaseIntroQueries(parentContext) {

  private val logger = Logger.getInstance(MysqlBaseIntroQueries::class.java)

  /**
   * Row of information_schema.collations. is_default is computed in SQL by comparing the
   * lowercased YES/NO text with 'yes', so it arrives as a boolean.
   */
  class Collation {
    @JvmField var collation_name: String = ""
    @JvmField var character_set_name: String? = null
    @JvmField var is_default = false
  }

  /**
   * Row of information_schema.schemata; default_collation_name may be null.
   */
  class Schema {
    @JvmField var schema_name: String = ""
    @JvmField var default_collation_name: String? = null
  }

  /**
   * Row of the tables/views left join in processTablesAndViews; view_definer comes only from rows
   * matched in information_schema.views, so base tables get null there.
   */
  class Table {
    @JvmField var table_name: String = ""
    @JvmField var table_type: String = ""
    @JvmField var table_comment: String? = null
    @JvmField var engine: String? = null
    @JvmField var table_collation: String? = null
    @JvmField var create_options: String = ""
    @JvmField var view_definer: String? = null
  }

  /**
   * generation_expression is selected as a literal null on servers without generated columns (see
   * hasGeneratedExpression), so null does not by itself mean the column is not generated.
   */
  class Column {
    @JvmField var ordinal_position: Short = 0
    @JvmField var column_name: String = ""
    @JvmField var column_type: String = ""
    @JvmField var column_default: String? = null
    @JvmField var generation_expression: String? = null
    @JvmField var table_name: String = ""
    @JvmField var column_comment: String? = null
    @JvmField var is_nullable: String? = null
    @JvmField var extra: String? = null
    @JvmField var collation_name: String? = null
  }

  /**
   * The query that fills this sets no order, so consumers that need partition order must sort by
   * partition_ordinal_position and subpartition_ordinal_position.
   */
  class Subpartition {
    @JvmField var table_name: String = ""
    @JvmField var partition_name: String = ""
    @JvmField var subpartition_name: String = ""
    @JvmField var partition_ordinal_position: Short = 0
    @JvmField var subpartition_ordinal_position: Short = 0
    @JvmField var partition_method: String = ""
    @JvmField var subpartition_method: String = ""
    @JvmField var partition_expression: String = ""
    @JvmField var subpartition_expression: String? = null
    @JvmField var partition_description: String? = null
    @JvmField var partition_comment: String? = null
  }

  /**
   * is_proc is computed as Routine_type = 'PROCEDURE', so false means a function grant.
   */
  class RoutineGrant {
    @JvmField var Host: String = ""
    @JvmField var User: String = ""
    @JvmField var Routine_name: String = ""
    @JvmField var Proc_priv: String = ""
    @JvmField var is_proc = true
  }

  /**
   * Also reused by processServerGrants, whose query selects no table_schema column.
   */
  class SchemaGrant {
    @JvmField var grantee: String = ""
    @JvmField var table_schema: String = ""
    @JvmField var privilege_type: String = ""
    @JvmField var is_grantable: String = ""
  }

  /**
   * An empty column_name marks a table-level privilege taken from table_privileges; a non-empty
   * one is a column privilege.
   */
  class ColumnGrant {
    @JvmField var grantee: String = ""
    @JvmField var table_name: String = ""
    @JvmField var column_name: String = ""
    @JvmField var privilege_type: String = ""
    @JvmField var is_grantable: String = ""
  }

  /**
   * Filled from mysql.role_edges, mysql.roles_mapping or information_schema.applicable_roles
   * depending on server and on which query succeeds; the MariaDB queries select null or nothing
   * for from_host.
   */
  class RoleGrant {
    @JvmField var from_host: String = ""
    @JvmField var from_user: String = ""
    @JvmField var to_host: String = ""
    @JvmField var to_user: String = ""
    @JvmField var with_admin_option: String = ""
  }

  /**
   * The limit columns are kept as strings. is_role receives whichever version-dependent expression
   * processUsers selects: is_role, account_locked or the constant 'N'.
   */
  class User {
    @JvmField var Host: String = ""
    @JvmField var User: String = ""
    @JvmField var ssl_type: String = ""
    @JvmField var ssl_cipher: String = ""
    @JvmField var x509_issuer: String = ""
    @JvmField var x509_subject: String = ""
    @JvmField var max_questions: String = ""
    @JvmField var max_updates: String = ""
    @JvmField var max_connections: String = ""
    @JvmField var max_user_connections: String = ""
    @JvmField var plugin: String = ""
    @JvmField var is_role: String = ""
  }

  /**
   * enforced is computed by the query: compared with 'YES' only on non-MariaDB servers with check
   * support, otherwise the literal false.
   */
  class Constraint {
    @JvmField var constraint_name: String = ""
    @JvmField var constraint_schema: String = ""
    @JvmField var table_name: String = ""
    @JvmField var constraint_type: String = ""
    @JvmField var enforced = true
  }

  /**
   * table_name and column_level come from the server only on MariaDB (column_level from 10.5.10);
   * elsewhere the query selects null and false for them.
   */
  class CheckConstraint {
    @JvmField var constraint_name: String = ""
    @JvmField var table_name: String = ""
    @JvmField var check_clause: String? = null
    @JvmField var column_level: Boolean = false
  }

  /**
   * table_name is selected only on MariaDB; other servers return null for it.
   */
  class ForeignKey {
    @JvmField var constraint_name: String = ""
    @JvmField var table_name: String = ""
    @JvmField var match_option: String? = null
    @JvmField var update_rule: String = ""
    @JvmField var delete_rule: String = ""
  }

  /**
   * Only key columns with a referenced column are loaded, so each row is a foreign-key column and
   * the referenced_* fields name its target.
   */
  class ConstraintColumn {
    @JvmField var constraint_name: String = ""
    @JvmField var table_name: String = ""
    @JvmField var column_name: String = ""
    @JvmField var referenced_table_schema: String? = null
    @JvmField var referenced_table_name: String? = null
    @JvmField var referenced_column_name: String? = null
  }

  /**
   * One row per index key part. In MySQL 8 a functional key part has a null column_name and an
   * expression. index_comment and expression are literal nulls on servers that lack them.
   */
  class IndexColumn {
    @JvmField var table_name: String = ""
    @JvmField var index_name: String = ""
    @JvmField var index_comment: String? = null
    @JvmField var index_type: String? = null
    @JvmField var non_unique = false
    @JvmField var column_name: String? = null
    @JvmField var sub_part: Int? = null
    @JvmField var expression: String? = null
    @JvmField var collation: String? = null
  }

  /**
   * processTriggers selects every field except action_statement. processTriggerSources selects
   * only trigger_name, event_object_table and action_statement.
   */
  class Trigger {
    @JvmField var trigger_name: String = ""
    @JvmField var event_manipulation: String = ""
    @JvmField var event_object_table: String = ""
    @JvmField var action_statement: String? = null
    @JvmField var action_timing: String? = null
    @JvmField var definer: String? = null
  }

  class View {
    @JvmField var table_name: String = ""
    @JvmField var view_definition: String? = null
  }

  /**
   * sql_data_access and security_type keep only the first character of the server text, cut in SQL
   * (for example 'CONTAINS SQL' gives 'C' and 'DEFINER' gives 'D'). processRoutineSources selects
   * only routine_name and routine_definition.
   */
  class Routine {
    @JvmField var routine_name: String = ""
    @JvmField var routine_type: String = ""
    @JvmField var routine_definition: String? = null
    @JvmField var routine_comment: String? = null
    @JvmField var dtd_identifier: String = ""
    @JvmField var definer: String? = null
    @JvmField var is_deterministic = true
    @JvmField var sql_data_access: Char = 'N'
    @JvmField var security_type: Char = 'I'
  }

  class Parameter {
    @JvmField var specific_name: String = ""
    @JvmField var ordinal_position: Short = 0
    @JvmField var parameter_name: String = ""
    @JvmField var parameter_mode: String = ""
    @JvmField var dtd_identifier: String = ""
  }

  /**
   * starts holds the start time or, for one-time events, execute_at, both cast to text. recurring
   * and preserve are comparisons made in the query.
   */
  class Event {
    @JvmField var event_name: String = ""
    @JvmField var event_comment: String? = null
    @JvmField var definer: String? = null
    @JvmField var recurring = false
    @JvmField var interval_value: String? = null
    @JvmField var interval_field: String? = null
    @JvmField var starts: String? = null
    @JvmField var ends: String? = null
    @JvmField var status: String? = null
    @JvmField var preserve: Boolean? = null
    @JvmField var last_executed: Timestamp? = null

    @JvmField var event_definition: String? = null
  }

  /**
   * auto_increment is the table's next counter value; BigDecimal can hold values beyond Long's
   * range, such as large unsigned bigint counters.
   */
  class AutoIncValue {
    @JvmField var table_name: String = ""
    @JvmField var auto_increment: BigDecimal = BigDecimal.ONE
  }

  /**
   * Either field may stay null, because retrieveAuthInfo selects only the variables that exist on
   * the given server version.
   */
  class AuthInfo(
    @JvmField var default_plugin: String? = null,
    @JvmField var policy: String? = null
  )

  /**
   * Reads the global lower_case_table_names setting; the result is null if the query yields no
   * value.
   */
  fun retrieveCasing(transaction: DBTransaction): Int? {
    val query = "select @@GLOBAL.lower_case_table_names"
    return retrieveOne(transaction, Int::class.javaObjectType, query, null)
  }

  /**
   * For MemSQL returns a fixed pair without querying. Otherwise it selects both system variables
   * in one row, giving [value of engVar, value of tmpEngVar]. Both names are pasted into the SQL
   * unquoted, so they must be plain variable names.
   */
  fun retrieveDefaultEngines(transaction: DBTransaction, dbms: Dbms, engVar: String, tmpEngVar: String): Array<String>? {
    if (dbms == Dbms.MEMSQL) {
      return Array(2) { "MemSQL" }
    }
    val layout = Layouts.rowOf(Layouts.arrayOf(2, String::class.java))
    val query = "select @@" + engVar + ", @@" + tmpEngVar
    return transaction.retrieve(
      layout,
      query
    ) as Array<String>?
  }

  /**
   * Checks run newest first. 8.1 and later select only authentication_policy, so default_plugin
   * stays null. 8.0.27 up to 8.1 select both, and older servers select only the default plugin.
   * For example, 8.0.30 fails the 8.1 check and passes the 8.0.27 check.
   */
  fun retrieveAuthInfo(transaction: DBTransaction, version: Version): AuthInfo? {
    val query = if (version.isOrGreater(8, 1))
      "select @@authentication_policy as policy"
    else if (version.isOrGreater(8, 0, 27))
      "select @@default_authentication_plugin as default_plugin, @@authentication_policy as policy"
    else
      "select @@default_authentication_plugin as default_plugin"

    val layout = Layouts.rowOf(Layouts.structOf(AuthInfo::class.java))
    return transaction.retrieve(
      layout,
      query,
      null
    ) as AuthInfo?
  }

  /**
   * MariaDB's old_passwords: 0 maps to the native plugin and 1 to the old one. Any other value,
   * including null, gives null.
   */
  fun retrieveDefaultAuthPluginForMaria(transaction: DBTransaction): String? {
    val query = "select @@old_passwords"

    val oldPasswords = retrieveOne(transaction, Int::class.javaObjectType, query, null)
    return when (oldPasswords) {
      0 -> "mysql_native_password"
      1 -> "mysql_old_password"
      else -> null
    }
  }

  /**
   * One row of the union in queryAllMajorNames. Rows are ordered by schema_name only, so names
   * within one schema come in no guaranteed order.
   */
  class OneMajorName {
    @JvmField var schema_name = ""
    @JvmField var major_name = ""
    @JvmField var major_kind = '\u0000' // T, V, R or E
    @JvmField var routine_kind = '\u0000' // P or F for routines
  }

  /**
   * #SCHEMAS occurs once in each of the three union branches, so the bind array is the schema list
   * repeated three times. For example, schemas [a, b] turn each placeholder into '?,?' and bind
   * [a, b, a, b, a, b].
   */
  fun retrieveAllMajorNames(transaction: DBTransaction, schemaNames: Array<String>, action: (OneMajorName) -> Unit) {
    val qSigns = StringFun.replicate("?", schemaNames.size, ",", "null")
    val query = queryAllMajorNames.replace("#SCHEMAS", qSigns)
    val parameters = schemaNames + schemaNames + schemaNames
    processList(
      SqlQuery(query, Layouts.listOf(rowLayout(OneMajorName::class.java))),
      transaction,
      parameters,
      action = action
    )
  }

  /**
   * table_type values ending in TABLE map to 'T' and values ending in VIEW (including SYSTEM VIEW)
   * map to 'V'; any other type gives a null major_kind.
   */
  @Language("SQL") private val queryAllMajorNames: String =
    """
     -- Retrieve All Major Names
     select table_schema as schema_name,
            table_name as major_name,
            case when table_type like '%TABLE' then 'T'
                 when table_type like '%VIEW' then 'V'
                 end as major_kind,
            cast(null as char(1)) as routine_kind
     from information_schema.tables
     where table_schema in ( #SCHEMAS )
     union all
     select routine_schema as schema_name,
            routine_name as major_name,
            'R' as major_kind,
            case when ROUTINE_TYPE like 'P%' then 'P'
                 when ROUTINE_TYPE like 'F%' then 'F'
                 end as routine_kind
     from information_schema.routines
     where routine_schema in ( #SCHEMAS )
     union all
     select event_schema as schema_name,
            event_name as major_name,
            'E' as major_kind,
            cast(null as char(1)) as routine_kind
     from information_schema.events
     where event_schema in ( #SCHEMAS )
     order by 1
     """.trimIndent()

  /**
   * Routine arguments are included only when requested and only on MySQL 5.5 or later. That query
   * contains #SCHEMAS twice, so the schema list is bound twice; the compatible query binds it
   * once.
   */
  fun retrieveAllMinorNames(transaction: DBTransaction, schemaNames: Array<String>, dbms: Dbms, version: Version, withArguments: Boolean, action: (OneMinorName) -> Unit) {
    val includeArguments = withArguments && dbms == Dbms.MYSQL && version.isOrGreater(5, 5)
    val query0 = if (includeArguments)
      queryAllMinorNamesForMysql55
    else
      queryAllMinorNamesCompatible
    val qSigns = StringFun.replicate("?", schemaNames.size, ",", "null")
    val query = query0.replace("#SCHEMAS", qSigns)
    val parameters = if (includeArguments) schemaNames + schemaNames else schemaNames
    processList(
      SqlQuery(query, Layouts.listOf(rowLayout(OneMinorName::class.java))),
      transaction,
      parameters,
      action = action
    )
  }

  /**
   * Returns columns of tables and views only, sorted by schema, table and ordinal position.
   */
  @Language("SQL") private val queryAllMinorNamesCompatible: String =
    """
     -- Retrieve All Minor Names (compatible)
     select T.table_schema as schema_name,
            T.table_name as major_name,
            case when T.table_type like '%TABLE' then 'T'
                 when T.table_type like '%VIEW' then 'V'
                 end as major_kind,
            C.ordinal_position as position,
            cast(null as char(1)) as direction,
            C.column_name as minor_name
     from information_schema.tables T,
          information_schema.columns C
     where T.table_schema in ( #SCHEMAS )
       and T.table_schema = C.table_schema
       and T.table_name = C.table_name
     order by 1,2,4
     """.trimIndent()

  /**
   * Parameter rows use specific_name as major_name with kind 'R'. direction is the first letter of
   * parameter_mode, so IN and INOUT both give 'I'. A function's return row has no mode and gets a
   * null direction.
   */
  @Language("SQL") private val queryAllMinorNamesForMysql55: String =
    """
     -- Retrieve All Minor Names (for Mysql 5.5)
     select T.table_schema as schema_name,
            T.table_name as major_name,
            case when T.table_type like '%TABLE' then 'T'
                 when T.table_type like '%VIEW' then 'V'
                 end as major_kind,
            C.ordinal_position as position,
            cast(null as char(1)) as direction,
            C.column_name as minor_name
     from information_schema.tables T,
          information_schema.columns C
     where T.table_schema in ( #SCHEMAS )
       and T.table_schema = C.table_schema
       and T.table_name = C.table_name
     union all
     select specific_schema as schema_name,
            specific_name as major_name,
            'R' as major_kind,
            ordinal_position as position,
            left(parameter_mode,1) as direction,
            parameter_name as minor_name
     from information_schema.parameters
     where specific_schema in ( #SCHEMAS )
     order by 1,2,4
     """.trimIndent()

  class OneMinorName {
    @JvmField var schema_name: String = ""
    @JvmField var major_name: String = ""
    @JvmField var major_kind: Char = '\u0000'   // T, V or R
    @JvmField var position: Short = 0
    @JvmField var direction: Char = '\u0000'   // first letter of the parameter mode
    @JvmField var minor_name: String = ""
  }

  fun retrieveSchedulerStatus(transaction: DBTransaction, dbms: Dbms): String? {
    if (dbms == Dbms.MEMSQL) return "ON"
    return retrieveOne(transaction, String::class.java, "select @@event_scheduler", null)
  }

  /**
   * Loads every collation, with no filter and no bind parameters, and streams each row to action.
   */
  fun processCollations(transaction: DBTransaction, action: (Collation) -> Unit) {
    val query =
      """
         -- Retrieve Collations
                  select collation_name, character_set_name,
                         lower(is_default) = 'yes' as is_default
                  from information_schema.collations
      """.trimIndent()
    processList(SqlQuery(query, Layouts.listOf(rowLayout(Collation::class.java))),
                transaction,
                null,
                action = action)

  }

  fun processUsers(transaction: DBTransaction, r: MysqlBaseRoot, userNames: Array<String>?, action: (User) -> Unit) {
    // TiDB reads only Host, User and plugin from mysql.user, with the same optional User filter
    // and the same access-error handler as the general branch.
    if (r.dbms == MysqlBaseDbms.TIDB) {
      val query = "select Host, User, plugin from mysql.user where ${userFragmentCondition(userNames)}"
      val exceptionHandler = { ex: DBException -> isDenied(ex) }
      processList(SqlQuery(query, Layouts.listOf(rowLayout(User::class.java))),
                  transaction, userNames, exceptionHandler, action = action)
    }
    else {
      val v = r.getProperVersion()
      // MariaDB 10.0.5 and later expose a real is_role column. Other servers from version 8 select
      // account_locked under the alias is_role. Everything else selects the constant 'N'.
      val isRoleColumn = when {
        r.dbms == Dbms.MARIA && v.isOrGreater(10, 0, 5) -> "is_role"
        r.dbms != Dbms.MARIA -> if (v.isOrGreater(8)) "account_locked is_role" else "'N' is_role"
        else -> "'N' is_role"
      }
      // The plugin column is added only from 5.5; on older servers the select list ends with the
      // is_role expression.
      val pluginAuth = if (v.less(5, 5)) "" else ", plugin"
      val query =
        """
          -- Retrieve Users
          select Host, User,
                 ssl_type, ssl_cipher, x509_issuer, x509_subject,
                 max_questions, max_updates, max_connections, max_user_connections$pluginAuth, $isRoleColumn
          from mysql.user
          where ${userFragmentCondition(userNames)}
        """.trimIndent()
      // userNames are bound to the User in-list; null turns the condition into 'true' and loads
      // every account.
      val exceptionHandler = { ex: DBException -> isDenied(ex) }

      processList(SqlQuery(query, Layouts.listOf(rowLayout(User::class.java))),
                  transaction, userNames, exceptionHandler, action = action)
    }
  }

  /**
   * Matches the message text case-insensitively against 'denied' or 'unknown database'; a null
   * message is treated as empty and gives false.
   */
  private fun isDenied(it: Throwable): Boolean {
    return it.message.orEmpty().contains("denied", ignoreCase = true) ||
           it.message.orEmpty().contains("unknown database", ignoreCase = true)
  }

  /**
   * ok is captured by the exception handlers below. Any DBException from the first query clears
   * it, and only then does the fallback query on information_schema.applicable_roles run.
   */
  fun processRoleGrants(transaction: DBTransaction, r: MysqlBaseRoot, action: (RoleGrant) -> Unit) {
    var ok = true
    if (r.dbms == Dbms.MARIA) {
      val query =
        """
          -- Retrieve Role Grants (Maria)
          select null from_host, Role from_user, Host to_host, User to_user, Admin_option with_admin_option
          from mysql.roles_mapping order by to_user, to_host
        """.trimIndent()
      // Records the failure and still returns isDenied's verdict for the error.
      val exceptionHandler = { ex: DBException -> ok = false; isDenied(ex) }

      processList(SqlQuery(query, Layouts.listOf(rowLayout(RoleGrant::class.java))),
                  transaction, null, exceptionHandler, action = action)

      // The MariaDB fallback selects no host columns and passes no exception handler, so its
      // errors are not filtered.
      if (!ok) {
        val query1 =
          """
            -- Retrieve Role Grants (Maria attempt B)  
            select role_name from_user, grantee to_user, substr(is_grantable, 1, 1) with_admin_option 
            from information_schema.applicable_roles order by to_user
          """.trimIndent()

        processList(SqlQuery(query1, Layouts.listOf(rowLayout(RoleGrant::class.java))),
                    transaction, null, action = action)
      }
    }
    else {
      val query =
        """
          -- Retrieve Role Grants (MySQL)
          select from_host, from_user, to_host, to_user, with_admin_option 
          from mysql.role_edges order by to_user, to_host
       """.trimIndent()

      val exceptionHandler = { ex: DBException -> ok = false; isDenied(ex) }

      processList(SqlQuery(query, Layouts.listOf(rowLayout(RoleGrant::class.java))),
                  transaction, null, exceptionHandler, action = action)

      if (!ok) {
        val v = r.getProperVersion()
        // The fallback reads role_host and grantee_host from applicable_roles and runs only on
        // 8.0.19 or later; older servers get no role grants when mysql.role_edges fails.
        if (v.isOrGreater(8, 0,19)) {
          val query =
            """
              -- Retrieve Role Grants (MySQL attempt B)  
              select role_host from_host, role_name from_user, grantee_host to_host, grantee to_user, substr(is_grantable, 1, 1) with_admin_option 
              from information_schema.applicable_roles order by to_user, to_host
           """.trimIndent()
          processList(SqlQuery(query, Layouts.listOf(rowLayout(RoleGrant::class.java))),
                      transaction, null, action = action)
        }
      }
    }
  }

  /**
   * The schema name is bound twice, once per union branch. Rows are sorted by table, grantee and
   * privilege, so all grants on one table arrive together, with column and table-level rows mixed.
   */
  fun processColumnGrants(transaction: DBTransaction, sc: MysqlBaseSchema, action: (ColumnGrant) -> Unit) {
    val query =
      """
         -- Retrieve Column Grants  
         select grantee, table_name, column_name, privilege_type, is_grantable
         from information_schema.column_privileges
         where table_schema = ?
         union all
         select grantee, table_name, '' column_name, privilege_type, is_grantable
         from information_schema.table_privileges
         where table_schema = ?
         order by table_name, grantee, privilege_type
       """.trimIndent()
    val parameters = arrayOf(sc.name, sc.name)
    processList(SqlQuery(query, Layouts.listOf(rowLayout(ColumnGrant::class.java))),
                transaction, parameters, action = action)
  }

  fun processRoutineGrants(transaction: DBTransaction, sc: MysqlBaseSchema, action: (RoutineGrant) -> Unit) {
    // TiDB is skipped entirely and no rows reach action.
    if (sc.root?.dbms == MysqlBaseDbms.TIDB) {
      return
    }
    val query =
      """
          -- Retrieve Routine Grants
          select Host, User, Routine_name, Proc_priv, Routine_type = 'PROCEDURE' as is_proc
          from mysql.procs_priv where Db = ? 
      """.trimIndent()
    val parameters = arrayOf(sc.name)
    // Access errors on mysql.procs_priv go to isDenied.
    val exceptionHandler = { ex: DBException -> isDenied(ex) }
    processList(SqlQuery(query, Layouts.listOf(rowLayout(RoutineGrant::class.java))),
                transaction, parameters, exceptionHandler, action = action)
  }

  fun processSchemaGrants(transaction: DBTransaction, action: (SchemaGrant) -> Unit) {
    val query = "select grantee, table_schema, privilege_type, is_grantable from information_schema.schema_privileges"
    processList(SqlQuery(query, Layouts.listOf(rowLayout(SchemaGrant::class.java))),
                transaction, null, action = action)
  }

  /**
   * Server-wide grants reuse SchemaGrant; table_schema is not selected.
   */
  fun processServerGrants(transaction: DBTransaction, action: (SchemaGrant) -> Unit) {
    val query = "select grantee, privilege_type, is_grantable from information_schema.user_privileges"
    processList(SqlQuery(query, Layouts.listOf(rowLayout(SchemaGrant::class.java))),
                transaction, null, action = action)
  }

  /**
   * Unlike the process* methods, this loads every schema into a list before returning.
   */
  fun retrieveSchemas(transaction: DBTransaction):List<Schema> {
    val query =
      """
       -- List Schemas  
       select schema_name, default_collation_name
       from information_schema.schemata
      """.trimIndent()
    return retrieve(
      SqlQuery(query, Layouts.listOf(rowLayout(Schema::class.java))), transaction, null) as List<Schema>

  }

  /**
   * Filters on T.table_name. For example, tableNames [t1, t2] give "T.table_name in (?, ?)" and
   * bind [schema, t1, t2]; null gives 'true' and binds only the schema.
   */
  fun processTablesAndViews(transaction: DBTransaction, sc: MysqlBaseSchema, tableNames: Array<String>?, action: (Table) -> Unit) {
    val query = """
         -- Retrieve Tables and Views
         select T.table_name      as table_name,
                T.table_type      as table_type,
                T.table_comment   as table_comment,
                T.engine          as engine,
                T.table_collation as table_collation,
                T.create_options  as create_options,
                V.definer         as view_definer
         from information_schema.tables T left join
              information_schema.views V on T.table_schema = V.table_schema and T.table_name = V.table_name
         where T.table_schema = ?
           and ${fragmentFilterCondition(tableNames, "T.table_name")}
       """.trimIndent()

    val parameters = arrayOf(sc.name) + (tableNames ?: emptyArray())
    processList(SqlQuery(query, Layouts.listOf(rowLayout(Table::class.java))), transaction, parameters, action = action)
  }


  /**
   * auto_increment is not null skips tables without an auto-increment counter.
   */
  fun processAutoIncrements(transaction: DBTransaction, sc: MysqlBaseSchema, tableNames: Array<String>?, action: (AutoIncValue) -> Unit) {
    val query = """
      -- Retrieve Auto Increments
      select table_name, auto_increment
      from information_schema.tables
      where table_schema = ?
        and auto_increment is not null
        and ${tableFragmentCondition(tableNames)}
    """.trimIndent()

    val parameters = arrayOf(sc.name) + (tableNames ?: emptyArray())
    processList(SqlQuery(query, Layouts.listOf(rowLayout(AutoIncValue::class.java))),
                transaction,
                parameters,
                action = action)
  }


  /**
   * Unsupported columns become literal nulls by prefixing 'null ' to the alias, as in 'null
   * index_comment'. Ordering by seq_in_index within each index delivers a multi-column index's key
   * parts in key order.
   */
  fun processIndices(transaction: DBTransaction, sc: MysqlBaseSchema, tableNames: Array<String>?, action: (IndexColumn) -> Unit) {
    val query =
      """
        -- Retrieve Indices
        select table_name,
               index_name,
               ${if (sc.root.hasIndexComment()) "" else "null "}index_comment,
               index_type,
               non_unique,
               column_name,
               sub_part,
               collation,
               ${if (sc.root.hasFunctionalIndices()) "" else "null "}expression
        from information_schema.statistics
        where table_schema = ? 
          and index_schema = ?
          and ${tableFragmentCondition(tableNames)}
        order by index_schema,
                 table_name,
                 index_name,
                 index_type,
                 seq_in_index
      """.trimIndent()

    // table_schema and index_schema are both bound to the schema name, so the names follow two
    // copies of it, for example [db, db, t1].
    val parameters = arrayOf(sc.name, sc.name) + (tableNames ?: emptyArray())
    processList(SqlQuery(query, Layouts.listOf(rowLayout(IndexColumn::class.java))),
                transaction,
                parameters,
                action = action)
  }

  fun processForeignKeys(transaction: DBTransaction, conSc: MysqlBaseSchema, tableNames: Array<String>?, fkNames: Set<String>?,
                         action: (ForeignKey) -> Unit) {
    // Only MariaDB gets the table filter and a real table_name; elsewhere tabNames is null, so the
    // table condition becomes 'true'.
    val isMaria = conSc.root?.dbms == Dbms.MARIA
    val tabNames = if (isMaria) tableNames else null
    val query =
      """
        -- Retrieve Foreign Keys
        select r.constraint_name,
               ${if (isMaria) "r.table_name" else "null table_name"},
               r.match_option,
               r.update_rule,
               r.delete_rule
        from information_schema.referential_constraints r
        where r.constraint_schema = ?
          and ${constraintFragmentCondition(fkNames)}
          and ${tableFragmentCondition(tabNames)}
      """.trimIndent()


    // Binds follow the conditions in the SQL: schema, constraint names, then table names. For
    // example, fkNames {fk1} on MySQL bind [schema, fk1]. The Set's iteration order is harmless
    // here because the filter is an in-list.
    val parameters = arrayOf(conSc.name) + (fkNames ?: emptySet<String>()) + (tabNames ?: emptyArray())
    processList(SqlQuery(query, Layouts.listOf(rowLayout(ForeignKey::class.java))),
                transaction, parameters, action = action)

  }

  fun processCheckConstraints(transaction: DBTransaction, sc: MysqlBaseSchema, tableNames: Array<String>?, checkNames: Set<String>?,
                              action: (CheckConstraint) -> Unit) {
    val isMaria = sc.root?.dbms == Dbms.MARIA
    val tabNames = if (isMaria) tableNames else null
    val tableNameColumn = if (isMaria) "ck.table_name" else "null table_name"
    // Uses the raw serverVersion rather than getProperVersion; a null root or version gives the
    // literal false.
    val columnLevel = if (isMaria && sc.root?.serverVersion?.isOrGreater(10, 5, 10) == true) "ck.level = 'Column'" else "false"
    val query =
      """
        -- Retrieve Check Constraints
        select ck.constraint_name,
               $tableNameColumn,
               ck.check_clause,
               $columnLevel column_level
        from information_schema.check_constraints ck
        where ck.constraint_schema = ?
          and ${constraintFragmentCondition(checkNames)}
          and ${tableFragmentCondition(tabNames)}
      """.trimIndent()


    val parameters = arrayOf(sc.name) + (checkNames ?: emptySet<String>()) + (tabNames ?: emptyArray())
    processList(SqlQuery(query, Layouts.listOf(rowLayout(CheckConstraint::class.java))),
                transaction, parameters, action = action)

  }


  fun processConstraints(transaction: DBTransaction, sc: MysqlBaseSchema, hasChecks: Boolean, tableNames: Array<String>?,
                         action: (Constraint) -> Unit) {
    // Reads the enforced column only on non-MariaDB servers when hasChecks is true; otherwise
    // every row gets false.
    val enforced = if (sc.root?.dbms != Dbms.MARIA && hasChecks) "c.enforced = 'YES'" else "false"
    val query =
      """
         -- Retrieve Constraints
         select c.constraint_name,
                c.constraint_schema,
                c.table_name,
                c.constraint_type,
                $enforced enforced
         from information_schema.table_constraints c
         where c.table_schema = ? 
           and ${tableFragmentCondition(tableNames)}
      """.trimIndent()

    val parameters = arrayOf(sc.name) + (tableNames ?: emptyArray())
    processList(SqlQuery(query, Layouts.listOf(rowLayout(Constraint::class.java))),
                transaction,
                parameters,
                action = action)
  }


  fun processConstraintColumns(transaction: DBTransaction, sc: MysqlBaseSchema, tableNames: Array<String>?,
                               action: (ConstraintColumn) -> Unit) {
    // "referenced_column_name is not null" keeps only columns that reference another table, which
    // drops primary and unique key columns. Ordering by ordinal_position keeps composite
    // foreign-key columns in key order.
    val query =
      """
      -- Retrieve Constraint Columns
      select constraint_name,
             table_name,
             column_name,
             referenced_table_schema,
             referenced_table_name,
             referenced_column_name
      from information_schema.key_column_usage
      where table_schema = ?
        and referenced_column_name is not null
        and ${tableFragmentCondition(tableNames)}
      order by table_name,
               constraint_name,
               ordinal_position
    """.trimIndent()

    val parameters = arrayOf(sc.name) + (tableNames ?: emptyArray())
    processList(SqlQuery(query, Layouts.listOf(rowLayout(ConstraintColumn::class.java))),
                transaction,
                parameters,
                action = action)
  }


  /**
   * The first-letter casts and the 'YES' comparison shape the text columns into the Char and
   * Boolean fields of Routine.
   */
  fun processRoutines(transaction: DBTransaction, sc: MysqlBaseSchema, routineNames: Array<String>?, action: (Routine) -> Unit) {
    val query =
      """
      -- Retrieve Routines
      select routine_name,
             routine_type,
             routine_definition,
             routine_comment,
             dtd_identifier,
             definer,
             is_deterministic = 'YES' is_deterministic,
             cast(sql_data_access as char(1)) sql_data_access,
             cast(security_type as char(1)) security_type
      from information_schema.routines
      where routine_schema = ?
        and ${routineFragmentCondition(routineNames)}
    """.trimIndent()

    val parameters = arrayOf(sc.name) + (routineNames ?: emptyArray())
    processList(SqlQuery(query, Layouts.listOf(rowLayout(Routine::class.java))),
                transaction,
                parameters,
                action = action)
  }

  /**
   * Loads only routine names and bodies, filtered the same way as processRoutines.
   */
  fun processRoutineSources(transaction: DBTransaction, sc: MysqlBaseSchema, routineNames: Array<String>?, action: (Routine) -> Unit) {
    val query = """
      -- Retrieve Routine Sources
      select routine_name, routine_definition
      from information_schema.routines
      where routine_schema = ?
        and ${routineFragmentCondition(routineNames)}
    """.trimIndent()

    val parameters = arrayOf(sc.name) + (routineNames ?: emptyArray())
    processList(SqlQuery(query, Layouts.listOf(rowLayout(Routine::class.java))),
                transaction,
                parameters,
                action = action)

  }

  /**
   * The existence layout yields true when the query returns any row. lower() makes the match
   * independent of how the server cases information_schema names.
   */
  fun retrieveParametersTableExists(transaction: DBTransaction): Boolean {
    val layout = Layouts.existence()
    val query = """-- Check Parameters Table Exists
        select 1 from information_schema.tables
        where lower(table_schema) = 'information_schema'
          and lower(table_name) = 'parameters'"""

    return transaction.retrieve(layout, query) as Boolean
  }


  /**
   * "ordinal_position > 0" drops the row at position 0 that information_schema.parameters holds
   * for a function's return value. The name filter applies to specific_name, so routineNames are
   * matched against it.
   */
  fun processRoutineParams(transaction: DBTransaction, sc: MysqlBaseSchema, routineNames: Array<String>?, action: (Parameter) -> Unit) {
    val query =
      """
      -- Retrieve Routine Parameters
      select specific_name,
             ordinal_position,
             parameter_name,
             parameter_mode,
             dtd_identifier
      from information_schema.parameters
      where specific_schema = ?
        and ordinal_position > 0
        and ${fragmentFilterCondition(routineNames, "specific_name")}
      order by specific_name, ordinal_position
    """.trimIndent()

    val parameters = arrayOf(sc.name) + (routineNames ?: emptyArray())
    processList(SqlQuery(query, Layouts.listOf(rowLayout(Parameter::class.java))),
                transaction,
                parameters, action = action)
  }

  /**
   * "partition_name is not null" drops the single row with a null partition that
   * information_schema.partitions holds for every unpartitioned table.
   */
  fun processSubpartitions(transaction: DBTransaction, sc: MysqlBaseSchema, tableNames: Array<String>?, action: (Subpartition) -> Unit) {
    // also returns plain partitions, whose subpartition columns are null
    val query =
      """
      -- Retrieve Subpartitions
      select table_name, partition_name, subpartition_name, partition_ordinal_position,
         subpartition_ordinal_position, partition_method, subpartition_method, partition_expression,
         subpartition_expression, partition_description, partition_comment/*, tablespace_name*/
      from information_schema.partitions
      where partition_name is not null
        and table_schema = ?
        and ${tableFragmentCondition(tableNames)}
    """.trimIndent()
    val parameters = arrayOf(sc.name) + (tableNames ?: emptyArray())
    processList(SqlQuery(query, Layouts.listOf(rowLayout(Subpartition::class.java))),
                transaction,
                parameters,
                action = action)

  }


  /**
   * Uses getProperVersion, so an unrecognised version counts as newest and generation_expression
   * is selected. Rows are ordered by table, then column position.
   */
  fun processColumns(transaction: DBTransaction, root: BasicRoot, sc: BasicSchema, tableNames: Array<String>?, action: (Column) -> Unit) {
    val dbms = root.dbms
    val hasGeneratedExpression = hasGeneratedExpression(dbms, root.getProperVersion())

    val query =
      """
      -- Retrieve Columns
      select ordinal_position,
             column_name,
             column_type,
             column_default,
             ${if (hasGeneratedExpression) "" else "null as "}generation_expression,
             table_name,
             column_comment,
             is_nullable,
             extra,
             collation_name
      from information_schema.columns
      where table_schema = ?
        and ${tableFragmentCondition(tableNames)}
      order by table_name, ordinal_position
    """.trimIndent()

    val parameters = arrayOf(sc.name) + (tableNames ?: emptyArray())
    processList(SqlQuery(query, Layouts.listOf(rowLayout(Column::class.java))),
                transaction,
                parameters,
                action = action)
  }

  /**
   * Filters views on table_name, the column that names views in information_schema.views.
   */
  fun processViews(transaction: DBTransaction, sc: MysqlBaseSchema, viewNames: Array<String>?, action: (View) -> Unit) {
    val query =
      """
      -- Retrieve Views with Sources
      select table_name, view_definition
      from information_schema.views
      where table_schema = ?
        and ${tableFragmentCondition(viewNames)}
    """.trimIndent()

    val parameters = arrayOf(sc.name) + (viewNames ?: emptyArray())
    processList(SqlQuery(query, Layouts.listOf(rowLayout(View::class.java))),
                transaction,
                parameters,
                action = action)
  }

  /**
   * The filter is on event_object_table, so tableNames select triggers by their owning table, not
   * by trigger name.
   */
  fun processTriggers(transaction: DBTransaction, sc: MysqlBaseSchema, tableNames: Array<String>?, action: (Trigger) -> Unit) {
    val query =
      """
      -- Retrieve Triggers
      select trigger_name,
             event_object_table,
             event_manipulation,
             action_timing,
             definer
      from information_schema.triggers
      where trigger_schema = ?
        and ${fragmentFilterCondition(tableNames, "event_object_table")}
    """.trimIndent()

    val parameters = arrayOf(sc.name) + (tableNames ?: emptyArray())
    processList(SqlQuery(query, Layouts.listOf(rowLayout(Trigger::class.java))),
                transaction,
                parameters,
                action = action)

  }

  /**
   * Same filter as processTriggers, but it loads the trigger body instead of the timing and
   * definer.
   */
  fun processTriggerSources(transaction: DBTransaction, sc: MysqlBaseSchema, tableNames: Array<String>?, action: (Trigger) -> Unit) {
    val query =
      """
      -- Retrieve Trigger Sources
      select trigger_name,
             event_object_table,
             action_statement
      from information_schema.triggers
      where trigger_schema = ?
        and ${fragmentFilterCondition(tableNames, "event_object_table")}
    """.trimIndent()

    val parameters = arrayOf(sc.name) + (tableNames ?: emptyArray())
    processList(SqlQuery(query, Layouts.listOf(rowLayout(Trigger::class.java))),
                transaction,
                parameters,
                action = action)

  }


  fun processEvents(transaction: DBTransaction, sc: MysqlBaseSchema, eventNames: Array<String>?, action: (Event) -> Unit) {
    val query =
      """
      -- Retrieve Events
      select event_name,
             event_comment,
             definer,
             event_type = 'RECURRING' recurring,
             interval_value,
             interval_field,
             cast(coalesce(starts, execute_at) as char) starts,
             cast(ends as char) ends,
             status,
             on_completion = 'PRESERVE' preserve,
             last_executed
      from information_schema.events
      where event_schema = ?
        and ${eventFragmentCondition(eventNames)}
    """.trimIndent()

    val parameters = arrayOf(sc.name) + (eventNames ?: emptyArray())
    // A server reporting "scheduler is disabled" (case-sensitive match) is accepted by the
    // handler; every other error is rejected.
    val exceptionHandler = { dbException: DBException -> dbException.message.orEmpty().contains("scheduler is disabled") }

    processList(SqlQuery(query, Layouts.listOf(rowLayout(Event::class.java))),
                transaction,
                parameters,
                exceptionHandler,
                action = action)
  }

  /**
   * Loads only event names and bodies, with the same event_name filter as processEvents.
   */
  fun processEventSources(transaction: DBTransaction, sc: MysqlBaseSchema, eventNames: Array<String>?, action: (Event) -> Unit) {
    val query = """
      -- Retrieve Event Sources  
      select event_name,
             event_definition
      from information_schema.events
      where event_schema = ?
        and ${eventFragmentCondition(eventNames)}
    """.trimIndent()

    val parameters = arrayOf(sc.name) + (eventNames ?: emptyArray())
    processList(SqlQuery(query, Layouts.listOf(rowLayout(Event::class.java))),
                transaction,
                parameters,
                action = action)

  }


  /**
   * SHOW CREATE FUNCTION and SHOW CREATE PROCEDURE put the statement text in the third column. The
   * row is read as 5 strings on MemSQL and 6 elsewhere, and index 2 is returned; no row gives
   * null.
   */
  fun retrieveOneRoutineSource(transaction: DBTransaction, r: MysqlBaseRoutine): String? {
    val dbms = r.schema?.root?.dbms
    val layout = Layouts.rowOf(Layouts.arrayOf(if (dbms == Dbms.MEMSQL) 5 else 6, String::class.java))
    val query = "show create ${if (r.routineKind == DasRoutine.Kind.FUNCTION) "function" else "procedure"} ${r.fqName()}"
    return (transaction.retrieve(layout, query) as Array<String>?)?.getOrNull(2)
  }

  /**
   * The statement text of SHOW CREATE TRIGGER is in the third column, so index 2 is returned.
   */
  fun retrieveOneTriggerSource(transaction: DBTransaction, r: MysqlBaseTrigger): String? {
    val layout = Layouts.rowOf(Layouts.arrayOf(6, String::class.java))
    val query = "show create trigger ${r.fqName()}"
    return (transaction.retrieve(layout, query) as Array<String>?)?.getOrNull(2)
  }

  fun retrieveOneViewSource(transaction: DBTransaction, v: MysqlBaseView): String? {
    return retrieveOneViewSource(transaction, v.schema!!, v.name, false)
  }

  /**
   * Returns the second column of SHOW CREATE VIEW, which holds the statement. When mbView is true,
   * errors mentioning "VIEW" or "denied" are accepted by the handler. When it is false, the
   * handler rejects every error.
   */
  fun retrieveOneViewSource(transaction: DBTransaction, s: MysqlBaseSchema, name: String, mbView: Boolean): String? {
    try {
      val layout = Layouts.rowOf(Layouts.arrayOf(4, String::class.java))
      val query = "show create view ${fqName(s, name, ObjectKind.VIEW)}"
      val exceptionHandler = { dbException: DBException ->
        val msg = dbException.message.orEmpty()
        mbView && (msg.contains("VIEW") || msg.contains("denied"))
      }
      return (transaction.retrieve(layout, query, null, exceptionHandler) as Array<String>?)?.getOrNull(1)
    }
    catch (ex: ProcessCanceledException) {
      // Cancellation is traced and rethrown so it still reaches the caller.
      traceException(null, ex)
      throw ex
    }
  }

  /**
   * SHOW CREATE EVENT's statement text is in the fourth column, so index 3 of the 7 is returned.
   */
  fun retrieveOneEventSource(transaction: DBTransaction, r: MysqlBaseEvent): String? {
    val layout = Layouts.rowOf(Layouts.arrayOf(7, String::class.java))
    val query = "show create event ${r.fqName()}"
    return (transaction.retrieve(layout, query) as Array<String>?)?.getOrNull(3)
  }

  /**
   * SHOW CREATE TABLE returns the name and then the DDL, so index 1 is returned.
   */
  fun retrieveOneTableSource(transaction: DBTransaction, r: MysqlBaseTable): String? {
    val layout = Layouts.rowOf(Layouts.arrayOf(2, String::class.java))
    val query = "show create table ${r.fqName()}"
    return (transaction.retrieve(layout, query) as Array<String>?)?.getOrNull(1)
  }


  //----------------- Helpers ------------------------------

  private fun eventFragmentCondition(eventNames: Array<String>?) = fragmentFilterCondition(eventNames, "event_name")

  private fun tableFragmentCondition(tableNames: Array<String>?) = fragmentFilterCondition(tableNames, "table_name")


  private fun routineFragmentCondition(routineNames: Array<String>?) = fragmentFilterCondition(routineNames, "routine_name")

  /**
   * Only the number of constraint names matters for the SQL; the names themselves are appended to
   * the bind array by the callers.
   */
  private fun constraintFragmentCondition(constraintNames: Set<String>?) = fragmentFilterCondition(constraintNames?.size, "constraint_name")


  private fun userFragmentCondition(userNames: Array<String>?) = fragmentFilterCondition(userNames, "User")

  private fun fragmentFilterCondition(fragmentNames: Array<String>?, columnName: String) =
    fragmentFilterCondition(fragmentNames?.size, columnName)

  /**
   * A null count means no filter and yields the SQL literal true, so the fragment can always
   * follow 'and'. For example, 3 names on table_name give "table_name in (?, ?, ?)".
   */
  private fun fragmentFilterCondition(nParams: Int?, columnName: String) =
    if (nParams == null) "true" else "$columnName in (${questions(nParams)})"

  /**
   * Quotes with the element's own kind; the element must have a schema.
   */
  private fun BasicNamedElement.fqName() = fqName(schema!!, name, kind)

  /**
   * Inside schema.run, name is the schema's name and objName the object's. Both are quoted by the
   * naming service for the model's dbms, and the model must not be null.
   */
  private fun fqName(schema: BasicSchema, objName: String, objKind: ObjectKind) = schema.run {
    val ns = model!!.let { NamingServices.getNamingService(it.root.dbms, it) }
    "${ns.enquote(name, ObjectKind.SCHEMA)}.${ns.enquote(objName, objKind)}"
  }

  /**
   * Yields n placeholders joined by ", ", or an empty string for null.
   */
  private fun questions(n: Int?) = if (n == null) "" else StringFun.replicate("?", n, ", ")

  private fun MysqlBaseRoot?.hasCollate() = this?.dbms.let { it != Dbms.MEMSQL && it != MysqlBaseDbms.TIDB }
  private fun MysqlBaseRoot?.hasOrderBy() = this?.dbms != Dbms.MEMSQL
  /**
   * MemSQL always has index comments. Other servers have them from 5.5, and a null root or unknown
   * version is taken as supporting them.
   */
  private fun MysqlBaseRoot?.hasIndexComment() =
    this?.dbms == Dbms.MEMSQL || (this?.getProperVersion()?.isOrGreater(5, 5) ?: true)

  /**
   * True only when the dbms is in Dbms.MYSQL.hSet and the version is 8.0.13 or later; a null root
   * gives false.
   */
  private fun MysqlBaseRoot?.hasFunctionalIndices() =
    this?.dbms?.`in`(Dbms.MYSQL.hSet) == true && (this?.getProperVersion()?.isOrGreater(8, 0, 13) ?: false)

  /**
   * For example, MariaDB 10.2.4 gives false and 10.2.5 gives true; on MySQL and other servers the
   * threshold is 5.7.
   */
  private fun hasGeneratedExpression(dbms: Dbms, serverVersion: Version) =
    when {
      dbms == Dbms.MEMSQL -> false
      dbms == Dbms.MARIA -> serverVersion.isOrGreater(10, 2, 5)
      else -> serverVersion.isOrGreater(5, 7)
    }

  /**
   * Falls back to Version.INFINITY, so every isOrGreater check passes when no matching MySQL
   * version can be derived.
   */
  private fun BasicRoot.getProperVersion() = MysqlBaseUtils.getMysqlMatchingVersion(dbms, serverVersion) ?: Version.INFINITY

}

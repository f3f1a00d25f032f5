/*
 * Fills MySQL-family model objects (tables, columns, indexes, events, triggers, routines and
 * views) with dialect-specific properties, taking them either from a stubbed counterpart of the
 * source or from the SQL PSI children of the defining statement. build sends four model types to
 * private builders. The overridden hooks call the superclass either before adding MySQL fields
 * (index, routine, view) or after patching data (buildStatement). Most builders follow one
 * pattern: copy fields from source.stubbed when it returns a value, otherwise scan the statement's
 * clauses by the element type of their first token into locals and assign those at the end.
 * buildGrants parses a GRANT statement on its own and reports results only through the two
 * callbacks it is given.
 */
package com.intellij.database.dialects.mysqlbase

import com.intellij.database.dialects.base.SqlObjectBuilderImpl
import com.intellij.database.dialects.mysqlbase.model.MysqlBaseEvent
import com.intellij.database.dialects.mysqlbase.model.MysqlBaseIndex
import com.intellij.database.dialects.mysqlbase.model.MysqlBaseRoutine
import com.intellij.database.dialects.mysqlbase.model.MysqlBaseTable
import com.intellij.database.dialects.mysqlbase.model.MysqlBaseTableColumn
import com.intellij.database.dialects.mysqlbase.model.MysqlBaseTrigger
import com.intellij.database.dialects.mysqlbase.model.MysqlBaseView
import com.intellij.database.dialects.mysqlbase.model.properties.MysqlEventStatus
import com.intellij.database.dialects.mysqlbase.model.properties.MysqlObjectGrant
import com.intellij.database.dialects.mysqlbase.model.properties.MysqlRoleGrant
import com.intellij.database.dialects.mysqlbase.model.properties.references.MysqlBaseBinaryCollationReference
import com.intellij.database.dialects.mysqlbase.model.properties.references.MysqlBaseCharsetReference
import com.intellij.database.model.DasObject
import com.intellij.database.model.DataType
import com.intellij.database.model.NameValue
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.PsiObject
import com.intellij.database.model.basic.BasicModElement
import com.intellij.database.model.basic.BasicModIndex
import com.intellij.database.model.basic.BasicModRoutine
import com.intellij.database.model.basic.BasicModSourceAware
import com.intellij.database.model.basic.BasicModTrigger
import com.intellij.database.model.basic.BasicModView
import com.intellij.database.model.properties.BasicReference
import com.intellij.database.model.properties.ColumnKind
import com.intellij.database.model.properties.CompositeText
import com.intellij.database.model.properties.DataTypeFactory
import com.intellij.database.model.properties.Grants
import com.intellij.database.model.properties.RoutineSqlAccess
import com.intellij.database.model.properties.references.BasicNameReference
import com.intellij.database.util.ObjectPath
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.elementType
import com.intellij.sql.dialects.mysql.MysqlTypes
import com.intellij.sql.psi.SqlClause
import com.intellij.sql.psi.SqlColumnDefinition
import com.intellij.sql.psi.SqlCompositeElementTypes
import com.intellij.sql.psi.SqlCreateProcedureStatement
import com.intellij.sql.psi.SqlCreateStatement
import com.intellij.sql.psi.SqlCreateTableStatement
import com.intellij.sql.psi.SqlCreateTriggerStatement
import com.intellij.sql.psi.SqlCreateViewStatement
import com.intellij.sql.psi.SqlElement
import com.intellij.sql.psi.SqlExpression
import com.intellij.sql.psi.SqlGrantStatement
import com.intellij.sql.psi.SqlIntervalLiteralExpression
import com.intellij.sql.psi.SqlReferenceExpression
import com.intellij.sql.psi.SqlStatement
import com.intellij.sql.psi.SqlTableDefinition
import com.intellij.sql.psi.SqlTokens
import com.intellij.sql.psi.SqlTypeElement
import com.intellij.sql.psi.impl.SqlAlterTableStatementImpl
import java.math.BigInteger
import java.util.Date

/**
 * Every override here either defers to the superclass for cases it does not handle or calls the
 * superclass and adds MySQL-specific fields, so the generic behaviour stays in one place.
 */
open class MysqlBaseObjectBuilder : SqlObjectBuilderImpl() {
  /**
   * Tables, columns, events and triggers never reach super.build, so their private builders must
   * fill the basic element data themselves. buildTable and buildEvent call buildBasicElement,
   * buildColumn does so only outside the introspector, and buildTrigger delegates to the
   * BasicModTrigger overload.
   */
  override fun build(obj: BasicModElement, source: DasObject, context: Context) {
    when (obj) {
      is MysqlBaseTable -> buildTable(obj, source, context)
      is MysqlBaseTableColumn -> buildColumn(obj, source, context)
      is MysqlBaseEvent -> buildEvent(obj, source, context)
      is MysqlBaseTrigger -> buildTrigger(obj, source, context)
      else -> super.build(obj, source, context)
    }
  }

  /**
   * Recovers an AUTO_INCREMENT counter from an ALTER TABLE statement. Only a table that already
   * has a column with a non-null autoIncrement is affected, and only the first such column
   * receives the value.
   */
  override fun buildStatement(obj: BasicModElement, source: SqlElement, context: Context) {
    if (obj is MysqlBaseTable) {
      // The cast inside find requires every column of a MysqlBaseTable to be a
      // MysqlBaseTableColumn; otherwise a ClassCastException is thrown.
      val column = obj.columns.find { (it as MysqlBaseTableColumn).autoIncrement != null } as MysqlBaseTableColumn?
      if (column != null) {
        ((source as? SqlAlterTableStatementImpl)?.alterInstructions)?.forEach {
          val c: PsiElement? = it.firstChild
          // Matches an instruction whose first child is a generic settings clause that begins with
          // AUTO_INCREMENT, and takes the clause's last child as the number. For example,
          // AUTO_INCREMENT = 1000 gives 1000, while non-numeric text gives null. A later matching
          // instruction overwrites an earlier one.
          if (c?.elementType == SqlCompositeElementTypes.SQL_GENERIC_SETTINGS_CLAUSE &&
              c?.firstChild?.elementType == MysqlTypes.MYSQL_AUTO_INCREMENT) {
            column.autoIncrement = c?.lastChild?.text?.toBigIntegerOrNull()
          }
        }
      }
    }
    // Runs after the patch, so the superclass already sees the updated counter.
    super.buildStatement(obj, source, context)
  }

  override fun buildIndex(obj: BasicModIndex, source: DasObject, context: Context) {
    super.buildIndex(obj, source, context)
    if (obj !is MysqlBaseIndex) return

    // When a stubbed index is available, its type is copied as is, even when null; parsing the PSI
    // happens only when there is no stub.
    val stubbed = source.stubbed<MysqlBaseIndex>()

    obj.type = if (stubbed != null) stubbed.type else getIndexType(source)
  }

  private fun getIndexType(source: DasObject): String? {
    // Prefers the last child of a USING clause; for example, USING BTREE yields "btree". Only when
    // that clause is absent does it fall back to a type word placed before INDEX or KEY. It
    // returns null when neither is found.
    val hint =
      (source as? PsiElement).let {
        findChild(it) { e -> e is SqlClause && e.firstChild?.elementType == SqlTokens.SQL_USING }?.lastChild
        ?: findIndexTypePrefix(it)
      } ?: return null
    // The result is lower-cased, so FULLTEXT and fulltext produce the same stored type.
    return StringUtil.toLowerCase(hint.text)
  }

  // first token after the CREATE [OR REPLACE] [ONLINE|OFFLINE] [UNIQUE] prefix, unless it is INDEX/KEY
  private fun findIndexTypePrefix(psi: PsiElement?) =
    findChild(psi) { c ->
      val t = c.elementType
      // The predicate skips the leading keywords and whitespace or comments, so findChild returns
      // the first other child. For CREATE FULLTEXT INDEX that child is FULLTEXT.
      t != SqlTokens.SQL_CREATE && t != SqlTokens.SQL_OR && t != SqlTokens.SQL_REPLACE &&
      t != MysqlTypes.MYSQL_ONLINE && t != MysqlTypes.MYSQL_OFFLINE && t != SqlTokens.SQL_UNIQUE &&
      !SqlTokens.WS_OR_COMMENTS.contains(t)
    }?.let {
      // For CREATE UNIQUE INDEX the first remaining child is INDEX itself, which is rejected here,
      // so a plain index yields null.
      it.takeIf { it.elementType != SqlTokens.SQL_INDEX && it.elementType != SqlTokens.SQL_KEY }
    }

  /**
   * Chooses the text range used as the compact definition: the body for routines, scheduled events
   * and triggers; every other kind uses the superclass rule.
   */
  override fun getCompactDefinition(path: ObjectPath, text: CompositeText, def: PsiObject?): TextRange? =
    when (path.kind) {
      ObjectKind.ROUTINE -> getRoutineBodyRange(def)
      ObjectKind.SCHEDULED_EVENT -> getEventBodyRange(def)
      ObjectKind.TRIGGER -> getTriggerBodyRange(def)
      else -> super.getCompactDefinition(path, text, def)
    }

  private fun getEventBodyRange(def: PsiObject?): TextRange? =
    def?.let {
      // The range of the first nested SqlStatement child is used. When there is none,
      // extractSomethingAfter on the whole definition supplies the range, and a null def gives
      // null.
      val p = findChild(it as PsiElement) { e -> e is SqlStatement } as SqlStatement?
      p?.textRange ?: extractSomethingAfter(it)
    }

  /**
   * Works in two passes. First it collects flags, user and host, and the grant-list clause from
   * the top-level clauses. Then it reads the grant list. A list starting with a role reference
   * yields one role grant, a PROXY list yields nothing, and any other list yields one object grant
   * per separated privilege for the ON target.
   */
  fun buildGrants(
    objectGrants: (String?, MysqlObjectGrant) -> Unit,
    roleGrants: (String?, String?, MysqlRoleGrant) -> Unit,
    stmt: SqlGrantStatement
  ) {
    // Set by any clause starting with ADMIN or GRANT. It makes object grants
    // GRANT_WITH_GRANT_OPTION and sets the boolean of the role grant.
    var adminOrGrant = false
    var grantList: PsiElement? = null
    var user: String? = null
    var host: String? = null
    forEachChild(stmt) { c ->
      when {
        c is SqlClause && (c.firstChild?.elementType == MysqlTypes.MYSQL_ADMIN || c.firstChild?.elementType == MysqlTypes.MYSQL_GRANT) -> adminOrGrant = true
        c is SqlClause && c.firstChild?.elementType == MysqlTypes.MYSQL_TO -> {
          (findChild(c, SqlCompositeElementTypes.SQL_USER_REFERENCE) as? SqlReferenceExpression)?.let {
            // A TO reference may nest a user reference (the user part) beside an at-reference (the
            // host part). Without a nested one, the outer reference is itself the user and host
            // stays null.
            val u = (findChild(it, SqlCompositeElementTypes.SQL_USER_REFERENCE) as? SqlReferenceExpression) ?: it
            user = u.name
            host = (findChild(it, SqlCompositeElementTypes.SQL_GENERIC_AT_REFERENCE) as? SqlReferenceExpression)?.name
          }
        }
        // If several grant-list clauses appeared, the last one would be the one read.
        c is SqlClause && c.elementType == SqlCompositeElementTypes.SQL_GRANT_LIST_CLAUSE -> grantList = c
        else -> {}
      }
    }
    (grantList as SqlClause?)?.let { cl ->
      cl.firstChild?.let { c ->
        when (c.elementType) {
          // Only the first child of the list is checked. A role grant carries the name from
          // extractName, always the empty string as its second field, and the adminOrGrant flag.
          SqlCompositeElementTypes.SQL_ROLE_REFERENCE -> {
            extractName(c)?.let { grantName ->
              roleGrants(
                user, host,
                MysqlRoleGrant(
                  grantName,
                  "",
                  adminOrGrant
                )
              )
            }
          }
          MysqlTypes.MYSQL_PROXY -> {
            // proxy grants are not collected
          }
          else -> {
            // Privilege texts are cut from the raw clause text between separators. s holds the
            // start of the current privilege in file offsets, and subtracting grantListOffset maps
            // it into chars, which covers only the clause.
            val privileges = mutableListOf<String>()
            val path = mutableListOf<String>()
            var kind: ObjectKind? = null
            val grantListOffset = (grantList as SqlClause?)?.textRange?.startOffset ?: 0

            var s = grantListOffset
            val chars = cl.node.chars
            var star = false
            forEachChild(cl) { c ->
              when {
                // Each comma or nested clause closes a privilege. For SELECT, INSERT ON db.* this
                // gives "SELECT" at the comma and "INSERT" at the ON clause, whose end then moves
                // s past it. Text after the last separator is not added.
                c.elementType == MysqlTypes.MYSQL_COMMA || c.elementType == SqlCompositeElementTypes.SQL_CLAUSE -> {
                  val p = chars.subSequence(s - grantListOffset, c.textRange.startOffset - grantListOffset)
                  privileges.add(p.toString().trim())
                  s = c.textRange.endOffset
                }
                else -> {}
              }
              // In the ON clause, an optional PROCEDURE, FUNCTION or TABLE keyword fixes the kind;
              // both routine keywords map to ROUTINE, and no keyword leaves kind null.
              if (c.elementType == SqlCompositeElementTypes.SQL_CLAUSE && c.firstChild.elementType == MysqlTypes.MYSQL_ON) {
                kind = when (findChild(c) {
                  val t = it.elementType
                  t == MysqlTypes.MYSQL_PROCEDURE || t == MysqlTypes.MYSQL_FUNCTION || t == MysqlTypes.MYSQL_TABLE
                }?.elementType) {
                  MysqlTypes.MYSQL_PROCEDURE -> ObjectKind.ROUTINE
                  MysqlTypes.MYSQL_FUNCTION -> ObjectKind.ROUTINE
                  MysqlTypes.MYSQL_TABLE -> ObjectKind.TABLE
                  else -> null
                }
                val targetRef = findChild(c) { it is SqlReferenceExpression } as SqlReferenceExpression?
                star = targetRef?.name == "*"
                // Fills path innermost name first and drops "*" parts, so db.t gives [t, db], db.*
                // gives [db] and *.* gives [].
                grantTargetRef(targetRef, path)
              }
            }
            // Skips a grant that is only USAGE with no target path and no admin or grant option.
            // For example, GRANT USAGE ON *.* TO u adds nothing.
            if (!(path.isEmpty() &&
                  "usage".equals(privileges.singleOrNull(), true) &&
                  !adminOrGrant)) {
              privileges.forEach {
                // Index 0 of path is the object and index 1 its container: [t, db] gives container
                // db and object t.
                val contName = path.getOrNull(1)
                val objName = path.firstOrNull() ?: ""
                // Without a keyword kind, an empty path (such as *.*) is ROOT with object name "".
                // A single name with star (db.*) is SCHEMA. Anything else is NONE.
                val objKind =
                  kind
                  ?: if (path.isEmpty()) ObjectKind.ROOT else if (path.size == 1 && star) ObjectKind.SCHEMA else ObjectKind.NONE
                objectGrants(
                  contName,
                  MysqlObjectGrant(
                    objName,
                    objKind, null,
                    user ?: "",
                    host ?: "",
                    it,
                    if (adminOrGrant) Grants.State.GRANT_WITH_GRANT_OPTION else Grants.State.GRANT)
                )
              }
            }
          }
        }
      }
    }
  }

  /**
   * Recurses outward through qualifiers, appending each name except "*", so path ends up ordered
   * from object to outermost container.
   */
  private fun grantTargetRef(r: SqlReferenceExpression?, path: MutableList<String>) {
    if (r == null) return
    val q = r.qualifierExpression as? SqlReferenceExpression
    // Every part of the target must have a name; a null name throws here.
    val name = r.name!!
    if (name != "*") {
      path.add(name)
    }
    grantTargetRef(q, path)
  }


  private fun buildTrigger(obj: MysqlBaseTrigger, source: DasObject, context: Context) {
    // The upcast makes Kotlin pick the BasicModTrigger overload instead of recursing into this
    // private method.
    buildTrigger(obj as BasicModTrigger, source, context)
    val stubbed = source.stubbed<MysqlBaseTrigger>()
    if (stubbed != null) {
      obj.definer = stubbed.definer
    }
    else {
      // Without a stub, the definer comes from a DEFINER clause via getUserSpec; the last such
      // clause wins, and a source that is not CREATE TRIGGER leaves it null.
      var definer: String? = null
      if (source is SqlCreateTriggerStatement) {
        forEachChild(source) { child ->
          when {
            child is SqlClause && child.firstChild?.elementType == MysqlTypes.MYSQL_DEFINER ->
              definer = getUserSpec(findChild(child, SqlCompositeElementTypes.SQL_USER_REFERENCE))
          }
        }
      }
      obj.definer = definer
    }
    // The source text is the text of the first nested SqlStatement of the CREATE TRIGGER
    // statement.
    assignSources(obj, context) {
      val el = source as? SqlCreateTriggerStatement
      (findChild(el) { it is SqlStatement } as SqlStatement?)?.let { s ->
        s.text?.let { asComposite(it) }
      }
    }
  }

  override fun buildRoutine(obj: BasicModRoutine, source: DasObject, context: Context) {
    super.buildRoutine(obj, source, context)
    // Requires the routine model to be a MysqlBaseRoutine; any other type fails the cast.
    obj as MysqlBaseRoutine
    val stubbed = source.stubbed<MysqlBaseRoutine>()
    if (stubbed != null) {
      obj.definer = stubbed.definer
      obj.sqlAccess = stubbed.sqlAccess
      obj.isDeterministic = stubbed.isDeterministic
    }
    else {
      var definer: String? = null
      var sqlAccess: RoutineSqlAccess? = null
      var deterministic: Boolean? = null
      if (source is SqlCreateProcedureStatement) {
        forEachChild(source) { child ->
          when {
            child is SqlClause && child.firstChild?.elementType == MysqlTypes.MYSQL_DEFINER ->
              definer = getUserSpec(findChild(child, SqlCompositeElementTypes.SQL_USER_REFERENCE))
            // A clause containing an SQL token is classified by its first word (NO, CONTAINS,
            // READS, MODIFIES). Any other first word leaves sqlAccess unchanged.
            child is SqlClause && findChild(child, MysqlTypes.MYSQL_SQL) != null ->
              when (child.firstChild?.elementType) {
                MysqlTypes.MYSQL_NO -> sqlAccess = RoutineSqlAccess.NO_SQL
                MysqlTypes.MYSQL_CONTAINS -> sqlAccess = RoutineSqlAccess.CONTAINS_SQL
                MysqlTypes.MYSQL_READS -> sqlAccess = RoutineSqlAccess.READS_SQL_DATA
                MysqlTypes.MYSQL_MODIFIES -> sqlAccess = RoutineSqlAccess.MODIFIES_SQL_DATA
                else -> {}
              }
            // DETERMINISTIC gives true and NOT DETERMINISTIC gives false. This branch is reached
            // only when the clause did not already match the SQL-access branch above.
            child is SqlClause && findChild(child, MysqlTypes.MYSQL_DETERMINISTIC) != null ->
              deterministic = child.firstChild?.elementType != MysqlTypes.MYSQL_NOT
          }
        }
      }
      obj.definer = definer
      // Absent clauses default to CONTAINS_SQL and false here; the stub branch copies values
      // without these defaults.
      obj.sqlAccess = sqlAccess ?: RoutineSqlAccess.CONTAINS_SQL
      obj.isDeterministic = deterministic ?: false
    }
  }

  protected open fun buildRoutineSources(obj: BasicModSourceAware, source: DasObject, context: Context) {
    assignSources(obj, context) {
      // Uses the original routine text returned by getRoutineBody as the source.
      getRoutineBody(source, CompositeText.Kind.ORIGINAL_TEXT)
    }
  }

  override fun buildView(obj: BasicModView, source: DasObject, context: Context) {
    super.buildView(obj, source, context)
    obj as MysqlBaseView
    val stubbed = source.stubbed<MysqlBaseView>()
    if (stubbed != null) {
      obj.definer = stubbed.definer
    }
    else {
      // Same definer rule as triggers: the last DEFINER clause of a CREATE VIEW statement wins,
      // otherwise null.
      var definer: String? = null
      if (source is SqlCreateViewStatement) {
        forEachChild(source) { child ->
          when {
            child is SqlClause && child.firstChild?.elementType == MysqlTypes.MYSQL_DEFINER ->
              definer = getUserSpec(findChild(child, SqlCompositeElementTypes.SQL_USER_REFERENCE))
          }
        }
      }
      obj.definer = definer
    }
  }

  protected open fun buildViewSource(obj: BasicModView, source: DasObject, context: Context) {
    assignSources(obj, context) {
      // The view query text comes from the superclass's getViewQuery.
      super.getViewQuery(source, CompositeText.Kind.DECOMPILED_TEXT)
    }
  }

  private fun buildTable(obj: MysqlBaseTable, source: DasObject, context: Context) {
    buildBasicElement(obj, source, context)
    val stubbed = source.stubbed<MysqlBaseTable>()
    // A stub supplies engine, collation reference and options together; parsing happens only
    // without a stub.
    if (stubbed != null) {
      obj.engine = stubbed.engine
      obj.collationRef = stubbed.collationRef
      obj.options = stubbed.options
    }
    else {
      var engine: String? = null
      var charset: String? = null
      var collation: String? = null
      val options = mutableListOf<NameValue>()
      if (source is SqlCreateTableStatement) {
        forEachChild(source) { child ->
          when {
            // ENGINE, CHARSET and COLLATE take the name of the clause's last child. COMMENT and
            // AUTO_INCREMENT are deliberately dropped, and every other clause is tried as a
            // generic option.
            child is SqlClause -> when (child.firstChild?.elementType) {
              MysqlTypes.MYSQL_ENGINE -> engine = extractName(child.lastChild)
              MysqlTypes.MYSQL_CHARSET -> charset = extractName(child.lastChild)
              MysqlTypes.MYSQL_COLLATE -> collation = extractName(child.lastChild)
              MysqlTypes.MYSQL_COMMENT,
              MysqlTypes.MYSQL_AUTO_INCREMENT -> {
                // ignore
              }
              else -> {
                extractOption(child)?.let { options.add(it) }
              }
            }
          }
        }
      }
      obj.engine = engine
      // An explicit collation takes precedence over the charset; see collationRef.
      obj.collationRef = collationRef(collation, charset)
      obj.options = options
    }
  }

  /**
   * Accepts only clauses of the form NAME value or NAME = value. For example, ROW_FORMAT=DYNAMIC
   * gives (ROW_FORMAT, DYNAMIC). A single child, four or more children, or a three-part clause
   * whose middle is not '=' give null.
   */
  private fun extractOption(it: SqlClause): NameValue? {
    val first = it.firstChild ?: return null
    val second = nextMeaningfulSibling(first) ?: return null
    val third = nextMeaningfulSibling(second)
    if (nextMeaningfulSibling(third) != null) {
      return null
    }
    if (third != null && second.elementType != MysqlTypes.MYSQL_OP_EQ) {
      return null
    }
    return NameValue(first.text, third?.text ?: second.text)
  }

  private fun collationRef(collation: String?, charset: String?): BasicReference {
    // Uses the charset reference only when BasicNameReference.create(collation) returns null.
    return BasicNameReference.create(collation) ?: MysqlBaseCharsetReference.create(charset)
  }

  private fun buildEvent(obj: MysqlBaseEvent, source: DasObject, context: Context) {
    buildBasicElement(obj, source, context)
    // The block assigns the event fields on the object it receives. Whatever stubbedOrBuild
    // returns is then copied field by field into obj.
    val stubbed = source.stubbedOrBuild<MysqlBaseEvent>(obj) {
      if (source is SqlCreateStatement) {
        forEachChild(source) { child ->
          if (child.elementType == SqlCompositeElementTypes.SQL_CLAUSE) {
            when (child.firstChild?.elementType) {
              MysqlTypes.MYSQL_DEFINER -> definer = getUserSpec(findChild(child, SqlCompositeElementTypes.SQL_USER_REFERENCE))
              MysqlTypes.MYSQL_ENABLE -> status = MysqlEventStatus.ENABLED
              // DISABLE ON SLAVE gives SLAVESIDE_DISABLED; a plain DISABLE gives DISABLED.
              MysqlTypes.MYSQL_DISABLE -> status = if (findChild(child, MysqlTypes.MYSQL_SLAVE) != null) MysqlEventStatus.SLAVESIDE_DISABLED else MysqlEventStatus.DISABLED
              MysqlTypes.MYSQL_ON -> {
                // An ON clause ending in PRESERVE is the completion setting, and NOT makes
                // isPreserve false. Any other ON clause is treated as the schedule and read from
                // its nested clause.
                if (child.lastChild?.elementType == MysqlTypes.MYSQL_PRESERVE) {
                  isPreserve = (findChild(child, MysqlTypes.MYSQL_NOT) == null)
                }
                else {
                  val schedule = findChild(child, SqlCompositeElementTypes.SQL_CLAUSE)
                  getSchedule(schedule) { s, e, i ->
                    starts = s
                    ends = e
                    interval = i
                  }
                }
              }
            }
          }
        }
      }
    }
    obj.definer = stubbed.definer
    obj.interval = stubbed.interval
    obj.starts = stubbed.starts
    obj.ends = stubbed.ends
    obj.isPreserve = stubbed.isPreserve
    obj.status = stubbed.status
    // source must be a SqlCreateStatement here, or the cast throws.
    assignSources(obj, context) {
      (findChild(source as SqlCreateStatement) { it is SqlStatement } as SqlStatement?)?.let {
        it.text?.let { asComposite(it) }
      }
    }
  }

  /**
   * AT sets only starts from its expression. EVERY sets starts and ends from the STARTS and ENDS
   * clauses plus the interval text. A missing or other schedule reports all three as null.
   */
  private inline fun getSchedule(schedule: PsiElement?, res: (String?, String?, String?) -> Unit) {
    when (schedule?.firstChild?.elementType) {
      MysqlTypes.MYSQL_AT -> {
        res((findChild(schedule) { it is SqlExpression } as SqlExpression?)?.text, null, null)
      }
      MysqlTypes.MYSQL_EVERY -> {
        val iv = findChild(schedule) { it is SqlIntervalLiteralExpression } as SqlIntervalLiteralExpression?
        getStartsEnds(schedule) { startsClause, endsClause ->
          val starts = (findChild(startsClause) { it is SqlExpression } as SqlExpression?)?.text
          val ends = (findChild(endsClause) { it is SqlExpression } as SqlExpression?)?.text
          // When no interval literal is found, a fixed marker text is stored instead of null.
          val interval = iv?.text ?: "???"
          res(starts, ends, interval)
        }
      }
      else -> res(null, null, null)
    }
  }

  /**
   * Both may be null; if a keyword repeats, the last clause wins.
   */
  private inline fun getStartsEnds(schedule: PsiElement?, res: (PsiElement?, PsiElement?) -> Unit) {
    var s: PsiElement? = null
    var e: PsiElement? = null
    forEachChild(schedule) { elm ->
      when {
        elm.elementType == SqlCompositeElementTypes.SQL_CLAUSE -> {
          when (elm.firstChild?.elementType) {
            MysqlTypes.MYSQL_STARTS -> s = elm
            MysqlTypes.MYSQL_ENDS -> e = elm
            else -> {}
          }
        }
      }
    }
    res(s, e)
  }

  private fun findDate(clause: PsiElement?): Date? {
    return findChild(clause) { it is SqlExpression }?.let {
      evaluateDate(it as SqlExpression)
    }
  }

  @Suppress("UNUSED_PARAMETER")
  private fun evaluateDate(expr: SqlExpression?): Date? {
    return null
  }

  /**
   * Yields user@host when the reference's first and last children are both references
   * (admin@localhost gives "admin@localhost"), otherwise the reference's own name. A null or
   * non-reference argument gives null.
   */
  private fun getUserSpec(ref: PsiElement?): String? =
    (ref as? SqlReferenceExpression)?.let { r ->
      val f = r.firstChild
      val l = r.lastChild
      if (f is SqlReferenceExpression && l is SqlReferenceExpression) f.name + "@" + l.name
      else r.name
    }

  private fun buildColumn(obj: MysqlBaseTableColumn, source: DasObject, context: Context) {
    // Basic element data is filled only outside the introspector, which also gates onUpdate and
    // collationRef below.
    if (!context.isIntrospector) {
      buildBasicElement(obj, source, context)
    }
    val stubbed = source.stubbed<MysqlBaseTableColumn>()
    if (stubbed != null) {
      obj.columnKind = stubbed.columnKind
      obj.onUpdate = stubbed.onUpdate
      obj.autoIncrement = stubbed.autoIncrement
      obj.collationRef = stubbed.collationRef
    }
    else {
      var generated = ColumnKind.NORMAL
      var generationExpr: String? = null
      var autoIncVal: BigInteger? = null
      var onUpdateExpr: String? = null
      var hasPk = false
      var charset: String? = null
      var collate: String? = null
      var binary = false

      if (source is SqlColumnDefinition) {
        forEachChild(source) { c ->
          when (c.elementType) {
            SqlCompositeElementTypes.SQL_COLUMN_GENERATED_CLAUSE -> {
              // The VIRTUAL or STORED keyword is looked up among the generated clause's siblings,
              // not inside the clause.
              val token = findSibling(c) { it.elementType in computedTypeTokens }?.elementType
                          ?: MysqlTypes.MYSQL_VIRTUAL // VIRTUAL is the default
              // Any token other than VIRTUAL is treated as stored.
              generated = if (token == MysqlTypes.MYSQL_VIRTUAL) ColumnKind.GENERATED_VIRTUAL else ColumnKind.GENERATED_STORED
              generationExpr = (findChild(c) { it is SqlExpression } as SqlExpression?)?.text
            }
            SqlCompositeElementTypes.SQL_COLUMN_GENERATED_AS_IDENTITY_CLAUSE -> {
              // 1 is a provisional counter, replaced below by the table-level setting when that
              // setting is present.
              autoIncVal = BigInteger.ONE
            }
            SqlCompositeElementTypes.SQL_GENERIC_SETTINGS_CLAUSE -> {
              if (!context.isIntrospector) {
                // The first expression of a generic settings clause is taken as the on-update
                // expression.
                onUpdateExpr = (findChild(c) { it is SqlExpression } as SqlExpression?)?.text
              }
            }
            SqlCompositeElementTypes.SQL_PRIMARY_KEY_DEFINITION -> {
              hasPk = true
            }
            else -> when {
              c is SqlTypeElement -> {
                // Type suffix children set the BINARY flag, the collation from a COLLATE clause,
                // or the charset from a CHAR SET, CHARSET or CHARACTER SET clause.
                val sufs = findChild(c, SqlCompositeElementTypes.SQL_TYPE_SUFFIX)
                forEachChild(sufs) { tc ->
                  when (tc.elementType) {
                    MysqlTypes.MYSQL_BINARY -> binary = true
                    SqlCompositeElementTypes.SQL_COLLATE_CLAUSE -> collate = extractName(tc.lastChild)
                    SqlCompositeElementTypes.SQL_CLAUSE ->
                      when (tc.firstChild.elementType) {
                        MysqlTypes.MYSQL_CHAR, MysqlTypes.MYSQL_CHARSET, MysqlTypes.MYSQL_CHARACTER -> charset = extractName(tc.lastChild)
                        else -> {}
                      }
                    else -> {}
                  }
                }
              }
            }
          }
        }
        if (autoIncVal != null) {
          // strict = true, so the search starts above the column itself.
          val parent = PsiTreeUtil.getParentOfType(source, SqlTableDefinition::class.java, true)
          forEachChild(parent) {
            if (it.elementType == SqlCompositeElementTypes.SQL_GENERIC_SETTINGS_CLAUSE &&
                it.firstChild?.elementType == MysqlTypes.MYSQL_AUTO_INCREMENT) {
              // A table-level AUTO_INCREMENT = 100 turns the provisional 1 into 100. Non-numeric
              // text gives null, and without such a setting the value stays 1.
              autoIncVal = it.lastChild?.text?.toBigIntegerOrNull()
            }
          }
        }
      }

      if (hasPk) {
        // A primary key defined inline forces NOT NULL; without one, notNull is left as it was.
        obj.notNull = true
      }

      obj.columnKind = generated
      // The generation expression is written only when one exists, so an existing default is
      // otherwise kept.
      generationExpr?.let { obj.defaultExpression = it }
      if (!context.isIntrospector) {
        obj.onUpdate = onUpdateExpr
        collationRef(collate, charset).also {
          // BINARY wraps whichever reference was chosen: VARCHAR(10) BINARY CHARSET utf8 yields a
          // binary collation reference around the charset reference.
          obj.collationRef = if (binary) MysqlBaseBinaryCollationReference.create(it) else it
        }
      }
      // Unlike onUpdate and collation, the counter is written in introspector mode too.
      obj.autoIncrement = autoIncVal
    }
  }

  override fun cleanupType(type: DataType): DataType {
    val prev = super.cleanupType(type)
    val suf = prev.suffix
    // When collationRegexp matches anywhere in the suffix, the whole suffix is removed, not only
    // the matching part; otherwise the superclass result is returned unchanged.
    return if (suf != null && collationRegexp.containsMatchIn(suf)) DataTypeFactory.withSuffix(prev, null)
    else prev
  }
}

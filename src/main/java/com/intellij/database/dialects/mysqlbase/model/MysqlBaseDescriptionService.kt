/*
 * Builds the one-line text descriptions and tree-node looks for MySQL-family model elements,
 * layered on the generic DescriptionService. The content method picks a describer by element type.
 * Each describer adds the property keys it covers to context.described, takes the base text, and
 * appends only the non-null or non-default extras. Collation text for tables and columns goes
 * through one shared helper. Event nodes get dimming or a status note, and user nodes get an
 * "@host" suffix.
 */
package com.intellij.database.dialects.mysqlbase.model

import com.intellij.database.DataGridBundle
import com.intellij.database.Dbms
import com.intellij.database.dialects.mysqlbase.model.properties.MysqlEventStatus
import com.intellij.database.dialects.mysqlbase.model.properties.references.MysqlBaseBinaryCollationReference
import com.intellij.database.dialects.mysqlbase.model.properties.references.MysqlBaseCharsetReference
import com.intellij.database.explorer.structure.DbTreeNodeDecoration
import com.intellij.database.explorer.structure.DvViewOptions
import com.intellij.database.model.DasObject
import com.intellij.database.model.DescriptionService
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicLikeColumn
import com.intellij.database.model.basic.BasicRoutine
import com.intellij.database.model.basic.BasicTableOrViewColumn
import com.intellij.database.model.basic.BasicTrigger
import com.intellij.database.model.basic.BasicView
import com.intellij.database.model.properties.BasicReference
import com.intellij.database.model.properties.BasicReferenceInfo
import com.intellij.database.model.properties.ColumnKind
import com.intellij.database.psi.DbPresentationCore
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.project.Project

class MysqlBaseDescriptionService : DescriptionService() {
  /**
   * Elements of no listed type fall through to the generic base description.
   */
  override fun content(e: BasicElement, context: Context): String = when (e) {
    is MysqlBaseSchema -> describeMysqlSchema(e, context)
    is MysqlBaseEvent -> describeMysqlEvent(e, context)
    is MysqlBaseUser -> describeMysqlUser(e, context)
    is MysqlBaseIndex -> describeMysqlIndex(e, context)
    is MysqlBaseTable -> describeMysqlTable(e, context)
    is MysqlBaseTableColumn -> describeMysqlTableColumn(e, context)
    else -> super.content(e, context)
  }

  /**
   * HOST is marked as handled but left out of the text; describeUser shows it in the tree label
   * instead.
   */
  private fun describeMysqlUser(e: MysqlBaseUser, context: Context): String = context.run {
    described.add(MysqlBaseUser.HOST)
    return describeBasicElement(e)
  }

  override fun computedPrefix(column: BasicTableOrViewColumn, context: Context): String {
    if (column is MysqlBaseTableColumn) {
      context.described.add(MysqlBaseTableColumn.COLUMN_KIND)
      // A GENERATED_VIRTUAL column gets the prefix "computed " and GENERATED_STORED gets "computed
      // by default ". NORMAL gives an empty prefix.
      return when (column.columnKind) {
        ColumnKind.NORMAL -> ""
        ColumnKind.GENERATED_STORED -> "computed by default "
        ColumnKind.GENERATED_VIRTUAL -> "computed "
      }
    }
    return super.computedPrefix(column, context)
  }

  override fun describeIdentity(column: BasicLikeColumn, context: Context): String? {
    if (column is MysqlBaseTableColumn) {
      context.described.add(MysqlBaseTableColumn.AUTO_INCREMENT)
      // Gives null when autoIncrement is unset; a value of 5 gives " auto_increment = 5".
      return column.autoIncrement?.run { " auto_increment = $this" }
    }
    return super.describeIdentity(column, context)
  }

  /**
   * All seven event keys are marked even when their values are null, so absent properties are
   * still counted as handled.
   */
  private fun describeMysqlEvent(e: MysqlBaseEvent, context: Context): String = context.run {
    described.add(MysqlBaseEvent.DEFINER)
    described.add(MysqlBaseEvent.INTERVAL)
    described.add(MysqlBaseEvent.STARTS)
    described.add(MysqlBaseEvent.ENDS)
    described.add(MysqlBaseEvent.STATUS)
    described.add(MysqlBaseEvent.PRESERVE)
    described.add(MysqlBaseEvent.LAST_EXECUTED)


    // For example, definer root@localhost, status ENABLED and preserve set give "event definer
    // root@localhost status ENABLED preserve". Interval, starts and ends are wrapped in backticks.
    var res = "event"
    if (e.definer != null) res += " definer ${e.definer}"
    if (e.interval != null) res += " interval `${e.interval}`"
    if (e.starts != null) res += " starts `${e.starts}`"
    if (e.ends != null) res += " ends `${e.ends}`"
    if (e.status != null) res += " status ${e.status}"
    if (e.isPreserve) res += " preserve"
    // The last execution time is only added when options.withSurrogates is on.
    if (e.lastExecuted != null && options.withSurrogates) res += " last_exec ${e.lastExecuted}"
    return res
  }

  override fun getElementDecoration(element: BasicElement, viewOptions: DvViewOptions): DbTreeNodeDecoration {
    if (element is MysqlBaseEvent) return decorateEvent(element)

    return super.getElementDecoration(element, viewOptions)
  }

  private fun decorateEvent(event: MysqlBaseEvent): DbTreeNodeDecoration {
    val status = event.status
    // DISABLED events are dimmed. SLAVESIDE_DISABLED events stay plain but get a localized note.
    // Any other status, including null, is plain with a null particle.
    return (if (status == MysqlEventStatus.DISABLED) DbTreeNodeDecoration.DIMMED else DbTreeNodeDecoration.PLAIN).withSimpleParticle(
      if (status == MysqlEventStatus.SLAVESIDE_DISABLED) DataGridBundle.message("mysql.event.disabled.on.slave.side") else null)
  }

  override fun updatePresentation(project: Project, o: DasObject, viewOptions: DvViewOptions, presentation: PresentationData) {
    if (o is MysqlBaseUser) {
      describeUser(presentation, o)
    } else {
      super.updatePresentation(project, o, viewOptions, presentation)
    }
  }

  private fun describeUser(presentation: PresentationData, o: MysqlBaseUser) {
    val coloredText = presentation.coloredText
    // A trailing blank fragment is dropped so "@host" follows the name directly.
    if (coloredText.lastOrNull()?.text?.isBlank() == true) {
      coloredText.removeAt(coloredText.lastIndex)
    }
    // A null host is shown as "%".
    presentation.addText("@" + (o.host ?: "%"), DbPresentationCore.INFO_ATTRS)
  }

  private fun describeMysqlSchema(s: MysqlBaseSchema, context: Context): String = context.run {
    var res = describeBasicElement(s)
    described.add(MysqlBaseSchema.COLLATION_REF)
    s.root?.let {
      // The assumed default engine is "MemSQL" on a MemSQL root and "InnoDB" otherwise. Matching
      // ignores case, so "innodb" is omitted while "MyISAM" appends " engine MyISAM". With no
      // root, only the basic description is returned.
      val def = if (it.dbms == Dbms.MEMSQL) "MemSQL" else "InnoDB"
      val defaultEngine = it.defaultEngine?.takeUnless { engine -> engine.equals(def, ignoreCase = true) }
      if (defaultEngine != null) {
        res += " engine $defaultEngine"
      }
      val defaultTmpEngine = it.defaultTmpEngine?.takeUnless { engine -> engine.equals(def, ignoreCase = true) }
      if (defaultTmpEngine != null) {
        res += " tmpEngine $defaultTmpEngine"
      }
    }
    return res
  }

  private fun describeMysqlTable(t: MysqlBaseTable, context: Context): String = context.run {
    described.add(MysqlBaseTable.ENGINE)
    described.add(MysqlBaseTable.COLLATION_REF)
    var res = describeTable(t, context)
    // Unlike the schema check, the table engine is compared to getDefaultEngine exactly, so a
    // difference in case alone still prints.
    t.engine?.takeUnless { it == getDefaultEngine(t) }?.run {
      res += " engine $this"
    }
    // Collation is only appended when its reference differs from getDefaultCollationRef for this
    // table.
    t.collationRefInfo?.takeUnless { it.reference == getDefaultCollationRef(t) }?.run {
      res += describeCollation(this)
    }
    return res
  }

  private fun describeCollation(info: BasicReferenceInfo<out MysqlBaseCollation>): String {
    var binary = ""
    var ref: BasicReference = info.reference
    if (ref is MysqlBaseBinaryCollationReference) {
      // A binary wrapper with no inner reference prints just " collate binary". Otherwise the
      // wrapper is unwrapped and " binary" is inserted after the keyword.
      ref = ref.ref ?: return " collate binary"
      binary = " binary"
    }

    // A resolved target or a non-charset reference prints a collate clause, using info.name with
    // ref.name as fallback. An unresolved charset reference prints its charset name instead. For
    // example, an unresolved binary wrapper around charset utf8mb4 gives " charset binary
    // utf8mb4".
    return if (info.target != null || ref !is MysqlBaseCharsetReference)
      " collate$binary ${info.name ?: ref.name}"
    else
      " charset$binary ${ref.charsetName}"
  }

  private fun describeMysqlIndex(t: MysqlBaseIndex, context: Context): String = context.run {
    described.add(MysqlBaseIndex.TYPE)
    var res = describeIndex(t, context)
    if (t.type != null) res += " type ${t.type}"
    return res
  }

  private fun describeMysqlTableColumn(c: MysqlBaseTableColumn, context: Context): String {
    context.described.add(MysqlBaseTableColumn.ON_UPDATE)
    context.described.add(MysqlBaseTableColumn.COLLATION_REF)
    var res = describeTableOrViewColumn(c, context)
    // Here the column collation is appended whenever present, with no default check.
    if (c.onUpdate != null) res += " on update ${c.onUpdate}"
    c.collationRefInfo?.run {
      res += describeCollation(this)
    }
    return res
  }

  override fun describeRoutine(r: BasicRoutine, context: Context): String {
    var res = super.describeRoutine(r, context)
    // DEFINER is marked as handled even when r is not a MysqlBaseRoutine; the definer text is only
    // appended for MySQL routines that have one.
    context.described.add(MysqlBaseRoutine.DEFINER)
    if (r is MysqlBaseRoutine && r.definer != null) res += " definer ${r.definer}"
    return res
  }

  override fun describeTrigger(trig: BasicTrigger, context: Context): String {
    var res = super.describeTrigger(trig, context)
    // Same pattern as describeRoutine: the key is marked for any trigger, but text is added only
    // for a MysqlBaseTrigger with a definer.
    context.described.add(MysqlBaseTrigger.DEFINER)
    if (trig is MysqlBaseTrigger && trig.definer != null) res += " definer ${trig.definer}"
    return res
  }

  override fun describeView(view: BasicView, context: Context): String {
    var res = super.describeView(view, context)
    // Same pattern for views: the key is always marked, and text is added only for a MysqlBaseView
    // with a non-null definer.
    context.described.add(MysqlBaseView.DEFINER)
    if (view is MysqlBaseView && view.definer != null) res += " definer ${view.definer}"
    return res
  }
}

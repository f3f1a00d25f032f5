// Stand-in for the host's DML generator: a SELECT of all columns of a table, its names quoted for
// the DBMS.
package com.intellij.database.script.generator.dml

import com.intellij.database.Dbms
import com.intellij.database.model.DasObject
import com.intellij.database.model.ObjectKind
import com.intellij.database.util.ScriptBuilder

class SelectTask(val table: DasObject, val version: String, val builder: ScriptBuilder)

class SelectTaskBuilder(private val table: DasObject) {
  private var version = ""

  fun version(version: String) = apply { this.version = version }
  fun build(builder: ScriptBuilder): SelectTask = SelectTask(table, version, builder)
}

class GeneratedStatement(val statement: String)

class DmlGenerator(private val dbms: Dbms) {
  fun generate(task: SelectTask): GeneratedStatement {
    val columns = task.table.getDasChildren(ObjectKind.COLUMN).map { task.builder.quote(it.name) }.ifEmpty { listOf("*") }
    val name = generateSequence(task.table) { it.dasParent }.toList().reversed().joinToString(".") { task.builder.quote(it.name) }
    return GeneratedStatement("SELECT ${columns.joinToString(", ")} FROM $name")
  }
}

fun Dbms.dmlGenerator(): DmlGenerator = DmlGenerator(this)

fun allColumns(table: DasObject): SelectTaskBuilder = SelectTaskBuilder(table)

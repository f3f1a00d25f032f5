// Stand-in for the host's database model API: objects, their kinds, and the data source that holds
// a model.
package com.intellij.database.model

import com.intellij.database.Dbms
import com.intellij.database.model.basic.BasicModel

interface DasObject {
  val name: String
  val kind: ObjectKind
  val dasParent: DasObject?

  /** The children of that kind, or all children when the kind is null. */
  fun getDasChildren(kind: ObjectKind?): List<DasObject>
}

/** A database or a schema. */
interface DasNamespace : DasObject

interface RawDataSource {
  val uniqueId: String
  val name: String
  val dbms: Dbms
  /** The server's version, or empty where there is no server. */
  val version: String
  val model: BasicModel
}

class ObjectKind private constructor(private val code: String) {
  fun code(): String = code
  fun name(): String = code.uppercase()
  override fun toString(): String = code

  companion object {
    private val kinds = mutableListOf<ObjectKind>()
    private fun kind(code: String) = ObjectKind(code).also { kinds += it }

    val DATABASE = kind("database")
    val SCHEMA = kind("schema")
    val TABLE = kind("table")
    val VIEW = kind("view")
    val COLUMN = kind("column")

    fun getKind(code: String): ObjectKind? = kinds.find { it.code == code }
  }
}

object ModelConsts {
  val TABLE_OR_VIEW_KINDS: Set<ObjectKind> = setOf(ObjectKind.TABLE, ObjectKind.VIEW)
}

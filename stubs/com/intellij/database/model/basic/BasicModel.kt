// Stand-in for the host's database model: a tree of named nodes with a name index, and the kinds
// that each kind of node holds.
package com.intellij.database.model.basic

import com.intellij.database.model.DasNamespace
import com.intellij.database.model.DasObject
import com.intellij.database.model.ObjectKind

interface BasicElement : DasObject

/** A model node; [detail] is what the node says besides its name, such as a column's type. */
open class BasicNode(
  override val name: String,
  override val kind: ObjectKind,
  override val dasParent: BasicNode?,
  val detail: String = "",
) : BasicElement {
  val children = mutableListOf<BasicNode>()

  init {
    dasParent?.children?.add(this)
  }

  override fun getDasChildren(kind: ObjectKind?): List<BasicNode> = children.filter { kind == null || it.kind == kind }

  fun traverse(): Sequence<BasicNode> = sequenceOf(this) + children.asSequence().flatMap { it.traverse() }
}

class BasicNamespace(name: String, kind: ObjectKind, parent: BasicNode?) : BasicNode(name, kind, parent), DasNamespace

class MetaModel(private val childKinds: Map<ObjectKind, List<ObjectKind>>) {
  fun getChildKinds(kind: ObjectKind): List<ObjectKind> = childKinds[kind].orEmpty()
}

class NameIndex(nodes: Sequence<BasicNode>) {
  private val byName = nodes.groupBy { it.name }

  fun getObjectsByName(name: String): List<BasicNode> = byName[name].orEmpty()
}

class BasicModel(val roots: List<BasicNode>, val metaModel: MetaModel) {
  val nameIndex = NameIndex(roots.asSequence().flatMap { it.traverse() })

  companion object {
    /** What a model read over JDBC metadata holds. */
    val JDBC_META_MODEL = MetaModel(mapOf(
      ObjectKind.SCHEMA to listOf(ObjectKind.TABLE, ObjectKind.VIEW),
      ObjectKind.TABLE to listOf(ObjectKind.COLUMN),
      ObjectKind.VIEW to listOf(ObjectKind.COLUMN),
    ))
  }
}

// Stand-in for the host's model helpers: the schemas of a data source, and object paths.
package com.intellij.database.util

import com.intellij.database.model.DasNamespace
import com.intellij.database.model.DasObject
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.RawDataSource

object DasUtil {
  fun getSchemas(dataSource: RawDataSource): List<DasNamespace> =
    dataSource.model.roots.flatMap { root -> root.traverse().filter { it.kind == ObjectKind.SCHEMA } }.filterIsInstance<DasNamespace>()
}

/** The path of a model object: its parents' names and its own. */
class ObjectPath(val name: String, val parent: ObjectPath?) {
  override fun toString(): String = if (parent == null) name else "$parent.$name"
}

/** The schemas that unqualified names are looked up in, first one first. */
class SearchPath(val elements: List<ObjectPath>) {
  companion object {
    fun of(path: ObjectPath?): SearchPath = SearchPath(listOfNotNull(path))
  }
}

object ObjectPaths {
  fun of(obj: DasObject?): ObjectPath? = obj?.let { ObjectPath(it.name, of(it.dasParent)) }

  fun searchPathOf(obj: DasObject): SearchPath = SearchPath.of(of(obj))
}

/** Collects the errors that an operation reports. */
class ErrorHandler {
  val errors = mutableListOf<String>()

  fun addError(message: String) {
    errors += message
  }
}

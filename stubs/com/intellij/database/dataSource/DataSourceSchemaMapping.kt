// Stand-in for the host's introspection scope: the schema names that a data source introspects.
package com.intellij.database.dataSource

import com.intellij.database.model.DasNamespace

object DataSourceSchemaMapping {
  /** An empty scope introspects every schema. */
  fun isIntrospected(scope: List<String>, namespace: DasNamespace): Boolean = scope.isEmpty() || namespace.name in scope
}

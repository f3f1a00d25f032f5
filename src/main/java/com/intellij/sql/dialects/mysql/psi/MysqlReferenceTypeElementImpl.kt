/*
 * Works out the data type of a MySQL type-reference element, preferring a normalized type derived
 * from its reference expression.
 */
package com.intellij.sql.dialects.mysql.psi

import com.intellij.database.model.DataType
import com.intellij.psi.tree.IElementType
import com.intellij.sql.psi.impl.SqlImplUtil
import com.intellij.sql.psi.impl.SqlReferenceTypeElementImpl

class MysqlReferenceTypeElementImpl(elementType: IElementType) : SqlReferenceTypeElementImpl(elementType) {
  override fun parseDataType(): DataType {
    // With no reference expression, the inherited parsing decides the type instead.
    val expression = referenceExpression ?: return super.parseDataType()
    return SqlImplUtil.getNormalizedDataType(expression)
  }
}

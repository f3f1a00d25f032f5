/*
 * Lets a MySQL variable reference act as the owner of its name, exposing its inherited identifier
 * through the name-identifier interface.
 */
package com.intellij.sql.dialects.mysql.psi

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.tree.IElementType
import com.intellij.sql.psi.impl.SqlReferenceExpressionImpl

class MysqlVariableReferenceExpression(elementType: IElementType) : SqlReferenceExpressionImpl(elementType), PsiNameIdentifierOwner {
  override fun getNameIdentifier(): PsiElement? {
    // A missing identifier is returned as null.
    return identifier as PsiElement?
  }
}

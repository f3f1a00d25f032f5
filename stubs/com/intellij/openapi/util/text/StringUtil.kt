// Stand-in for the host's string helpers.
package com.intellij.openapi.util.text

object StringUtil {
  /** `a.b`, or `b` when `a` is empty. */
  fun getQualifiedName(packageName: String?, className: String): String =
    if (packageName.isNullOrEmpty()) className else "$packageName.$className"
}

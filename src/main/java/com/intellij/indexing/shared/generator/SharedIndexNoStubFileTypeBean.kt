/*
 * Collects the file type names registered on the sharedIndexNoStubFileType extension point into a
 * set, so the same name registered twice appears once.
 */
package com.intellij.indexing.shared.generator

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.RequiredElement
import com.intellij.util.xmlb.annotations.Attribute
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

private val EP_NAME = ExtensionPointName<SharedIndexNoStubFileTypeBean>("com.intellij.sharedIndexNoStubFileType")

class SharedIndexNoStubFileTypeBean {
  @Attribute("fileTypeName")
  @JvmField
  @RequiredElement
  val fileTypeName:String = ""

  companion object {
    @JvmStatic
    fun getFileTypeNamesWithNoStubFromEp(): Set<String> {
      return EP_NAME.extensionList.map { it.fileTypeName }.toSet()
    }
  }
}

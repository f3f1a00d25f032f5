package com.intellij.indexing.shared.generator

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Dump commands are contributed through this extension point ID.
 */
internal val dumpSharedIndexCommandEP: ExtensionPointName<DumpSharedIndexCommand<*>> =
  ExtensionPointName("com.intellij.sharedIndexDumpCommand")

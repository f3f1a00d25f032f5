/*
 * Orders dump commands by their command name, ignoring case.
 */
package com.intellij.indexing.shared.generator

import java.util.Locale

internal class CommandNameComparator : Comparator<DumpSharedIndexCommand<*>> {
  override fun compare(left: DumpSharedIndexCommand<*>, right: DumpSharedIndexCommand<*>): Int {
    // Lowercasing with Locale.ROOT keeps the order the same whatever the default locale is.
    return compareValues(left.commandName.lowercase(Locale.ROOT), right.commandName.lowercase(Locale.ROOT))
  }
}

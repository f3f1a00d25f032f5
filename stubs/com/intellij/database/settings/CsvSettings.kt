// Stand-in for the host's CSV format settings: comma-separated, double-quoted.
package com.intellij.database.settings

class CsvSettings(val separator: Char, val quote: Char) {
  companion object {
    fun getSettings(): CsvSettings = CsvSettings(',', '"')
  }
}

// Stand-in for the host's data extractors: the CSV extractor writes a header line and the rows,
// quoting a value where CSV needs it.
package com.intellij.database.extractors

import com.intellij.database.datagrid.GridColumn
import com.intellij.database.datagrid.GridRow
import com.intellij.database.settings.CsvSettings
import com.intellij.database.util.Out
import com.intellij.openapi.project.Project

class BaseObjectFormatter {
  fun objectToString(value: Any?): String = value?.toString() ?: ""
}

class BaseExtractorConfig(val formatter: BaseObjectFormatter, val project: Project)

class ExtractionConfig(val addRowHeader: Boolean, val addColumnHeader: Boolean)

class ExtractionConfigBuilder {
  private var addRowHeader = false
  private var addColumnHeader = false

  fun setAddRowHeader(value: Boolean) = apply { addRowHeader = value }
  fun setAddColumnHeader(value: Boolean) = apply { addColumnHeader = value }
  fun build(): ExtractionConfig = ExtractionConfig(addRowHeader, addColumnHeader)
}

interface DataExtractor {
  fun extract(out: Out, config: ExtractionConfig, columns: List<GridColumn>, rows: List<GridRow>, columnIndexes: IntArray)
}

class DataExtractorFactory(private val settings: CsvSettings) {
  fun createExtractor(config: BaseExtractorConfig): DataExtractor? = CsvExtractor(settings, config.formatter)
}

object DataExtractorFactories {
  fun getDefault(settings: CsvSettings): DataExtractorFactory = DataExtractorFactory(settings)
}

private class CsvExtractor(private val settings: CsvSettings, private val formatter: BaseObjectFormatter) : DataExtractor {
  override fun extract(out: Out, config: ExtractionConfig, columns: List<GridColumn>, rows: List<GridRow>, columnIndexes: IntArray) {
    if (config.addColumnHeader) {
      line(out, config, "", columnIndexes.map { columns[it].name })
    }
    rows.forEachIndexed { number, row ->
      line(out, config, "${number + 1}", columnIndexes.map { formatter.objectToString(row.values[it]) })
    }
  }

  private fun line(out: Out, config: ExtractionConfig, rowHeader: String, values: List<String>) {
    val cells = if (config.addRowHeader) listOf(rowHeader) + values else values
    out.appendText(cells.joinToString(settings.separator.toString(), postfix = "\n") { quoted(it) })
  }

  private fun quoted(value: String): String {
    val quote = settings.quote.toString()
    val needsQuotes = value.any { it == settings.separator || it == settings.quote || it == '\n' || it == '\r' }
    return if (needsQuotes) quote + value.replace(quote, quote + quote) + quote else value
  }
}

object GridExtractorsUtilCore {
  fun extract(out: Out, config: ExtractionConfig, columns: List<GridColumn>, extractor: DataExtractor, rows: List<GridRow>, vararg columnIndexes: Int) {
    extractor.extract(out, config, columns, rows, columnIndexes)
  }
}

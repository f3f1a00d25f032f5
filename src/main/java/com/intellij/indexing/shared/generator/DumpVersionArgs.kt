/*
 * Adds an output file argument, the metadata JSON destination, to the common main arguments.
 */
package com.intellij.indexing.shared.generator

import com.intellij.platform.util.ArgsParser
import java.nio.file.Path

class DumpVersionArgs(parser: ArgsParser) : MainArgs(parser) {
  val outputFile: Path by parser.arg("output", "path to indexes metadata JSON file to generate").file()
}

/*
 * Contract for a dump command: parse its own arguments, then run with those arguments and a
 * progress indicator.
 */
package com.intellij.indexing.shared.generator

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.platform.util.ArgsParser

interface DumpSharedIndexCommand<Args> {
  val commandName: String
  val commandDescription: String

  fun parseArgs(parser: ArgsParser): Args
  suspend fun executeCommand(args: Args, indicator: ProgressIndicator)
  /**
   * Returns true unless a command overrides it.
   */
  fun disableUsualIndexing(): Boolean = true
  /**
   * Does nothing by default; a command may override it.
   */
  fun setupProperties() {
  }
}

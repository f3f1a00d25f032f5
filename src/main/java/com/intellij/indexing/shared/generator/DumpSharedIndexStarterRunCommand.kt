/*
 * Runs one command on the starter, but only after waitIndexesAreInitialized has returned.
 */
package com.intellij.indexing.shared.generator

import com.intellij.openapi.progress.ProgressIndicator

internal suspend fun <Args : Any> DumpSharedIndexStarter.runCommand(
  command: DumpSharedIndexCommand<Args>,
  commandArgs: Args,
  indicator: ProgressIndicator,
) {
  waitIndexesAreInitialized()
  command.executeCommand(commandArgs, indicator)
}

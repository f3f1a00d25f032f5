package com.intellij.indexing.shared.generator

import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.ProgressIndicatorBase
import com.intellij.platform.util.ArgsParser

/**
 * Dump commands are contributed through this extension point ID.
 */
internal val dumpSharedIndexCommandEP: ExtensionPointName<DumpSharedIndexCommand<*>> =
  ExtensionPointName("com.intellij.sharedIndexDumpCommand")

/**
 * The `dump-shared-index` application starter: runs the dump command named by its first argument
 * with the `--name=value` arguments that follow it.
 */
class DumpSharedIndexStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) {
    // The usage lists commands in this order. The test expects "version" before "Zed", which plain
    // string order would reverse.
    val commands = dumpSharedIndexCommandEP.extensionList.sortedWith(CommandNameComparator())
    val commandName = args.firstOrNull()
    @Suppress("UNCHECKED_CAST")
    val command = commands.find { it.commandName == commandName } as DumpSharedIndexCommand<Any>?
                  ?: usageError(if (commandName == null) "No command is given" else "Unknown command: $commandName", commands)
    val parser = ArgsParser(args.drop(1))
    // A parse failure becomes a usage error naming the command and listing all commands.
    val commandArgs = try {
      command.parseArgs(parser).also { parser.tryReadAll() }
    }
    catch (e: IllegalArgumentException) {
      usageError("${command.commandName}: ${e.message}", commands)
    }
    // Properties are set before runCommand, so the host sees them when the command starts.
    command.setupProperties()
    if (command.disableUsualIndexing()) {
      // Read by the host, which then indexes no project content besides what the command asks for.
      System.setProperty("idea.skip.indices.initialization", "true")
    }
    runCommand(command, commandArgs, ProgressIndicatorBase())
  }

  /**
   * The host registers its indexes with its descriptors; their versions are known once all are read.
   */
  internal fun waitIndexesAreInitialized() {
    // This is called only for its side effect; the returned version is discarded.
    SharedIndexInfrastructureVersion.getIdeVersion()
  }

  private fun usageError(message: String, commands: List<DumpSharedIndexCommand<*>>): Nothing {
    val usage = commands.joinToString("\n") { "  ${it.commandName}  ${it.commandDescription}" }
    // The test sees this message on stderr, with exit code 1.
    throw IllegalArgumentException("$message\nUsage: dump-shared-index <command> [--name=value ...]\nCommands:\n$usage")
  }
}

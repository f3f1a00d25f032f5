/*
 * Implements the "version" command, which writes the current IDE's shared index version metadata
 * to the output file and indexes no files. It also prints the weak version hash to the console.
 */
package com.intellij.indexing.shared.generator

import com.intellij.indexing.shared.metadata.SharedIndexMetadata
import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.platform.util.ArgsParser
import com.intellij.util.io.write

class DumpIndexerVersionStarter : DumpSharedIndexCommand<DumpVersionArgs> {
  override val commandName: String
    get() = "version"
  override val commandDescription: String
    get() = "Generates version metadata without indexing any file"

  override fun parseArgs(parser: ArgsParser): DumpVersionArgs {
    return DumpVersionArgs(parser)
  }

  override suspend fun executeCommand(args: DumpVersionArgs, indicator: ProgressIndicator) {
    val version = SharedIndexInfrastructureVersion.getIdeVersion()
    // The bytes and the printed hash both come from the same version object, so the console output
    // matches the file.
    val bytes = SharedIndexMetadata.writeVersionInfo(version)
    println("Indexes Full Version (weak hash): ${version.weakVersionHash}")
    // The write comes last, so the hash is already printed even if writing the file fails.
    args.outputFile.write(bytes)
  }
}

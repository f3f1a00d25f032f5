/*
 * Runs the dump-shared-index starter in process through runStarter and checks its exit code and
 * printed text. Each run swaps System.out and System.err for buffers during the call and restores
 * them afterwards. ZedCommand is an extra registered command, so the usage list has two entries
 * whose order can be checked. The version test reads the metadata JSON written into a temporary
 * folder, and the usage test expects exit code 1 and the command list for a missing argument and
 * for an unknown command.
 */
package com.intellij.indexing.shared.generator

import com.intellij.idea.runStarter
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.platform.util.ArgsParser
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A second command, registered by the test descriptor, whose upper-case name tests the order of the usage. */
class ZedCommand : DumpSharedIndexCommand<MainArgs> {
  /**
   * In plain case-sensitive order, Z sorts before v, so the expected usage, version then Zed,
   * shows that commands are not ordered that way.
   */
  override val commandName = "Zed"
  override val commandDescription = "Does nothing"
  override fun parseArgs(parser: ArgsParser) = MainArgs(parser)
  override suspend fun executeCommand(args: MainArgs, indicator: ProgressIndicator) {}
}

class DumpSharedIndexStarterTest {
  private fun run(vararg args: String): Triple<Int, String, String> {
    val out = ByteArrayOutputStream()
    val err = ByteArrayOutputStream()
    // System.out and System.err belong to the whole process, so the finally block restores them
    // even when runStarter throws.
    val (oldOut, oldErr) = System.out to System.err
    System.setOut(PrintStream(out, true))
    System.setErr(PrintStream(err, true))
    try {
      return Triple(runStarter(listOf("dump-shared-index", *args)), out.toString(), err.toString())
    }
    finally {
      System.setOut(oldOut)
      System.setErr(oldErr)
    }
  }

  @Test
  fun `version writes the metadata and prints its weak hash`(@TempDir dir: Path) {
    val file = dir.resolve("out/version.json")
    // The out folder does not exist yet, so the command is expected to create it before writing
    // version.json.
    val (code, out, _) = run("version", "--output=$file")
    assertEquals(0, code)
    val json = Json.parseToJsonElement(Files.readString(file)).jsonObject
    val hash = json.getValue("weak_hash").jsonPrimitive.content
    // The hash printed on stdout must equal the weak_hash written to the file.
    assertEquals("Indexes Full Version (weak hash): $hash", out.trim())
    assertEquals("258", json.getValue("file_based_indexes").jsonObject.getValue("FilenameIndex").jsonPrimitive.content)
  }

  @Test
  fun `usage errors list the commands in name order`() {
    val commands = "Commands:\n  version  Generates version metadata without indexing any file\n  Zed  Does nothing"
    // Without --output the command's arguments are rejected; stderr is expected to begin with the
    // command name and the parser's message and to include the command list.
    val (missingCode, _, missing) = run("version")
    assertEquals(1, missingCode)
    assertTrue(missing.startsWith("version: Missing required argument: --output"), missing)
    assertTrue(missing.contains(commands), missing)
    val (unknownCode, _, unknown) = run("index", "--output=x")
    assertEquals(1, unknownCode)
    assertTrue(unknown.startsWith("Unknown command: index") && unknown.contains(commands), unknown)
  }
}

// Stand-in for the host's headless main: finds the application starter registered in the plug-in
// descriptors under the id given as the first argument, and runs it with the remaining arguments.
package com.intellij.idea

import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.extensions.extensionElements
import com.intellij.openapi.extensions.instantiate
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
  exitProcess(runStarter(args.toList()))
}

/** Runs the starter and returns the exit code: 0, or 1 when it fails; its error goes to stderr. */
fun runStarter(args: List<String>): Int {
  val id = args.firstOrNull()
  val starter = extensionElements("com.intellij.appStarter").find { it["id"] == id }
  if (starter == null) {
    System.err.println("Unknown application starter: $id")
    return 1
  }
  return try {
    runBlocking { instantiate<ModernApplicationStarter>(starter.getValue("implementation")).start(args.drop(1)) }
    0
  }
  catch (e: Exception) {
    System.err.println(e.message ?: e.toString())
    1
  }
}

// Stand-in for the host's application starter type: a command that the host runs headless, found
// by the id it is registered under (`<appStarter id=… implementation=…/>`).
package com.intellij.openapi.application

abstract class ModernApplicationStarter {
  /** Runs the starter with the arguments that follow its id on the command line. */
  abstract suspend fun start(args: List<String>)
}

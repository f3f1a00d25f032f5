// Stand-in for the host's MCP server API: the toolset type, tool results and expected errors, and
// the project of the tool call, read from the coroutine context.
package com.intellij.mcpserver

import com.intellij.openapi.project.Project
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

interface McpToolset {
  /** A toolset that is not enabled is not offered to MCP clients. */
  fun isEnabled(): Boolean = true
}

/** An error that the tool expects, reported to the client as the tool's error. */
class McpExpectedError(message: String) : Exception(message)

fun mcpFail(message: String): Nothing = throw McpExpectedError(message)

class McpToolCallResult private constructor(val content: String, val isError: Boolean) {
  companion object {
    fun text(text: String): McpToolCallResult = McpToolCallResult(text, false)
    fun error(message: String): McpToolCallResult = McpToolCallResult(message, true)
  }
}

/** The project that a tool call works on. */
class McpCallProject(val project: Project) : AbstractCoroutineContextElement(McpCallProject) {
  companion object Key : CoroutineContext.Key<McpCallProject>
}

val CoroutineContext.project: Project
  get() = this[McpCallProject]?.project ?: mcpFail("The tool call has no project")

// Stand-in for the host's MCP server: calls a tool of the toolsets registered in the plug-in
// descriptors (`<mcpServer.mcpToolset …/>`) by name, with JSON arguments, on a project folder.
package com.intellij.mcpserver

import com.intellij.mcpserver.annotations.McpTool
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import java.lang.reflect.InvocationTargetException
import java.nio.file.Path
import kotlin.reflect.full.callSuspendBy
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.valueParameters
import kotlin.reflect.jvm.jvmErasure
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer

private val mcpToolsetEP = ExtensionPointName<McpToolset>("com.intellij.mcpServer.mcpToolset")

/** `PROJECT_FOLDER TOOL_NAME [JSON_ARGUMENTS]`: prints the tool's result, or its error with exit code 1. */
fun main(args: Array<String>) {
  val result = runBlocking {
    callTool(Project(Path.of(args[0])), args[1], Json.parseToJsonElement(args.getOrElse(2) { "{}" }).jsonObject)
  }
  if (result.isError) System.err.println(result.content) else println(result.content)
  exitProcess(if (result.isError) 1 else 0)
}

/** Calls the tool as an MCP client's request does; the result is the tool's JSON or text, or its error. */
suspend fun callTool(project: Project, name: String, arguments: JsonObject): McpToolCallResult {
  for (toolset in mcpToolsetEP.extensionList.filter { it.isEnabled() }) {
    val tool = toolset::class.memberFunctions.find { (it.findAnnotation<McpTool>()?.name ?: return@find false) == name } ?: continue
    val bound = tool.valueParameters.filter { it.name in arguments || !it.isOptional }.associateWith {
      val value = arguments[it.name] ?: return McpToolCallResult.error("Missing argument: ${it.name}")
      Json.decodeFromJsonElement(serializer(it.type), value)
    }
    val result = try {
      withContext(McpCallProject(project)) {
        try {
          tool.callSuspendBy(bound + (tool.instanceParameter!! to toolset))
        }
        catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }
    }
    catch (e: McpExpectedError) {
      return McpToolCallResult.error(e.message!!)
    }
    return when {
      result is McpToolCallResult -> result
      tool.returnType.jvmErasure == Unit::class -> McpToolCallResult.text("")
      else -> McpToolCallResult.text(Json.encodeToString(serializer(tool.returnType), result))
    }
  }
  return McpToolCallResult.error("Unknown tool: $name")
}

/*
 * Builds throwaway test projects and calls MCP tools on them. testProject writes dataSources.json
 * into a new temporary folder and wraps that folder in a Project; call parses the arguments and
 * runs callTool to completion on the calling thread; ok and fails assert the result's error flag
 * before returning its content.
 */
package com.intellij.database.mcp.toolsets

import com.intellij.mcpserver.McpToolCallResult
import com.intellij.mcpserver.callTool
import com.intellij.openapi.project.Project
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue

/** The test database that the README's test command creates, on this machine. */
private const val URL = "jdbc:mariadb://localhost:3306/mcp_test"

/** A project folder whose settings hold the test data sources, with the consent answers given. */
fun testProject(consent: String = "granted"): Project {
  // A fresh folder for each call, so projects made with different consent answers never share a
  // settings file.
  val folder = Files.createTempDirectory("mcp-project")
  // One consent value governs both schema reads and queries; badpass differs from local only in
  // its password, and ddl has DDL files and a dbms instead of a URL.
  Files.writeString(folder.resolve("dataSources.json"), """
    {"schemaReadConsent": "$consent", "operationConsent": "$consent", "dataSources": [
      {"id": "local", "name": "Test DB", "url": "$URL", "user": "mcp", "password": "mcp-pass", "schemas": ["mcp_test"]},
      {"id": "readonly", "name": "Read-only DB", "url": "$URL", "user": "mcp", "password": "mcp-pass", "readOnly": true},
      {"id": "badpass", "name": "Wrong password", "url": "$URL", "user": "mcp", "password": "wrong"},
      {"id": "ddl", "name": "Scripts", "ddlFiles": ["schema.sql"], "dbms": "MariaDB"}
    ]}
  """)
  return Project(folder)
}

/**
 * runBlocking makes the calling thread wait for the tool; the arguments must form a JSON object,
 * or jsonObject throws.
 */
fun Project.call(tool: String, arguments: String = "{}"): McpToolCallResult =
  runBlocking { callTool(this@call, tool, Json.parseToJsonElement(arguments).jsonObject) }

/**
 * The content is also the assertion message, so a failed check shows the tool's own text.
 */
fun Project.ok(tool: String, arguments: String = "{}"): String =
  call(tool, arguments).also { assertFalse(it.isError, it.content) }.content

fun Project.fails(tool: String, arguments: String = "{}"): String =
  call(tool, arguments).also { assertTrue(it.isError, it.content) }.content

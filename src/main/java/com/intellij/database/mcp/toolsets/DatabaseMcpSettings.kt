package com.intellij.database.mcp.toolsets

/**
 * The host's setting for the database MCP tools, `database.mcp.enabled`: on unless set to false.
 */
fun isDatabaseMcpEnabled(): Boolean = System.getProperty("database.mcp.enabled") != "false"

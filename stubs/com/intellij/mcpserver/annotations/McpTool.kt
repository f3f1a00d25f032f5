// Stand-in for the host's MCP annotations: a tool method with its name, and the descriptions that
// the host shows to MCP clients.
package com.intellij.mcpserver.annotations

@Retention(AnnotationRetention.RUNTIME)
annotation class McpTool(val name: String = "")

@Retention(AnnotationRetention.RUNTIME)
annotation class McpDescription(val description: String)

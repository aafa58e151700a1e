// A plain stand-in for the host IDE: the MCP server plug-in's annotations of tools, kept at run time.
package com.intellij.mcpserver.annotations

annotation class McpTool

annotation class McpDescription(val description: String)

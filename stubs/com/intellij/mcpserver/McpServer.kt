// A plain stand-in for the host IDE: the MCP server plug-in's toolset type, its failures and the project of a call.
package com.intellij.mcpserver

import com.intellij.openapi.project.Project
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

interface McpToolset {
    fun isEnabled(): Boolean = true
}

class McpExpectedError(message: String) : RuntimeException(message)

fun mcpFail(message: String): Nothing = throw McpExpectedError(message)

/** Carries the project that a tool call works on. */
class McpCallProject(val project: Project) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<McpCallProject>
}

val CoroutineContext.project: Project
    get() = this[McpCallProject]?.project ?: mcpFail("The call carries no project")

// Plays the MCP server's part: loads the toolset that plugin.xml registers and calls its tools, one request a line
// ("<tool name> <JSON object of arguments>"), all on the project of the directory that it is given.
package example

import com.intellij.mcpserver.McpCallProject
import com.intellij.mcpserver.McpExpectedError
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.openapi.project.Project
import java.nio.file.Path
import kotlin.reflect.KParameter
import kotlin.reflect.full.callSuspendBy
import kotlin.reflect.full.functions
import kotlin.reflect.full.hasAnnotation
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer

/**
 * args[0] is the project directory; requests come from standard input until it ends, and each
 * answer is printed as soon as it is made.
 */
fun main(args: Array<String>) {
    serve(Path.of(args[0]), generateSequence(::readLine)).forEach(::println)
}

/** The answer to each request, or a message alone when the toolset is not enabled. */
fun serve(projectDirectory: Path, requests: Sequence<String>): Sequence<String> {
    // The toolset class comes from the first mcpServer.mcpToolset implementation attribute in
    // plugin.xml on the classpath. The !! calls throw when the file or that entry is missing.
    val plugin = object {}.javaClass.getResource("/META-INF/plugin.xml")!!.readText()
    val className = Regex("""<mcpServer\.mcpToolset implementation="([^"]+)"""").find(plugin)!!.groupValues[1]
    val toolset = Class.forName(className).getDeclaredConstructor().newInstance() as McpToolset
    // This is checked before any request is read, so a disabled toolset gives this one message
    // whatever the input.
    if (!toolset.isEnabled()) return sequenceOf("The tools are offered only in internal mode (-Didea.is.internal=true)")
    val project = Project(projectDirectory.toAbsolutePath().normalize())
    return requests.filter { it.isNotBlank() }.map { call(toolset, project, it) }
}

private fun call(toolset: McpToolset, project: Project, request: String): String {
    // The tool name runs to the first space, and a request with no space gets the arguments {}.
    val name = request.substringBefore(' ')
    val tool = toolset::class.functions.firstOrNull { it.name == name && it.hasAnnotation<McpTool>() }
        ?: return "error: no tool $name"
    val arguments = Json.parseToJsonElement(request.substringAfter(' ', "{}")).jsonObject
    val bound = HashMap<KParameter, Any?>()
    // JSON members are matched to parameters by name and decoded with the serializer of each
    // parameter's type. Members that name no parameter are ignored, and an optional parameter that
    // is left out keeps its default.
    for (parameter in tool.parameters) {
        val value = arguments[parameter.name]
        when {
            parameter.kind == KParameter.Kind.INSTANCE -> bound[parameter] = toolset
            value != null -> bound[parameter] = Json.decodeFromJsonElement(serializer(parameter.type), value)
            !parameter.isOptional -> return "error: missing argument ${parameter.name}"
        }
    }
    return try {
        // runBlocking finishes each call before the next request, and the project reaches the tool
        // through the coroutine context.
        val result = runBlocking(McpCallProject(project)) { tool.callSuspendBy(bound) }
        result as? String ?: Json.encodeToString(serializer(tool.returnType), result)
    } catch (e: Exception) {
        // The cause chain is searched, so an McpExpectedError wrapped in another exception still
        // becomes an error answer. Anything else is rethrown and stops serving.
        val failure = generateSequence<Throwable>(e) { it.cause }.firstOrNull { it is McpExpectedError } ?: throw e
        "error: ${failure.message}"
    }
}

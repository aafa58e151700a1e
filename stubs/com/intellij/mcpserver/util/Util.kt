// A plain stand-in for the host IDE: the MCP server plug-in's helpers for project paths and symbols.
package com.intellij.mcpserver.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import java.nio.file.Path
import kotlinx.serialization.Serializable

@Serializable
data class SymbolInfo(val name: String, val declaration: String)

/** The element's name (its text) and the first [lines] lines of its file from the element's line on. */
fun getElementSymbolInfo(element: PsiElement, lines: Int): SymbolInfo {
    val document = element.containingFile.document
    val first = document.getLineNumber(element.textOffset)
    val last = minOf(first + lines, document.lineCount) - 1
    val declaration = TextRange(document.getLineStartOffset(first), document.getLineEndOffset(last))
    return SymbolInfo(element.text, document.getText(declaration))
}

@JvmName("projectDirectory")
fun Project.getProjectDirectory(): Path = basePath

fun getProjectDirectory(project: Project): Path = project.basePath

fun relativizeIfPossible(directory: Path, file: VirtualFile): String {
    val path = Path.of(file.path)
    return if (path.startsWith(directory)) directory.relativize(path).toString() else file.path
}

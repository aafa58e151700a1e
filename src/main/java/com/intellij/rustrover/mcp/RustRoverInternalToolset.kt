package com.intellij.rustrover.mcp

import com.intellij.mcpserver.mcpFail
import com.intellij.mcpserver.util.getProjectDirectory
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import org.rust.cargo.project.model.getCargoProjects
import org.rust.lang.core.macros.getMacroExpansionManager
import java.nio.file.Path

private const val MAX_LINE_LENGTH = 500
private const val MACRO_EXPANSION_PROTOCOL = "rust-macros"

internal fun resolveRustPath(project: Project, filePath: String): Path {
  val path = Path.of(filePath)
  // Only relative paths are normalized.
  return if (path.isAbsolute) path else project.getProjectDirectory().resolve(filePath).normalize()
}

private fun resolveRustFile(project: Project, filePath: String): RustFileContext {
  val isMacroExpansionFile = filePath.startsWith("$MACRO_EXPANSION_PROTOCOL://")
  val virtualFile: VirtualFile = if (isMacroExpansionFile) {
    VirtualFileManager.getInstance().findFileByUrl(filePath)
    ?: mcpFail("Macro expansion file not found: $filePath")
  }
  else {
    val nioPath = resolveRustPath(project, filePath)
    // Try the cached VFS lookup first, and refresh only on a miss so files created on disk since
    // the last refresh are still found.
    LocalFileSystem.getInstance().findFileByNioFile(nioPath)
    ?: LocalFileSystem.getInstance().refreshAndFindFileByNioFile(nioPath)
    ?: mcpFail("File not found: $filePath")
  }

  // Expansion files are not checked against Cargo projects; being an expansion of this project is
  // required instead.
  if (isMacroExpansionFile && !project.getMacroExpansionManager().isExpansionFileOfCurrentProject(virtualFile)) {
    mcpFail("Macro expansion file '$filePath' is not part of the current project")
  }

  if (!isMacroExpansionFile) {
    val cargoProjects = project.getCargoProjects()
    if (cargoProjects.findProjectForFile(virtualFile) == null) {
      mcpFail("File '$filePath' is not part of any Cargo project or its dependencies")
    }
  }

  val document: Document = FileDocumentManager.getInstance().getDocument(virtualFile)
    ?: mcpFail("Cannot read file: $filePath")

  val psiFile: PsiFile = PsiDocumentManager.getInstance(project).getPsiFile(document)
    ?: mcpFail("Cannot get PSI for file '$filePath'")

  return RustFileContext(virtualFile, document, psiFile)
}

private fun buildLinesOutput(document: Document, fromLine: Int, toLine: Int): String {
  val sb = StringBuilder()
  // toLine is exclusive; output labels are 1-based.
  for (lineIdx in fromLine until toLine) {
    val lineStart = document.getLineStartOffset(lineIdx)
    val lineEnd = document.getLineEndOffset(lineIdx)
    val raw = document.getText(TextRange(lineStart, lineEnd))
    // A 620-character line becomes its first 500 characters plus "…".
    val truncated = if (raw.length > MAX_LINE_LENGTH) raw.take(MAX_LINE_LENGTH) + "…" else raw
    sb.append("L${lineIdx + 1}: ").append(truncated).append("\n")
  }
  return sb.toString()
}

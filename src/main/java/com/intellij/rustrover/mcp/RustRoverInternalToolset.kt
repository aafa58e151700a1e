/*
 * Exposes Rust-aware MCP tools for resolving references, reading project or dependency files,
 * expanding macros and reporting expression types, and they are offered only when the IDE runs in
 * internal mode. Each tool takes the project from the coroutine context and does its PSI and
 * document work inside readAction. Three tools locate the file through resolveRustFile, while the
 * file reader repeats that lookup step by step. The position tools turn 1-based line and column
 * into a document offset, find the PSI at it and return a serializable result. Bad input, missing
 * files and failed expansions end the call through mcpFail rather than returning a value.
 */
package com.intellij.rustrover.mcp

import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.mcpFail
import com.intellij.mcpserver.project
import com.intellij.mcpserver.util.SymbolInfo
import com.intellij.mcpserver.util.getElementSymbolInfo
import com.intellij.mcpserver.util.getProjectDirectory
import com.intellij.mcpserver.util.relativizeIfPossible
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.DocumentUtil
import com.intellij.util.application
import java.nio.file.Path
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import org.rust.cargo.project.model.getCargoProjects
import org.rust.ide.presentation.render
import org.rust.lang.core.macros.findElementExpandedFrom
import org.rust.lang.core.macros.getMacroExpansionManager
import org.rust.lang.core.psi.RsExpr
import org.rust.lang.core.psi.RsMacroCall
import org.rust.lang.core.psi.ext.RsPossibleMacroCall
import org.rust.lang.core.psi.ext.expandMacrosRecursively
import org.rust.lang.core.psi.ext.getExpansionResult
import org.rust.lang.core.psi.ext.getMacroName
import org.rust.lang.core.resolve.ref.RsReference
import org.rust.lang.core.types.adjustments
import org.rust.lang.core.types.type
import org.rust.stdext.RsResult.Err
import org.rust.stdext.RsResult.Ok

/**
 * Cap on characters printed per line by buildLinesOutput; a 700-character line is cut to its first
 * 500 characters and gets "…" appended.
 */
private const val MAX_LINE_LENGTH = 500
/**
 * Paths starting with this protocol plus "://" are looked up as VFS URLs instead of on disk, and
 * the same string is compared with a file system's protocol to detect expansion files.
 */
private const val MACRO_EXPANSION_PROTOCOL = "rust-macros"

/**
 * Absolute paths are returned as given, without normalizing; relative ones are resolved against
 * the project directory and normalized, so "src/../src/main.rs" becomes the project's src/main.rs.
 */
internal fun resolveRustPath(project: Project, filePath: String): Path {
  val path = Path.of(filePath)
  return if (path.isAbsolute) path else project.getProjectDirectory().resolve(filePath).normalize()
}

/**
 * Uses PSI and documents, so callers invoke it inside readAction; each failed step ends the call
 * through mcpFail, so a returned context always has a non-null file, document and PSI.
 */
private fun resolveRustFile(project: Project, filePath: String): RustFileContext {
  val isMacroExpansionFile = filePath.startsWith("$MACRO_EXPANSION_PROTOCOL://")
  val virtualFile: VirtualFile = if (isMacroExpansionFile) {
    VirtualFileManager.getInstance().findFileByUrl(filePath)
    ?: mcpFail("Macro expansion file not found: $filePath")
  }
  else {
    val nioPath = resolveRustPath(project, filePath)
    // The plain lookup is tried first and the refreshing lookup only when the file is not yet
    // known to the VFS.
    LocalFileSystem.getInstance().findFileByNioFile(nioPath)
    ?: LocalFileSystem.getInstance().refreshAndFindFileByNioFile(nioPath)
    ?: mcpFail("File not found: $filePath")
  }

  // Expansion files skip the Cargo check and must instead belong to this project's macro expansion
  // manager.
  if (isMacroExpansionFile && !project.getMacroExpansionManager().isExpansionFileOfCurrentProject(virtualFile)) {
    mcpFail("Macro expansion file '$filePath' is not part of the current project")
  }

  // Local files must map to a Cargo project known to the project model, otherwise the call fails.
  if (!isMacroExpansionFile) {
    val cargoProjects = project.getCargoProjects()
    if (cargoProjects.findProjectForFile(virtualFile) == null) {
      mcpFail("File '$filePath' is not part of any Cargo project or its dependencies")
    }
  }

  // The document is fetched before the PSI because the PSI is looked up from the document.
  val document: Document = FileDocumentManager.getInstance().getDocument(virtualFile)
    ?: mcpFail("Cannot read file: $filePath")

  val psiFile: PsiFile = PsiDocumentManager.getInstance(project).getPsiFile(document)
    ?: mcpFail("Cannot get PSI for file '$filePath'")

  return RustFileContext(virtualFile, document, psiFile)
}

/**
 * Prints document lines from fromLine inclusive to toLine exclusive, both 0-based, labelled
 * 1-based: fromLine 0 and toLine 2 give "L1: …\nL2: …\n". An empty or inverted range yields an
 * empty string, and toLine must not exceed the document's line count.
 */
private fun buildLinesOutput(document: Document, fromLine: Int, toLine: Int): String {
  val sb = StringBuilder()
  for (lineIdx in fromLine until toLine) {
    val lineStart = document.getLineStartOffset(lineIdx)
    // The line end offset excludes the line separator, so each printed line gets exactly one "\n"
    // appended.
    val lineEnd = document.getLineEndOffset(lineIdx)
    val raw = document.getText(TextRange(lineStart, lineEnd))
    val truncated = if (raw.length > MAX_LINE_LENGTH) raw.take(MAX_LINE_LENGTH) + "…" else raw
    sb.append("L${lineIdx + 1}: ").append(truncated).append("\n")
  }
  return sb.toString()
}


/**
 * Internal MCP tools for RustRover.
 * These tools are only enabled when the IDE is running in internal mode.
 */
class RustRoverInternalToolset : McpToolset {

    /**
     * Hides the whole toolset unless the application runs in internal mode.
     */
    override fun isEnabled(): Boolean = application.isInternal

    @McpTool
    @McpDescription(
        description = """
            |[Internal/advanced use only — not intended for general use] Resolves all targets of a Rust reference at the given
            |position in the given file. Returns file paths, positions, and symbol declarations for all resolved elements.
            |Unlike the platform get_symbol_info tool, this uses Rust-aware multi-resolve and correctly handles macro-expanded elements
            |by reporting the position of the originating macro call instead of the (in-memory) expansion file.
            |
            |Each result item has an optional expansionFileUrl field (a rust-macros:// URL) set when the resolved declaration
            |lives inside a macro expansion file. That URL can be passed to rust_internal_read_file or the other tools to
            |further inspect the expansion.
        """,
    )
    suspend fun rust_internal_multiresolve(
        @McpDescription(description = "Absolute path or path relative to the project root, or a rust-macros:// expansion file URL")
        filePath: String,
        @McpDescription(description = "1-based line number")
        line: Int,
        @McpDescription(description = "1-based column number")
        column: Int,
    ): MultiResolveResult {
        // The project comes from the MCP call's coroutine context, so these tools must run inside
        // an MCP request.
        val project = currentCoroutineContext().project
        // File lookup, resolution and position mapping all happen in one read action, so the PSI
        // and documents stay consistent while the list is built.
        val items = readAction {
            val (_, document, psiFile) = resolveRustFile(project, filePath)
            // The line is checked first because getLineStartOffset rejects line indices outside
            // the document.
            if (!DocumentUtil.isValidLine(line - 1, document)) mcpFail("Line number is out of bounds of the document")
            val lineStartOffset = document.getLineStartOffset(line - 1)
            // Turns the 1-based column into an offset: a line starting at offset 40 with column 5
            // gives offset 44.
            val offset = lineStartOffset + column - 1
            if (!DocumentUtil.isValidOffset(offset, document)) {
                mcpFail("Line and column $line:$column (offset=$offset) is out of bounds (file has ${document.textLength} characters)")
            }
            // A missing reference, or one that is not an RsReference, gives an empty result
            // instead of an error.
            val reference = psiFile.findReferenceAt(offset) as? RsReference ?: return@readAction emptyList()
            // Every target from multiResolve becomes one item, so ambiguous references produce
            // several entries.
            reference.multiResolve().map { element ->
                val symbolInfo = getElementSymbolInfo(element, 1)
                // Falls back to the element's text, cut to 80 characters, when no symbol info is
                // available.
                val name = symbolInfo?.name ?: element.text.take(80)
                val elementVf = element.containingFile?.virtualFile
                // Set only when the resolved element's file lives on the macro-expansion file
                // system, letting callers pass the URL back into the other tools.
                val expansionFileUrl = elementVf
                    ?.takeIf { it.fileSystem.protocol == MACRO_EXPANSION_PROTOCOL }
                    ?.url
                // Map elements inside a macro expansion back to the macro call they were expanded from.
                val sourceElement = element.findElementExpandedFrom() ?: element
                val sourceVf = sourceElement.containingFile?.virtualFile
                // Line and column are computed from the source element, so for expanded elements
                // they point at the originating macro call.
                val resolvedOffset = sourceElement.textOffset
                val sourceDoc = sourceVf?.let { FileDocumentManager.getInstance().getDocument(it) }
                val (resolvedLine, resolvedColumn) = if (sourceDoc != null) {
                    val docLine = sourceDoc.getLineNumber(resolvedOffset)
                    docLine + 1 to (resolvedOffset - sourceDoc.getLineStartOffset(docLine) + 1)
                } else {
                    1 to 1
                }
                // The path is relativized against the project directory when possible, and an
                // empty string stands for an element without a virtual file.
                val relativeFilePath = if (sourceVf != null) {
                    relativizeIfPossible(getProjectDirectory(project), sourceVf)
                } else {
                    ""
                }
                ResolvedItem(
                    name = name,
                    filePath = relativeFilePath,
                    line = resolvedLine,
                    column = resolvedColumn,
                    symbolInfo = symbolInfo,
                    expansionFileUrl = expansionFileUrl,
                )
            }
        }
        return MultiResolveResult(items)
    }

    @McpTool
    @McpDescription(
        description = """
            |[Internal/advanced use only — not intended for general use] Reads a file that belongs to the current Rust/Cargo project
            |or its dependencies. Unlike the platform read_file tool, this accepts absolute paths to files outside the project
            |directory (e.g., standard library or crate dependency sources). The file must belong to a known Cargo project or its
            |dependency graph; otherwise the call fails.
            |Also accepts rust-macros:// expansion file URLs as returned by rust_internal_multiresolve in the expansionFileUrl field;
            |for expansion files the Cargo membership check is skipped.
            |Modes: slice (start_line + max_lines), lines (start_line to end_line inclusive).
            |Returns numbered lines as plain text in the format "L<n>: <text>".
        """,
    )
    suspend fun rust_internal_read_file(
        @McpDescription(description = "Absolute path, path relative to the project root, or a rust-macros:// expansion file URL")
        file_path: String,
        @McpDescription(description = "Read mode: 'slice' or 'lines'")
        mode: String = "slice",
        @McpDescription(description = "1-based line number to start reading from")
        start_line: Int = 1,
        @McpDescription(description = "Maximum number of lines to return")
        max_lines: Int = 2000,
        @McpDescription(description = "1-based end line for 'lines' mode (inclusive)")
        end_line: Int? = null,
    ): String {
        val project = currentCoroutineContext().project
        // Same prefix test as resolveRustFile; this tool repeats the lookup itself instead of
        // calling it.
        val isMacroExpansionFile = file_path.startsWith("$MACRO_EXPANSION_PROTOCOL://")

        // The lookup runs outside a read action, and unlike resolveRustFile the local branch
        // always uses the refreshing lookup.
        val virtualFile: VirtualFile = if (isMacroExpansionFile) {
            VirtualFileManager.getInstance().findFileByUrl(file_path)
                ?: mcpFail("Macro expansion file not found: $file_path")
        } else {
            val path = resolveRustPath(project, file_path)
            LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)
                ?: mcpFail("File not found: $file_path")
        }

        // The Cargo membership check is done under a read action and skipped for expansion files.
        readAction {
            if (!isMacroExpansionFile) {
                val cargoProjects = project.getCargoProjects()
                if (cargoProjects.findProjectForFile(virtualFile) == null) {
                    mcpFail("File '$file_path' is not part of any Cargo project or its dependencies")
                }
            }
        }

        val document: Document = readAction {
            // Binary files are refused before a document is requested.
            if (virtualFile.fileType.isBinary) {
                mcpFail("File $file_path is binary")
            }
            FileDocumentManager.getInstance().getDocument(virtualFile)
                ?: mcpFail("Could not get document for $file_path")
        }

        // Line arguments are checked only after the file and document were found, so a missing
        // file is reported ahead of a bad start_line or max_lines.
        if (start_line <= 0) {
            mcpFail("start_line must be > 0")
        }
        if (max_lines <= 0) {
            mcpFail("max_lines must be > 0")
        }

        // All reads of the document text and line count happen in one read action, so the line
        // count and line offsets are taken from the same document state.
        return readAction {
            val lineCount = document.lineCount
            // The mode is trimmed and lower-cased, so " Slice " selects slice mode.
            when (mode.trim().lowercase()) {
                "slice" -> {
                    val fromLine = (start_line - 1).coerceAtLeast(0)
                    // With start_line 10, max_lines 5 and 100 lines this prints L10 to L14; a
                    // start_line past the end gives an empty string.
                    val toLine = (fromLine + max_lines).coerceAtMost(lineCount)
                    buildLinesOutput(document, fromLine, toLine)
                }

                "lines" -> {
                    // end_line is mandatory here and ignored in slice mode.
                    val endL = end_line ?: mcpFail("end_line is required for mode 'lines'")
                    if (endL <= 0) {
                        mcpFail("end_line must be > 0")
                    }
                    if (endL < start_line) {
                        mcpFail("end_line must be >= start_line")
                    }
                    val fromLine = (start_line - 1).coerceAtLeast(0)
                    // A 1-based inclusive end equals a 0-based exclusive end, so start_line 3 and
                    // end_line 7 give L3 to L7.
                    val toLine = endL.coerceAtMost(lineCount)
                    // max_lines still caps the range: with max_lines 2 the same request prints
                    // only L3 and L4.
                    val cappedToLine = (fromLine + max_lines).coerceAtMost(toLine)
                    buildLinesOutput(document, fromLine, cappedToLine)
                }

                else -> mcpFail("Unknown mode '$mode'. Use 'slice' or 'lines'.")
            }
        }
    }

    @McpTool
    @McpDescription(
        description = """
            |[Internal/advanced use only — not intended for general use] Returns the expansion text of a Rust macro call at the
            |given position. Useful for debugging macro-heavy code or understanding what a derive/attribute/function-like macro
            |produces. Performs a single expansion step; for fully-recursive expansion use rust_internal_expand_macros_recursively.
            |Returns the macro name and expansion text. When the expansion text exceeds maxExpansionLength characters it is
            |truncated at that limit and the result has truncated=true.
        """,
    )
    suspend fun rust_internal_get_macro_expansion(
        @McpDescription(description = "Absolute path or path relative to the project root, or a rust-macros:// expansion file URL")
        filePath: String,
        @McpDescription(description = "1-based line number")
        line: Int,
        @McpDescription(description = "1-based column number")
        column: Int,
        @McpDescription(description = "Maximum number of characters to return in the expansion text; expansion is truncated if exceeded")
        maxExpansionLength: Int = 100_000,
    ): MacroExpansionResult {
        val project = currentCoroutineContext().project
        return readAction {
            val (_, document, psiFile) = resolveRustFile(project, filePath)
            if (!DocumentUtil.isValidLine(line - 1, document)) mcpFail("Line number is out of bounds of the document")
            val lineStartOffset = document.getLineStartOffset(line - 1)
            val offset = lineStartOffset + column - 1
            if (!DocumentUtil.isValidOffset(offset, document)) {
                mcpFail("Line and column $line:$column (offset=$offset) is out of bounds (file has ${document.textLength} characters)")
            }
            val element = psiFile.findElementAt(offset)
                ?: mcpFail("No element found at $line:$column")
            // The search includes the element itself and accepts only RsMacroCall, unlike the
            // recursive tool, which accepts any RsPossibleMacroCall.
            val macroCall = PsiTreeUtil.getParentOfType(element, RsMacroCall::class.java, false)
                ?: mcpFail("No macro call found at $line:$column")
            // A failed expansion ends the call with the macro name and the expansion error's
            // user-facing message.
            val expansion = when (val result = macroCall.getExpansionResult()) {
                is Ok -> result.ok
                is Err -> mcpFail("Macro '${macroCall.getMacroName()}' could not be expanded: ${result.err.toUserViewableMessage()}")
            }
            // The returned text is the whole expansion file, not just the part under the cursor.
            val fullText = expansion.file.text
            // Text over the limit is cut rather than dropped: 150000 characters with a limit of
            // 100000 return the first 100000 and truncated=true.
            val truncated = fullText.length > maxExpansionLength
            MacroExpansionResult(
                macroName = macroCall.getMacroName(),
                expansionText = if (truncated) fullText.take(maxExpansionLength) else fullText,
                truncated = truncated,
            )
        }
    }

    @McpTool
    @McpDescription(
        description = """
            |[Internal/advanced use only — not intended for general use] Recursively expands all macros inside a Rust macro call
            |at the given position, returning the fully-expanded source text. Unlike rust_internal_get_macro_expansion (which
            |performs only one expansion step), this tool expands the macro and then continues to expand any macros in the
            |resulting code until no macro calls remain (or depthLimit is reached).
            |
            |Useful for understanding deeply-nested macro code, derive macros, or attribute macros that themselves emit
            |further macro calls. Returns the expansion text and a truncated flag when maxExpansionLength is exceeded.
            |Also accepts rust-macros:// expansion file URLs (e.g., to further expand a macro call found inside an expansion).
        """,
    )
    suspend fun rust_internal_expand_macros_recursively(
        @McpDescription(description = "Absolute path or path relative to the project root, or a rust-macros:// expansion file URL")
        filePath: String,
        @McpDescription(description = "1-based line number")
        line: Int,
        @McpDescription(description = "1-based column number")
        column: Int,
        @McpDescription(description = "Maximum recursion depth for macro expansion (default: unlimited)")
        depthLimit: Int = Int.MAX_VALUE,
        @McpDescription(description = "Maximum number of characters in the expansion result; returns truncated=true if exceeded")
        maxExpansionLength: Int = 100_000,
    ): MacroExpansionResult {
        val project = currentCoroutineContext().project
        return readAction {
            val (_, document, psiFile) = resolveRustFile(project, filePath)
            if (!DocumentUtil.isValidLine(line - 1, document)) mcpFail("Line number is out of bounds of the document")
            val lineStartOffset = document.getLineStartOffset(line - 1)
            val offset = lineStartOffset + column - 1
            if (!DocumentUtil.isValidOffset(offset, document)) {
                mcpFail("Line and column $line:$column (offset=$offset) is out of bounds (file has ${document.textLength} characters)")
            }
            val element = psiFile.findElementAt(offset)
                ?: mcpFail("No element found at $line:$column")
            // Looks for the nearest RsPossibleMacroCall at or above the element; RsMacroCall is
            // one such case, handled separately when naming below.
            val macroCall = PsiTreeUtil.getParentOfType(element, RsPossibleMacroCall::class.java, false)
                ?: mcpFail("No macro call found at $line:$column")

            // Verify the macro can be expanded before doing the recursive expansion
            when (val singleStep = macroCall.getExpansionResult()) {
                is Ok -> Unit
                is Err -> mcpFail(
                    "Macro '${macroCall.path?.referenceName.orEmpty()}' " +
                        "could not be expanded: ${singleStep.err.toUserViewableMessage()}"
                )
            }

            // depthLimit and maxExpansionLength are passed straight through, and the result of
            // this call is not checked for expansion errors, which is why the single step is tried
            // first.
            val expansionText = macroCall.expandMacrosRecursively(
                depthLimit,
                true,
                maxExpansionLength,
            )
            // RsMacroCall has its own name accessor; other call kinds use the path's reference
            // name, or an empty string without a path.
            val macroName = when (macroCall) {
                is RsMacroCall -> macroCall.getMacroName()
                else -> macroCall.path?.referenceName.orEmpty()
            }
            // Unlike the single-step tool, an over-long recursive expansion returns no partial
            // text at all.
            if (expansionText == null) {
                // null indicates the resulting text would exceed maxExpansionLength
                MacroExpansionResult(macroName = macroName, expansionText = "", truncated = true)
            } else {
                MacroExpansionResult(macroName = macroName, expansionText = expansionText, truncated = false)
            }
        }
    }

    @McpTool
    @McpDescription(
        description = """
            |[Internal/advanced use only — not intended for general use] Returns the inferred type of a Rust expression
            |identified by its text range (start and end positions). Mirrors the information shown in RustRover's
            |"Expression Type" popup (Ctrl+Shift+P / ⌃⇧P): returns both the original type and, when the compiler applies
            |automatic coercions or dereferences, the coerced type that the value is ultimately treated as.
            |
            |Use this to understand what type the compiler assigns to any sub-expression, including complex generics,
            |closures, derefs, and trait objects. Also accepts rust-macros:// expansion file URLs to inspect types inside
            |macro expansions.
        """,
    )
    suspend fun rust_internal_get_expression_type(
        @McpDescription(description = "Absolute path or path relative to the project root, or a rust-macros:// expansion file URL")
        filePath: String,
        @McpDescription(description = "1-based line number of the start of the expression")
        startLine: Int,
        @McpDescription(description = "1-based column number of the start of the expression")
        startColumn: Int,
        @McpDescription(description = "1-based line number of the end of the expression (inclusive)")
        endLine: Int,
        @McpDescription(description = "1-based column number of the end of the expression (exclusive)")
        endColumn: Int,
    ): ExpressionTypeResult {
        val project = currentCoroutineContext().project
        return readAction {
            val (_, document, psiFile) = resolveRustFile(project, filePath)
            // Both lines are validated before any offset is computed, since getLineStartOffset
            // rejects lines outside the document.
            if (!DocumentUtil.isValidLine(startLine - 1, document)) mcpFail("startLine is out of bounds")
            if (!DocumentUtil.isValidLine(endLine - 1, document)) mcpFail("endLine is out of bounds")
            val startOffset = document.getLineStartOffset(startLine - 1) + startColumn - 1
            // The end column is exclusive, so `a + b` at columns 5 to 10 of a line gives offsets
            // lineStart+4 to lineStart+9.
            val endOffset = document.getLineStartOffset(endLine - 1) + endColumn - 1
            if (!DocumentUtil.isValidOffset(startOffset, document)) mcpFail("startLine:startColumn is out of bounds")
            if (!DocumentUtil.isValidOffset(endOffset, document)) mcpFail("endLine:endColumn is out of bounds")
            // Empty and inverted ranges are rejected, so a range always covers at least one
            // character.
            if (startOffset >= endOffset) mcpFail("Start position must be before end position")

            // Looks for an RsExpr at the given range; no match is reported as an error.
            val expr = PsiTreeUtil.findElementOfClassAtRange(psiFile, startOffset, endOffset, RsExpr::class.java)
                ?: mcpFail("No Rust expression found in range $startLine:$startColumn–$endLine:$endColumn")

            // The last adjustment's target is the type after all adjustments are applied; with no
            // adjustments there is no coerced type.
            val adjustedTy = expr.adjustments.lastOrNull()?.target
            val typeDisplay = expr.type.render()
            // The coerced type is reported only when its rendering differs from the original, so
            // an adjustment that renders the same stays hidden.
            val coercedTypeDisplay = adjustedTy?.render()?.takeIf { it != typeDisplay }
            ExpressionTypeResult(
                type = typeDisplay,
                coercedType = coercedTypeDisplay,
            )
        }
    }

    /**
     * coercedType is left out of the JSON when null, so a missing field means no visible coercion.
     */
    @Serializable
    data class ExpressionTypeResult(
        val type: String,
        @EncodeDefault(EncodeDefault.Mode.NEVER) val coercedType: String? = null,
    )

    /**
     * truncated is written only when true, because a value equal to the default false is never
     * encoded.
     */
    @Serializable
    data class MacroExpansionResult(
        val macroName: String,
        val expansionText: String,
        @EncodeDefault(EncodeDefault.Mode.NEVER) val truncated: Boolean = false,
    )

    /**
     * items is empty when no Rust reference was found at the position.
     */
    @Serializable
    data class MultiResolveResult(
        val items: List<ResolvedItem>,
    )

    /**
     * line and column are 1-based within filePath, which points at the macro call for expanded
     * elements. An empty filePath with 1:1 means no file or document was available, and symbolInfo
     * is omitted when null.
     */
    @Serializable
    data class ResolvedItem(
        val name: String,
        val filePath: String,
        val line: Int,
        val column: Int,
        @EncodeDefault(EncodeDefault.Mode.NEVER) val symbolInfo: SymbolInfo? = null,
        /** Non-null when the resolved element lives inside a macro-expansion virtual file. */
        @EncodeDefault(EncodeDefault.Mode.NEVER) val expansionFileUrl: String? = null,
    )
}

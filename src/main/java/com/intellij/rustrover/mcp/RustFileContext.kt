package com.intellij.rustrover.mcp

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

/**
 * Holds the resolved virtual file, document and PSI of a validated Rust file.
 */
internal data class RustFileContext(
  val virtualFile: VirtualFile,
  val document: Document,
  val psiFile: PsiFile
)

// A plain stand-in for the host IDE: PSI elements are ranges of their file's text; an element's parent is the
// smallest element of the file around it, else the file.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import org.rust.lang.core.psi.RsFile

open class PsiElement(private val file: PsiFile?, val textRange: TextRange) {
    open val containingFile: PsiFile get() = file!!

    open val parent: PsiElement? get() = containingFile.innermost { it !== this && it.textRange.contains(textRange) }

    val text: String get() = containingFile.document.getText(textRange)

    val textOffset: Int get() = textRange.startOffset
}

interface PsiReference

abstract class PsiFile(val project: Project, val virtualFile: VirtualFile, val document: Document) :
    PsiElement(null, TextRange(0, document.textLength)) {
    abstract val elements: List<PsiElement>

    override val containingFile: PsiFile get() = this

    override val parent: PsiElement? get() = null

    fun innermost(filter: (PsiElement) -> Boolean): PsiElement =
        elements.filter(filter).minByOrNull { it.textRange.endOffset - it.textRange.startOffset } ?: this

    /**
     * An offset that no parsed element covers gives the file itself here, whereas IntelliJ gives
     * the leaf at that offset.
     */
    fun findElementAt(offset: Int): PsiElement? =
        if (offset in 0 until document.textLength) innermost { offset in it.textOffset until it.textRange.endOffset } else null

    abstract fun findReferenceAt(offset: Int): PsiReference?
}

class PsiDocumentManager(private val project: Project) {
    private val files = HashMap<Document, PsiFile>()

    fun getPsiFile(document: Document): PsiFile? {
        val file = FileDocumentManager.getFile(document) ?: return null
        // Every document becomes an RsFile here, whereas IntelliJ uses the file's language.
        return files.getOrPut(document) { RsFile(project, file, document) }
    }

    companion object {
        fun getInstance(project: Project): PsiDocumentManager =
            project.service(PsiDocumentManager::class.java) { PsiDocumentManager(project) }
    }
}

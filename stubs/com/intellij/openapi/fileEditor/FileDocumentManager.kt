// A plain stand-in for the host IDE: one document for each text file.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile

object FileDocumentManager {
    private val documents = HashMap<VirtualFile, Document>()

    fun getInstance(): FileDocumentManager = this

    fun getDocument(file: VirtualFile): Document? =
        if (file.fileType.isBinary) null else documents.getOrPut(file) { Document(String(file.contentsToByteArray())) }

    fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key
}

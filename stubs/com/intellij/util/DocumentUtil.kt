// A plain stand-in for the host IDE: document bounds and the application.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.editor.Document

val application: Application get() = Application

object DocumentUtil {
    fun isValidLine(line: Int, document: Document): Boolean = line in 0 until document.lineCount

    fun isValidOffset(offset: Int, document: Document): Boolean = offset in 0..document.textLength
}

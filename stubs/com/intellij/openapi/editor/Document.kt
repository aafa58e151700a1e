// A plain stand-in for the host IDE: a document is a file's text split into lines.
package com.intellij.openapi.editor

import com.intellij.openapi.util.TextRange

class Document(val text: String) {
    private val lineStarts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }

    val textLength: Int get() = text.length

    val lineCount: Int get() = lineStarts.size

    fun getLineStartOffset(line: Int): Int = lineStarts[line]

    /** The offset of the line's end, before its line break. */
    fun getLineEndOffset(line: Int): Int = if (line + 1 < lineCount) lineStarts[line + 1] - 1 else textLength

    fun getLineNumber(offset: Int): Int = lineStarts.indexOfLast { it <= offset }

    fun getText(range: TextRange): String = text.substring(range.startOffset, range.endOffset)
}

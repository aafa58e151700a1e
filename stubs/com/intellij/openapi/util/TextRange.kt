// A plain stand-in for the host IDE: a range of offsets in a text, its end exclusive.
package com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int) {
    fun contains(range: TextRange): Boolean = startOffset <= range.startOffset && range.endOffset <= endOffset
}

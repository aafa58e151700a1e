// A plain stand-in for the host IDE: looks for elements up the tree and at a range.
package com.intellij.psi.util

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

object PsiTreeUtil {
    fun <T> getParentOfType(element: PsiElement?, type: Class<T>, strict: Boolean): T? =
        generateSequence(if (strict) element?.parent else element) { it.parent }.firstOrNull(type::isInstance)?.let(type::cast)

    fun <T> findElementOfClassAtRange(file: PsiFile, startOffset: Int, endOffset: Int, type: Class<T>): T? =
        file.elements.firstOrNull { type.isInstance(it) && it.textRange == TextRange(startOffset, endOffset) }?.let(type::cast)
}

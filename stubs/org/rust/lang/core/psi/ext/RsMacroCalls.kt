// A plain stand-in for the host IDE's Rust plug-in: macro calls, their names and their expansions.
package org.rust.lang.core.psi.ext

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import org.rust.lang.core.macros.MacroExpansion
import org.rust.lang.core.macros.MacroExpansionError
import org.rust.lang.core.macros.getMacroExpansionManager
import org.rust.lang.core.psi.RsMacroCall
import org.rust.lang.core.psi.RsPathExpr
import org.rust.stdext.RsResult

/** A macro call: its path and the text of each of its top-level comma-separated arguments. */
open class RsPossibleMacroCall(file: PsiFile, range: TextRange, val path: RsPathExpr?, val arguments: List<String>) :
    PsiElement(file, range)

fun RsMacroCall.getMacroName(): String = path?.referenceName.orEmpty()

fun RsPossibleMacroCall.getExpansionResult(): RsResult<MacroExpansion, MacroExpansionError> =
    containingFile.project.getMacroExpansionManager().expand(this)

/**
 * The expansion's text, each macro call in it replaced by its own expansion, level after level, until none is
 * left or [depthLimit] levels are expanded; a call that can't be expanded stays as written. Null as soon as the
 * text is longer than [maxLength].
 */
fun RsPossibleMacroCall.expandMacrosRecursively(depthLimit: Int, replaceDollarCrate: Boolean, maxLength: Int): String? {
    fun expand(call: RsPossibleMacroCall, depth: Int): String? {
        val file = (call.getExpansionResult() as? RsResult.Ok)?.ok?.file ?: return call.text
        var text = file.text
        if (depth < depthLimit) {
            val calls = file.elements.filterIsInstance<RsPossibleMacroCall>()
                .filter { PsiTreeUtil.getParentOfType(it, RsPossibleMacroCall::class.java, true) == null }
            // From the last call to the first, so that the offsets of those before stay right.
            for (inner in calls.asReversed()) {
                val range = inner.textRange
                text = text.replaceRange(range.startOffset, range.endOffset, expand(inner, depth + 1) ?: return null)
            }
        }
        return text.takeIf { it.length <= maxLength }
    }
    val text = expand(this, 1)
    return if (replaceDollarCrate) text?.replace("\$crate", "crate") else text
}

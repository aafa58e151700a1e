// A plain stand-in for the host IDE's Rust plug-in: a path resolves to every declaration of its name in its file and
// in the expansions of that file's macro calls.
package org.rust.lang.core.resolve.ref

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import org.rust.lang.core.psi.RsNamedDecl
import org.rust.lang.core.psi.RsPathExpr
import org.rust.lang.core.psi.ext.RsPossibleMacroCall
import org.rust.lang.core.psi.ext.getExpansionResult
import org.rust.stdext.RsResult

class RsReference(val element: RsPathExpr) : PsiReference {
    /** The declarations in file order; one made by a macro stands at its call. */
    fun multiResolve(): List<PsiElement> {
        val elements = element.containingFile.elements
        val declarations = elements.filterIsInstance<RsNamedDecl>().map { it.textOffset to it } +
            elements.filterIsInstance<RsPossibleMacroCall>().flatMap { call ->
                val expansion = (call.getExpansionResult() as? RsResult.Ok)?.ok?.file?.elements.orEmpty()
                expansion.filterIsInstance<RsNamedDecl>().map { call.textOffset to it }
            }
        return declarations.filter { it.second.text == element.referenceName }.sortedBy { it.first }.map { it.second }
    }
}

// A plain stand-in for the host IDE's Rust plug-in: the types of literals, of paths to `let` bindings and of `&`
// expressions, and the coercion of a `let` initializer to the `let`'s annotation.
package org.rust.lang.core.types

import com.intellij.psi.util.PsiTreeUtil
import org.rust.lang.core.psi.RsExpr
import org.rust.lang.core.psi.RsLetDecl
import org.rust.lang.core.psi.RsPathExpr
import org.rust.lang.core.psi.RsRefExpr

class Ty(val text: String)

class Adjustment(val target: Ty)

val RsExpr.type: Ty
    get() = when (this) {
        is RsRefExpr -> Ty("&" + expr.type.text)
        // The last `let` of the name whose statement ends before the path.
        is RsPathExpr -> reference.multiResolve().filterIsInstance<RsLetDecl>()
            .lastOrNull { (it.initializer ?: it.textRange).endOffset <= textOffset }
            ?.let { binding ->
                binding.annotation?.let(::Ty) ?: binding.initializer?.let {
                    PsiTreeUtil.findElementOfClassAtRange(binding.containingFile, it.startOffset, it.endOffset, RsExpr::class.java)
                }?.type
            } ?: Ty("{unknown}")
        else -> Ty(
            when {
                text.startsWith("\"") -> "&str"
                text.startsWith("'") -> "char"
                text == "true" || text == "false" -> "bool"
                "." in text -> "f64"
                else -> "i32"
            }
        )
    }

/** One adjustment to its annotation where the expression is the whole initializer of an annotated `let`. */
val RsExpr.adjustments: List<Adjustment>
    get() = containingFile.elements.filterIsInstance<RsLetDecl>()
        .filter { it.initializer == textRange && it.annotation != null }.map { Adjustment(Ty(it.annotation!!)) }

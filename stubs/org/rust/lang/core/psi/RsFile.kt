// A plain stand-in for the host IDE's Rust plug-in: a Rust file parsed from its text into declarations, paths,
// literals, `&` expressions, macro calls and `macro_rules!` definitions.
package org.rust.lang.core.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.rust.lang.core.psi.ext.RsPossibleMacroCall
import org.rust.lang.core.resolve.ref.RsReference

open class RsExpr(file: PsiFile, range: TextRange) : PsiElement(file, range)

class RsLitExpr(file: PsiFile, range: TextRange) : RsExpr(file, range)

class RsRefExpr(file: PsiFile, range: TextRange, val expr: RsExpr) : RsExpr(file, range)

class RsPathExpr(file: PsiFile, range: TextRange) : RsExpr(file, range) {
    val referenceName: String get() = text

    val reference: RsReference = RsReference(this)
}

/** The name of a declaration. */
open class RsNamedDecl(file: PsiFile, range: TextRange) : PsiElement(file, range)

/** The name of a `let`, with its `: T` annotation and the range of its initializer, where they are written. */
class RsLetDecl(file: PsiFile, range: TextRange, val annotation: String?, val initializer: TextRange?) :
    RsNamedDecl(file, range)

class RsMacroCall(file: PsiFile, range: TextRange, path: RsPathExpr, arguments: List<String>) :
    RsPossibleMacroCall(file, range, path, arguments)

/** A rule of a `macro_rules!`: the names of its pattern's variables and its body. */
class RsMacroRule(val variables: List<String>, val body: String)

class RsMacroDefinition(val name: String, val rules: List<RsMacroRule>)

/**
 * Block comments and lifetimes such as 'a do not form single tokens here, as they do in Rust.
 */
private val TOKEN = Regex("""//[^\n]*|"(\\.|[^"\\])*"|'(\\.|[^'\\])'|[A-Za-z_]\w*|\d[\d_]*(\.\d+)?\w*|\S""")
private val IDENTIFIER = Regex("""[A-Za-z_]\w*""")
private val KEYWORDS = ("as break const continue crate else enum extern fn for if impl in let loop match mod move mut " +
    "pub ref return self Self static struct super trait type unsafe use where while dyn macro_rules true false").split(" ").toSet()
private val DECLARING = setOf("fn", "struct", "enum", "trait", "mod", "const", "static", "type", "let")
private val OPENING = setOf("(", "[", "{")
private val CLOSING = setOf(")", "]", "}")
private val MACRO_VARIABLE = Regex("""\$(\w+)\s*:""")

/**
 * Parsing here is one flat scan of tokens for a few shapes, with no syntax tree, whereas the Rust
 * plug-in's RsFile holds a full parse tree.
 */
class RsFile(project: Project, virtualFile: VirtualFile, document: Document) : PsiFile(project, virtualFile, document) {
    private val tokens = TOKEN.findAll(document.text).filterNot { it.value.startsWith("//") }.toList()
    val macroDefinitions = ArrayList<RsMacroDefinition>()
    override val elements: List<PsiElement> = parse()

    override fun findReferenceAt(offset: Int): RsReference? = (findElementAt(offset) as? RsPathExpr)?.reference

    private fun at(index: Int) = tokens.getOrNull(index)?.value

    private fun range(from: Int, to: Int) = TextRange(tokens[from].range.first, tokens[to].range.last + 1)

    private fun isName(index: Int) = at(index)?.let { IDENTIFIER.matches(it) && it !in KEYWORDS } == true

    /** The index of the token that closes the bracket at [open]. */
    private fun closing(open: Int): Int {
        var depth = 0
        for (index in open until tokens.size) {
            if (at(index) in OPENING) depth++
            if (at(index) in CLOSING && --depth == 0) return index
        }
        return tokens.size - 1
    }

    /**
     * The token ranges from [from] to before [to], split at each [separator] outside brackets; a closing bracket
     * that opens nowhere in between ends the last range.
     */
    private fun split(from: Int, to: Int, separator: String): List<IntRange> {
        val parts = ArrayList<IntRange>()
        var start = from
        var depth = 0
        for (index in from..to) {
            if (at(index) in OPENING) depth++
            if (at(index) in CLOSING) depth--
            if (index == to || depth < 0 || depth == 0 && at(index) == separator) {
                parts += start until index
                start = index + 1
                if (depth < 0) break
            }
        }
        return parts
    }

    private fun textOf(part: IntRange) = document.getText(range(part.first, part.last))

    private fun inner(open: Int, close: Int) = document.text.substring(tokens[open].range.last + 1, tokens[close].range.first)

    /** The rules `(pattern) => { body }` between the brackets at [open] and [close], separated by `;`. */
    private fun rules(open: Int, close: Int): List<RsMacroRule> = split(open + 1, close, ";").mapNotNull { rule ->
        val patternEnd = closing(rule.first)
        val bodyStart = patternEnd + 3
        if (rule.isEmpty() || at(rule.first) !in OPENING || at(patternEnd + 1) != "=" || at(patternEnd + 2) != ">" ||
            at(bodyStart) !in OPENING || bodyStart > rule.last
        ) return@mapNotNull null
        // Repetitions $(…)* are not handled here: every $name: in the pattern counts as one
        // variable.
        val variables = MACRO_VARIABLE.findAll(inner(rule.first, patternEnd)).map { it.groupValues[1] }.toList()
        RsMacroRule(variables, inner(bodyStart, closing(bodyStart)).trim())
    }

    private fun parse(): List<PsiElement> {
        val elements = ArrayList<PsiElement>()
        var index = 0
        while (index < tokens.size) {
            val token = at(index)!!
            val name = if (at(index + 1) == "mut") index + 2 else index + 1
            when {
                token == "macro_rules" && at(index + 1) == "!" && isName(index + 2) && at(index + 3) in OPENING -> {
                    elements += RsNamedDecl(this, range(index + 2, index + 2))
                    val close = closing(index + 3)
                    macroDefinitions += RsMacroDefinition(at(index + 2)!!, rules(index + 3, close))
                    index = close
                }
                // Only let name and let mut name are read here, though Rust allows any irrefutable
                // pattern, such as a tuple, after let.
                token == "let" && isName(name) -> {
                    val statement = split(name + 1, tokens.size, ";").first()
                    val typed = split(statement.first, statement.last + 1, "=").first()
                    val annotation = typed.takeIf { at(it.first) == ":" && it.last > it.first }
                    val initializer = (typed.last + 2..statement.last).takeIf { at(typed.last + 1) == "=" && !it.isEmpty() }
                    elements += RsLetDecl(this, range(name, name), annotation?.let { textOf(it.first + 1..it.last) },
                        initializer?.let { range(it.first, it.last) })
                    index = name
                }
                token in DECLARING && isName(name) -> {
                    elements += RsNamedDecl(this, range(name, name))
                    index = name
                }
                isName(index) -> {
                    val path = RsPathExpr(this, range(index, index))
                    elements += path
                    if (at(index + 1) == "!" && at(index + 2) in OPENING) {
                        val close = closing(index + 2)
                        val arguments = split(index + 3, close, ",").filterNot { it.isEmpty() }.map(::textOf)
                        elements += RsMacroCall(this, range(index, close), path, arguments)
                    }
                }
                token[0].isDigit() || token.length > 1 && token[0] in "\"'" || token == "true" || token == "false" ->
                    elements += RsLitExpr(this, range(index, index))
            }
            index++
        }
        val expressions = elements.filterIsInstance<RsExpr>().associateBy { it.textOffset }
        for ((position, token) in tokens.withIndex()) {
            val expr = tokens.getOrNull(position + 1)?.let { expressions[it.range.first] }
            // Only & directly before an expression counts here, so &mut x gives no reference
            // expression, though it is one in Rust.
            if (token.value == "&" && expr != null) {
                elements += RsRefExpr(this, TextRange(token.range.first, expr.textRange.endOffset), expr)
            }
        }
        return elements
    }
}

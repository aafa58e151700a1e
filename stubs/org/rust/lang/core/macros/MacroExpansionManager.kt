// A plain stand-in for the host IDE's Rust plug-in: a macro call expands by the `macro_rules!` of its name in its
// source file, into an in-memory file of the `rust-macros` file system.
package org.rust.lang.core.macros

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.rust.lang.core.psi.RsFile
import org.rust.lang.core.psi.ext.RsPossibleMacroCall
import org.rust.stdext.RsResult

private val VARIABLE = Regex("""\$(\w+)""")

object MacroExpansionFileSystem : VirtualFileSystem("rust-macros") {
    private var count = 0

    fun createFile(text: String): VirtualFile =
        VirtualFileManager.register(VirtualFile(this, "/expansion-${++count}.rs") { text.toByteArray() })
}

class MacroExpansion(val file: PsiFile)

class MacroExpansionError(private val message: String) {
    fun toUserViewableMessage(): String = message
}

class MacroExpansionManager(private val project: Project) {
    private val expansions = HashMap<RsPossibleMacroCall, MacroExpansion>()
    private val calls = HashMap<VirtualFile, RsPossibleMacroCall>()

    fun isExpansionFileOfCurrentProject(file: VirtualFile): Boolean = file in calls

    /** The call that [file] is the expansion of. */
    fun callOf(file: VirtualFile): RsPossibleMacroCall? = calls[file]

    fun expand(call: RsPossibleMacroCall): RsResult<MacroExpansion, MacroExpansionError> {
        expansions[call]?.let { return RsResult.Ok(it) }
        val name = call.path?.referenceName.orEmpty()
        val source = generateSequence(call.containingFile) { calls[it.virtualFile]?.containingFile }.last()
        // Only macro_rules! definitions in the call's own source file are searched here, whereas
        // Rust also finds macros from other modules and crates.
        val definition = (source as RsFile).macroDefinitions.firstOrNull { it.name == name }
            ?: return RsResult.Err(MacroExpansionError("no macro_rules! definition of '$name' in ${source.virtualFile.path}"))
        // A rule is picked only by its count of pattern variables, and each $name is replaced as
        // text. Rust's macro_rules! instead matches the pattern's tokens.
        val rule = definition.rules.firstOrNull { it.variables.size == call.arguments.size }
            ?: return RsResult.Err(MacroExpansionError("no rule of macro '$name' takes ${call.arguments.size} arguments"))
        val text = VARIABLE.replace(rule.body) { match ->
            val index = rule.variables.indexOf(match.groupValues[1])
            if (index < 0) match.value else call.arguments[index]
        }
        val file = MacroExpansionFileSystem.createFile(text)
        calls[file] = call
        val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(FileDocumentManager.getDocument(file)!!)!!
        return RsResult.Ok(MacroExpansion(psiFile).also { expansions[call] = it })
    }
}

fun Project.getMacroExpansionManager(): MacroExpansionManager =
    service(MacroExpansionManager::class.java) { MacroExpansionManager(this) }

/** The macro call that this element's file is the expansion of; null outside an expansion. */
fun PsiElement.findElementExpandedFrom(): RsPossibleMacroCall? =
    containingFile.project.getMacroExpansionManager().callOf(containingFile.virtualFile)

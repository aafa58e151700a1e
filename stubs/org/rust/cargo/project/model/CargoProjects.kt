// A plain stand-in for the host IDE's Rust plug-in: the Cargo project of the project's directory, which holds the
// files under that directory and under the directories that its Cargo.toml names with `path = "…"`.
package org.rust.cargo.project.model

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path

class CargoProject(val manifest: Path)

class CargoProjectsService(private val project: Project) {
    fun findProjectForFile(file: VirtualFile): CargoProject? {
        val directory = project.basePath
        val manifest = directory.resolve("Cargo.toml")
        if (!Files.isRegularFile(manifest)) return null
        val dependencies = Regex("""path\s*=\s*"([^"]*)"""").findAll(Files.readString(manifest))
            .map { directory.resolve(it.groupValues[1]).normalize() }
        val path = Path.of(file.path)
        return if ((sequenceOf(directory) + dependencies).any { path.startsWith(it) }) CargoProject(manifest) else null
    }
}

fun Project.getCargoProjects(): CargoProjectsService = CargoProjectsService(this)

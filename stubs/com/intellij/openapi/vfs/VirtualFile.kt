// A plain stand-in for the host IDE: the virtual file system, files on disk and files made in memory, found by URL.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

class FileType(val isBinary: Boolean)

open class VirtualFileSystem(val protocol: String)

class VirtualFile(val fileSystem: VirtualFileSystem, val path: String, private val contents: () -> ByteArray) {
    val url: String get() = "${fileSystem.protocol}://$path"

    val fileType: FileType get() = FileType(contentsToByteArray().contains(0))

    fun contentsToByteArray(): ByteArray = contents()
}

object VirtualFileManager {
    private val files = HashMap<String, VirtualFile>()

    fun getInstance(): VirtualFileManager = this

    fun findFileByUrl(url: String): VirtualFile? = files[url]

    /** Makes the file known by its URL; a file already known by that URL stays. */
    fun register(file: VirtualFile): VirtualFile = files.getOrPut(file.url) { file }
}

object LocalFileSystem : VirtualFileSystem("file") {
    fun getInstance(): LocalFileSystem = this

    /** Answers only a file that is already known. */
    fun findFileByNioFile(path: Path): VirtualFile? =
        VirtualFileManager.findFileByUrl("$protocol://${path.toAbsolutePath().normalize()}")

    /** Looks on disk for a regular file and remembers it. */
    fun refreshAndFindFileByNioFile(path: Path): VirtualFile? {
        val file = path.toAbsolutePath().normalize()
        if (!Files.isRegularFile(file)) return null
        return VirtualFileManager.register(VirtualFile(this, file.toString()) { Files.readAllBytes(file) })
    }
}

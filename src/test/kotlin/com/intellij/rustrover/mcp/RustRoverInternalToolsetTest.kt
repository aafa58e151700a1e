package com.intellij.rustrover.mcp

import example.serve
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The tools as the example server calls them, on a Cargo project `app` with a path dependency `dep`. */
class RustRoverInternalToolsetTest {
    @TempDir
    lateinit var root: Path

    @BeforeEach
    fun internalMode() {
        System.setProperty("idea.is.internal", "true")
    }

    private fun write(path: String, text: String) = root.resolve(path).also { Files.createDirectories(it.parent) }.let {
        Files.writeString(it, text)
    }

    private fun run(main: String, vararg requests: String): List<String> {
        write("app/Cargo.toml", "[package]\nname = \"app\"\n\n[dependencies]\ndep = { path = \"../dep\" }\n")
        write("app/src/main.rs", main)
        return serve(root.resolve("app"), requests.asSequence()).toList()
    }

    private fun read(arguments: String) = "rust_internal_read_file {\"file_path\":\"src/main.rs\",$arguments}"

    // The read-file tool

    @Test
    fun `reads lines of the project and of its path dependency`() {
        write("dep/src/lib.rs", "pub fn helper() {}\n")
        val lib = root.resolve("dep/src/lib.rs")
        val answers = run("fn a() {}\nfn b() {}\nfn c() {}\n", read("\"mode\":\"lines\",\"start_line\":2,\"end_line\":3"),
            "rust_internal_read_file {\"file_path\":\"$lib\"}")
        assertEquals(listOf("L2: fn b() {}\nL3: fn c() {}\n", "L1: pub fn helper() {}\nL2: \n"), answers)
    }

    @Test
    fun `slice and lines modes stop at their bounds`() {
        val answers = run("a\nb\nc", read("\"start_line\":2,\"max_lines\":1"), read("\"start_line\":2,\"max_lines\":9"),
            read("\"start_line\":9"), read("\"mode\":\" Lines \",\"start_line\":1,\"end_line\":9,\"max_lines\":2"),
            read("\"mode\":\"lines\",\"start_line\":3,\"end_line\":3"))
        assertEquals(listOf("L2: b\n", "L2: b\nL3: c\n", "", "L1: a\nL2: b\n", "L3: c\n"), answers)
    }

    @Test
    fun `cuts a long line to 500 characters`() {
        assertEquals(listOf("L1: " + "x".repeat(500) + "…\n"), run("x".repeat(620), read("\"max_lines\":1")))
    }

    @Test
    fun `read-file errors`() {
        write("app/src/data.bin", "a\u0000b")
        write("outside.rs", "fn f() {}\n")
        val answers = run("fn main() {}\n", read("\"start_line\":0"), read("\"max_lines\":0"),
            read("\"mode\":\"lines\""), read("\"mode\":\"lines\",\"start_line\":3,\"end_line\":2"), read("\"mode\":\"all\""),
            "rust_internal_read_file {\"file_path\":\"src/data.bin\"}",
            "rust_internal_read_file {\"file_path\":\"${root.resolve("outside.rs")}\"}",
            "rust_internal_read_file {\"file_path\":\"src/none.rs\"}")
        assertEquals(listOf("error: start_line must be > 0", "error: max_lines must be > 0",
            "error: end_line is required for mode 'lines'", "error: end_line must be >= start_line",
            "error: Unknown mode 'all'. Use 'slice' or 'lines'.", "error: File src/data.bin is binary",
            "error: File '${root.resolve("outside.rs")}' is not part of any Cargo project or its dependencies",
            "error: File not found: src/none.rs"), answers)
    }

    @Test
    fun `serves the tools only in internal mode`() {
        System.setProperty("idea.is.internal", "false")
        val answers = run("fn main() {}\n", read("\"max_lines\":1"))
        assertEquals(listOf("The tools are offered only in internal mode (-Didea.is.internal=true)"), answers)
    }
}

/*
 * Runs the internal Rust tools end to end: each test writes a small Cargo project into a temporary
 * directory, passes request lines through serve and compares the answers as text. run writes
 * app/Cargo.toml and app/src/main.rs before serving, so files a test wrote earlier, such as
 * dep/src/lib.rs, are already in place. Positions in tool requests are 1-based.
 */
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
class InternalToolsetTest {
    @TempDir
    lateinit var root: Path

    @BeforeEach
    fun internalMode() {
        // The property is set before each test because it is shared by the whole JVM and one test
        // switches it to false.
        System.setProperty("idea.is.internal", "true")
    }

    private fun write(path: String, text: String) = root.resolve(path).also { Files.createDirectories(it.parent) }.let {
        Files.writeString(it, text)
    }

    /** Runs the requests in one start; each answer is in [answers] before the next request is taken. */
    private fun run(main: String, requests: Sequence<String>, answers: MutableList<String> = ArrayList()): List<String> {
        // The path dependency ../dep is what lets the read tool accept files under root/dep.
        write("app/Cargo.toml", "[package]\nname = \"app\"\n\n[dependencies]\ndep = { path = \"../dep\" }\n")
        write("app/src/main.rs", main)
        // toCollection pulls the lazy requests one at a time, so a request built in sequence { }
        // can read the answers added before it.
        return serve(root.resolve("app"), requests).toCollection(answers)
    }

    private fun run(main: String, vararg requests: String) = run(main, requests.asSequence())

    /**
     * file_path is relative to the app directory given to serve, and callers pass any further JSON
     * members without braces.
     */
    private fun read(arguments: String) = "rust_internal_read_file {\"file_path\":\"src/main.rs\",$arguments}"

    // The read-file tool

    @Test
    fun `reads lines of the project and of its path dependency`() {
        write("dep/src/lib.rs", "pub fn helper() {}\n")
        val lib = root.resolve("dep/src/lib.rs")
        val answers = run("fn a() {}\nfn b() {}\nfn c() {}\n", read("\"mode\":\"lines\",\"start_line\":2,\"end_line\":3"),
            "rust_internal_read_file {\"file_path\":\"$lib\"}")
        // lib.rs ends with a line break, so its empty second line is answered as L2 with nothing
        // after it.
        assertEquals(listOf("L2: fn b() {}\nL3: fn c() {}\n", "L1: pub fn helper() {}\nL2: \n"), answers)
    }

    @Test
    fun `slice and lines modes stop at their bounds`() {
        // The text is a, b, c. Start 2 with max 1 gives L2 alone, and max 9 stops at the last
        // line. Start 9 is past the end and answers empty. Mode " Lines " is accepted despite the
        // spaces and capitals, with max_lines 2 cutting end_line 9 down to L2. Start and end both
        // 3 give L3.
        val answers = run("a\nb\nc", read("\"start_line\":2,\"max_lines\":1"), read("\"start_line\":2,\"max_lines\":9"),
            read("\"start_line\":9"), read("\"mode\":\" Lines \",\"start_line\":1,\"end_line\":9,\"max_lines\":2"),
            read("\"mode\":\"lines\",\"start_line\":3,\"end_line\":3"))
        assertEquals(listOf("L2: b\n", "L2: b\nL3: c\n", "", "L1: a\nL2: b\n", "L3: c\n"), answers)
    }

    @Test
    fun `cuts a long line to 500 characters`() {
        // A 620-character line keeps its first 500 characters and gets an ellipsis in place of the
        // other 120.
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

    // The macro tools

    private val macros = """
        macro_rules! square { (${'$'}x:expr) => { ${'$'}x * ${'$'}x }; }
        macro_rules! quad { (${'$'}x:expr) => { square!(square!(${'$'}x)) }; }
        fn main() { let n = quad!(3); let k = square!(square!(2)); println!("{}", n); }
    """.trimIndent()

    private fun expand(tool: String, line: Int, column: Int, more: String = "") =
        "rust_internal_$tool {\"filePath\":\"src/main.rs\",\"line\":$line,\"column\":$column$more}"

    @Test
    fun `expands a macro call one step`() {
        val answers = run(macros, expand("get_macro_expansion", 3, 21))
        assertEquals(listOf("{\"macroName\":\"quad\",\"expansionText\":\"square!(square!(3))\"}"), answers)
    }

    @Test
    fun `expands a macro call recursively`() {
        val answers = run(macros, expand("expand_macros_recursively", 3, 21))
        assertEquals(listOf("{\"macroName\":\"quad\",\"expansionText\":\"3 * 3 * 3 * 3\"}"), answers)
    }

    @Test
    fun `the innermost call wins and the limits cut the expansion`() {
        val answers = run(macros, expand("get_macro_expansion", 3, 47), expand("get_macro_expansion", 3, 39),
            expand("get_macro_expansion", 3, 21, ",\"maxExpansionLength\":5"),
            expand("expand_macros_recursively", 3, 21, ",\"maxExpansionLength\":12"),
            expand("expand_macros_recursively", 3, 21, ",\"depthLimit\":1"))
        // maxExpansionLength 5 keeps the first five characters of square!(square!(3)). With 12,
        // the 13-character recursive result comes back empty rather than as a prefix. depthLimit 1
        // stops after one step.
        assertEquals(listOf("{\"macroName\":\"square\",\"expansionText\":\"2 * 2\"}",
            "{\"macroName\":\"square\",\"expansionText\":\"square!(2) * square!(2)\"}",
            "{\"macroName\":\"quad\",\"expansionText\":\"squar\",\"truncated\":true}",
            "{\"macroName\":\"quad\",\"expansionText\":\"\",\"truncated\":true}",
            "{\"macroName\":\"quad\",\"expansionText\":\"square!(square!(3))\"}"), answers)
    }

    @Test
    fun `macro errors`() {
        val answers = run(macros, expand("get_macro_expansion", 3, 61), expand("expand_macros_recursively", 3, 61),
            expand("get_macro_expansion", 3, 1), expand("expand_macros_recursively", 4, 1),
            expand("get_macro_expansion", 3, 200))
        // Only the start is compared: the file has no macro_rules! println, and the reason that
        // follows names the temporary file's path.
        assertTrue(answers[0].startsWith("error: Macro 'println' could not be expanded: "), answers[0])
        assertTrue(answers[1].startsWith("error: Macro 'println' could not be expanded: "), answers[1])
        assertEquals(listOf("error: No macro call found at 3:1", "error: Line number is out of bounds of the document",
            "error: Line and column 3:200 (offset=310) is out of bounds (file has 190 characters)"), answers.drop(2))
    }

    // Resolve and types

    private val declarations = """
        macro_rules! make_fn { (${'$'}name:ident) => { fn ${'$'}name() {} }; }
        make_fn!(hello);
        fn main() {
            let greeting: String = String::new();
            let s: &str = &greeting;
            let n: i32 = 42;
            hello();
            let n = n;
        }
    """.trimIndent()

    /**
     * endColumn is exclusive: 5:19–5:28 is &greeting in let s: &str = &greeting;, and 6:18–6:20 is
     * 42.
     */
    private fun type(line: Int, start: Int, endLine: Int, end: Int) = "rust_internal_get_expression_type " +
        "{\"filePath\":\"src/main.rs\",\"startLine\":$line,\"startColumn\":$start,\"endLine\":$endLine,\"endColumn\":$end}"

    @Test
    fun `resolves a reference to a declaration made by a macro and reads its expansion`() {
        val answers = ArrayList<String>()
        run(declarations, sequence {
            yield(expand("multiresolve", 7, 5))
            // The expansion's URL is taken from the first answer, which run has already added by
            // the time this second request is pulled.
            val url = Regex("\"expansionFileUrl\":\"(rust-macros://[^\"]+)\"").find(answers[0])!!.groupValues[1]
            yield("rust_internal_read_file {\"file_path\":\"$url\"}")
        }, answers)
        // The answer is compared only up to the generated URL. hello is reported at 2:1, the
        // make_fn!(hello) call, because its declaration lives in the expansion.
        assertEquals("{\"items\":[{\"name\":\"hello\",\"filePath\":\"src/main.rs\",\"line\":2,\"column\":1," +
            "\"symbolInfo\":{\"name\":\"hello\",\"declaration\":\"fn hello() {}\"},\"expansionFileUrl\":\"",
            answers[0].substringBefore("rust-macros://"))
        assertEquals("L1: fn hello() {}\n", answers[1])
    }

    @Test
    fun `resolves every declaration of a name and none where there is no reference`() {
        val answers = run(declarations, expand("multiresolve", 8, 13), expand("multiresolve", 3, 10))
        assertEquals(listOf("[6, 8]", "{\"items\":[]}"), listOf(Regex("\"line\":(\\d+)").findAll(answers[0])
            .map { it.groupValues[1] }.toList().toString(), answers[1]))
    }

    @Test
    fun `gives the type of an expression and the type it is coerced to`() {
        val answers = run(declarations, type(5, 19, 5, 28), type(6, 18, 6, 20))
        // &greeting has type &String and is coerced to &str by the annotation on s. 42 is not
        // coerced, so its answer has no coercedType.
        assertEquals(listOf("{\"type\":\"&String\",\"coercedType\":\"&str\"}", "{\"type\":\"i32\"}"), answers)
    }

    @Test
    fun `expression type errors`() {
        val answers = run(declarations, type(5, 19, 5, 19), type(5, 20, 5, 24), type(5, 19, 99, 1), type(5, 19, 5, 99))
        assertEquals(listOf("error: Start position must be before end position",
            "error: No Rust expression found in range 5:20–5:24", "error: endLine is out of bounds",
            "error: endLine:endColumn is out of bounds"), answers)
    }
}

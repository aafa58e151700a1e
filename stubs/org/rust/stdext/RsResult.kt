// A plain stand-in for the host IDE's Rust plug-in: a value or an error.
package org.rust.stdext

sealed class RsResult<out T, out E> {
    class Ok<out T>(val ok: T) : RsResult<T, Nothing>()

    class Err<out E>(val err: E) : RsResult<Nothing, E>()
}

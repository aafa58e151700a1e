// A plain stand-in for the host IDE's Rust plug-in: a type's text.
package org.rust.ide.presentation

import org.rust.lang.core.types.Ty

fun Ty.render(): String = text

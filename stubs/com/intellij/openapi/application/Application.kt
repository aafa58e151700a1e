// A plain stand-in for the host IDE: the application's internal mode and read actions.
package com.intellij.openapi.application

object Application {
    /** The IDE's internal mode, switched on by the JVM option -Didea.is.internal=true. */
    val isInternal: Boolean get() = java.lang.Boolean.getBoolean("idea.is.internal")
}

suspend fun <T> readAction(action: () -> T): T = action()

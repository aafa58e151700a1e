// A plain stand-in for the host IDE: a project is its base directory and the services made for it.
package com.intellij.openapi.project

import java.nio.file.Path

class Project(val basePath: Path) {
    private val services = HashMap<Class<*>, Any>()

    fun <T : Any> service(type: Class<T>, create: () -> T): T = type.cast(services.getOrPut(type, create))
}

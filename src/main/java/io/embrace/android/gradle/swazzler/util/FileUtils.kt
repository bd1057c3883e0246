package io.embrace.android.gradle.swazzler.util

import java.io.File

/**
 * A relative path resolves against the JVM's working directory, not the project.
 */
object FileUtils {
    /**
     * Returns the file at the path, or null when no such file exists.
     */
    @JvmStatic
    fun getFileAtPath(path: String): File? = File(path).takeIf { it.isFile }
}

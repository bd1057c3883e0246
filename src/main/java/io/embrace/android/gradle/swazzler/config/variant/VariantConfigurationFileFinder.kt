package io.embrace.android.gradle.swazzler.config.variant

import java.io.File
import org.gradle.api.file.Directory

internal const val CONFIG_FILE_NAME = "embrace-config.json"

/**
 * Finds embrace-config.json in the folders, relative to the project directory, that a subclass
 * names.
 */
abstract class VariantConfigurationFileFinder(private val projectDirectory: Directory) {

    /**
     * Paths are relative to the project directory. findFile tries them in this set's iteration
     * order, and a folder with the config file's name is passed over.
     */
    abstract val fileLocations: Set<String>

    /**
     * The first existing config file, in the order of [fileLocations], or null.
     */
    fun findFile(): File? = fileLocations
        .map { projectDirectory.file("$it/$CONFIG_FILE_NAME").asFile }
        .firstOrNull { it.isFile }
}

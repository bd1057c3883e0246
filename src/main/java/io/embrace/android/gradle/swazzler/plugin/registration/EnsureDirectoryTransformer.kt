package io.embrace.android.gradle.swazzler.plugin.registration

import org.gradle.api.Transformer
import org.gradle.api.file.Directory

/**
 * Creates the given directory if it doesn't exist yet and passes it on.
 */
internal object EnsureDirectoryTransformer : Transformer<Directory, Directory> {
    /**
     * mkdirs runs during provider resolution, so the directory exists before the task reads or
     * writes it. A failed mkdirs is ignored and the directory is returned anyway.
     */
    override fun transform(directory: Directory): Directory {
        if (!directory.asFile.exists()) {
            directory.asFile.mkdirs()
        }
        return directory
    }
}

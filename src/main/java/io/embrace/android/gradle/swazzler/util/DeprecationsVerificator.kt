/*
 * Fails the build with SwazzlerException when a project still has src/main/swazzler-config.json,
 * telling users to configure through the build script instead.
 */
package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.SwazzlerException
import org.gradle.api.file.Directory

internal object DeprecationsVerificator {

    fun verifySwazzlerJsonConfiguration(projectDirectory: Directory) {
        val swazzlerJson = projectDirectory.dir("src/main/swazzler-config.json")

        // Only the file's presence is checked; its contents are never read.
        if (swazzlerJson.asFile.exists()) {
            throw SwazzlerException(
                "Configuring Swazzler through swazzler-config.json is not supported anymore. " +
                    "Use swazzlerExtension in build.gradle instead. Please contact support for more details.",
            )
        }
    }
}

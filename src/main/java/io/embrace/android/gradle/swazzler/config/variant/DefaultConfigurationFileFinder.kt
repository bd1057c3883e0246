/*
 * Supplies src/main as the single location to search, whatever the variant.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.google.common.annotations.VisibleForTesting
import org.gradle.api.file.Directory

class DefaultConfigurationFileFinder(projectDirectory: Directory) : VariantConfigurationFileFinder(projectDirectory) {

    @VisibleForTesting
    override val fileLocations: Set<String> = setOf("src/main")
}

/*
 * Supplies the single location src/<buildTypeName>, so a build type named release gives
 * src/release; product flavors play no part in the path.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.google.common.annotations.VisibleForTesting
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.file.Directory

class VariantBuildTypeConfigurationFileFinder(variantInfo: AndroidCompactedVariantData, projectDirectory: Directory) :
    VariantConfigurationFileFinder(projectDirectory) {

    @VisibleForTesting
    override val fileLocations: Set<String> = setOf("src/${variantInfo.buildTypeName}")
}

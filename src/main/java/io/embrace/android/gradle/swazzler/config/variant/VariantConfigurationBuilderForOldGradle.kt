/*
 * Builds a lazy Gradle provider of a variant's VariantConfiguration by joining two strategies
 * through orElse. One strategy reads a configuration file found from the project directory; the
 * other reads the Embrace extension. Both lookups sit inside providerFactory.provider lambdas, so
 * neither runs until the returned provider is queried.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper.forUseAtConfigurationTime
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper.orElse
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * A [VariantConfigurationBuilder] for use with old Gradle versions.
 */
internal class VariantConfigurationBuilderForOldGradle(
    private val projectDirectory: Directory,
    private val providerFactory: ProviderFactory,
    private val embraceExtension: EmbraceExtension
) : VariantConfigurationBuilder() {

    private val logger = Logger.newLogger(VariantConfigurationBuilderForOldGradle::class.java)

    override fun buildProvider(variant: ApplicationVariant): Provider<VariantConfiguration> {
        logger.debug("About to build VariantConfiguration provider for old gradle")

        // The file-based provider is passed first and the extension-based provider second, and
        // providerFactory goes along for orElse to build its result.
        val configFileVariantConfig =
            orElse(
                forUseAtConfigurationTime(
                    providerFactory.provider {
                        // The variant is compacted into AndroidCompactedVariantData before the
                        // file strategy uses it.
                        AndroidCompactedVariantData.from(variant)
                            .let { variantInfo ->
                                VariantConfigurationFileBuildStrategy.build(
                                    variantInfo,
                                    projectDirectory
                                )
                            }.apply {
                                // Inside apply, this is the strategy's result; it is logged either
                                // way and passes through unchanged, null included.
                                if (this != null) {
                                    logger.debug("VariantConfiguration successfully built from config file")
                                } else {
                                    logger.debug("failed to build VariantConfiguration from config file")
                                }
                            }
                    }
                ),
                forUseAtConfigurationTime(
                    providerFactory.provider {
                        // Unlike the file strategy, this one takes the raw ApplicationVariant
                        // rather than the compacted data.
                        VariantConfigurationExtensionBuildStrategy.build(
                            variant,
                            embraceExtension
                        )
                    }
                ),
                providerFactory
            )
        // Gradle's providers have no value where the strategies return null.
        @Suppress("UNCHECKED_CAST")
        return configFileVariantConfig as Provider<VariantConfiguration>
    }
}

/*
 * Gives each app variant a lazy Provider of its configuration. buildVariantConfiguration only
 * forwards to the subclass's buildProvider, and Factory.of always returns a
 * VariantConfigurationBuilderForOldGradle, handing it the project directory, the provider factory
 * and the embrace extension unchanged.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * Builds the lazy configuration of each variant.
 */
abstract class VariantConfigurationBuilder {

    abstract fun buildProvider(variant: ApplicationVariant): Provider<VariantConfiguration>

    fun buildVariantConfiguration(variant: ApplicationVariant): Provider<VariantConfiguration> =
        buildProvider(variant)

    object Factory {
        fun of(
            projectDirectory: Directory,
            providers: ProviderFactory,
            embraceExtension: EmbraceExtension
        ): VariantConfigurationBuilder =
            VariantConfigurationBuilderForOldGradle(projectDirectory, providers, embraceExtension)
    }
}

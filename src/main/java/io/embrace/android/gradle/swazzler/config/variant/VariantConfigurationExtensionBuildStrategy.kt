/*
 * Turns the values set in the embrace { } block into a VariantConfiguration for one variant,
 * taking the name and version from the variant and leaving the Unity part empty.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension

/**
 * Builds a variant's configuration from the `embrace { }` block, when there is no config file.
 */
internal object VariantConfigurationExtensionBuildStrategy {

    fun build(variant: ApplicationVariant, embraceExtension: EmbraceExtension): VariantConfiguration? {
        val appId = embraceExtension.appId.orNull
        val apiToken = embraceExtension.apiToken.orNull
        val ndkEnabled = embraceExtension.ndkEnabled.orNull
        val sdkConfig = embraceExtension.sdkConfig.orNull
        // Null when none of the four properties is set, so a caller can tell an unused block from
        // a partly filled one. If even one is set, the rest stay null in the result: setting only
        // appId gives a configuration whose apiToken is null.
        if (appId == null && apiToken == null && ndkEnabled == null && sdkConfig == null) {
            return null
        }
        return VariantConfiguration(
            appId = appId,
            apiToken = apiToken,
            ndkEnabled = ndkEnabled,
            sdkConfig = sdkConfig,
            unityConfig = null,
            variantName = variant.name,
            variantVersion = variant.versionName
        )
    }
}

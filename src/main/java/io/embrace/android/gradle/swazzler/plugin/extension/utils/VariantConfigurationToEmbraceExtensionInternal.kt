/*
 * Fills the Embrace extension from a lazily resolved variant configuration: `setupVariant` wires
 * the API token into the global field, and the app id, SDK config, Unity config and Sentry data
 * into this variant's entry. Every value is set as a provider, so the configuration is read only
 * when these properties are queried.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.service.sentry.SentryVariantData
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * Embrace extension part that is obtained from the [VariantConfiguration] to register it with `variants`
 * container property.
 *
 * @see BaseVariantToEmbraceExtensionInternal
 */
internal class VariantConfigurationToEmbraceExtensionInternal(
    private val variantName: String,
    private val variantConfigurationProvider: Provider<VariantConfiguration>,
    objectFactory: ObjectFactory,
    private val providerFactory: ProviderFactory
) : BaseVariantToEmbraceExtensionInternal(variantName, objectFactory) {
    /**
     * Calling this for another variant replaces the global `apiToken` provider, because `set`
     * overwrites whatever was set before.
     */
    override fun setupVariant(extension: EmbraceExtensionInternal) {
        //  Global fields
        extension.apiToken.set(
            GradleCompatibilityHelper.map(variantConfigurationProvider, providerFactory, VariantConfiguration::apiToken)
        )

        //  Variant specific fields
        extension.variants.named(variantName).configure {
            // `named` needs an entry called `variantName` to exist already, and the block is
            // applied to that entry when Gradle realizes it.
            it.appId.set(
                GradleCompatibilityHelper.map(variantConfigurationProvider, providerFactory, VariantConfiguration::appId)
            )
            it.sdkConfig.set(
                GradleCompatibilityHelper.map(variantConfigurationProvider, providerFactory, VariantConfiguration::sdkConfig)
            )
            it.unityConfig.set(
                GradleCompatibilityHelper.map(variantConfigurationProvider, providerFactory, VariantConfiguration::unityConfig)
            )
            // Unlike the fields above, this value is built from several configuration fields
            // together rather than mapped from a single one.
            it.sentryVariantData.set(
                variantConfigurationProvider.map { variantConfig ->
                    variantConfig.run {
                        // `appId` and `apiToken` here are read from the mapped configuration, and
                        // all three values must be present. For example, an app id with a null
                        // token gives no Sentry data.
                        if (appId != null && apiToken != null && variantName != null) {
                            SentryVariantData(
                                variantName = variantName,
                                appId = appId,
                                apiToken = apiToken,
                            )
                        } else {
                            // Returning null from `map` leaves the property without a value rather
                            // than holding null.
                            null
                        }
                    }
                }
            )
        }
    }
}

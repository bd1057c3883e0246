/*
 * Binds a variant's build id on the Embrace extension to a lazy provider. The base class's execute
 * first creates and initializes the variant entry when it is missing, and only then calls
 * setupVariant, so the lookup by name below always finds an entry.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper.map
import org.gradle.api.Transformer
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

internal class BuildIdToEmbraceExtensionInternal constructor(
    val variantName: String,
    val buildIdProvider: Provider<BuildIdProvider>,
    objectFactory: ObjectFactory,
    val providerFactory: ProviderFactory,
) : BaseVariantToEmbraceExtensionInternal(variantName, objectFactory) {
    override fun setupVariant(
        extension: EmbraceExtensionInternal
    ) {
        (extension.variants.named(variantName)).configure {
            // The stored value is a mapped provider, so getBuildIdFor runs only when the build id
            // is queried, not when this action executes.
            it.buildId.set(
                map(
                    buildIdProvider, // map allows gradle to lazily call the computation so that the changes don't apply immediately
                        providerFactory,
                        Transformer { provider ->
                            provider.getBuildIdFor(variantName)
                        }
                    )
            )
        }
    }
}

/*
 * Copies an Android variant's names, version and debuggable flag into that variant's entry in the
 * extension's `variants` container. It also derives where Embrace's generated resources go under
 * the build directory. Only that path stays lazy, because the other values are already known when
 * the entry is configured.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.file.Directory
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider

/**
 * Relative to the build directory; the variant's `dirName` is appended beneath it.
 */
private const val GENERATED_RESOURCE_PATH = "generated/embrace/res"

/**
 * Embrace extension part that is obtained from the [AndroidCompactedVariantData] to register it with `variants`
 * container property.
 *
 * @see BaseVariantToEmbraceExtensionInternal
 */
internal class VariantDataToEmbraceExtensionInternal(
    private val variantName: String,
    internal val variantData: AndroidCompactedVariantData,
    internal val buildDir: Provider<Directory>,
    objectFactory: ObjectFactory
) : BaseVariantToEmbraceExtensionInternal(variantName, objectFactory) {
    override fun setupVariant(extension: EmbraceExtensionInternal) {
        // The block applies to the entry named `variantName`, which must already be registered.
        extension.variants.named(variantName).configure {
            //  Variant specific fields
            it.flavorName.set(variantData.flavorName)
            it.buildTypeName.set(variantData.buildTypeName)
            it.versionName.set(variantData.versionName)
            it.dirName.set(variantData.dirName)
            it.isBuildTypeDebuggable.set(variantData.isBuildTypeDebuggable)
            // For example, build dir `app/build` and dirName `freeDebug` give
            // `app/build/generated/embrace/res/freeDebug`. Mapping `buildDir` keeps the path
            // correct if the build directory changes later.
            it.embraceBuildGeneratedResourcesPath.set(
                buildDir.map { buildDirectory ->
                    buildDirectory.dir("$GENERATED_RESOURCE_PATH/${variantData.dirName}")
                }
            )
        }
    }
}

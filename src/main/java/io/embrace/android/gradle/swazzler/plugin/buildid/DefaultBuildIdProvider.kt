/*
 * Gives each variant name one generated ID that stays fixed once created. buildBuildIdProvider
 * returns a Gradle shared build service when the helper reports support, or otherwise a project
 * property holding a DefaultBuildIdProvider. Either way, IDs end up in DefaultBuildIdProvider's
 * map.
 */
@file:JvmName("DefaultBuildIdProviderKt")

package io.embrace.android.gradle.swazzler.plugin.buildid

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.embrace.android.gradle.swazzler.util.UuidUtils
import java.util.concurrent.ConcurrentHashMap
import org.gradle.api.Project
import org.gradle.api.provider.Provider

internal fun Project.buildBuildIdProvider(): Provider<BuildIdProvider> {
    // registerIfAbsent keys the service by class name, so later calls get the existing
    // registration and share its IDs.
    if (GradleCompatibilityHelper.isBuildServiceSupported()) {

        @Suppress("UNCHECKED_CAST")
        return project.gradle.sharedServices.registerIfAbsent(
            BuildIdProviderBuildService::class.java.name,
            BuildIdProviderBuildService::class.java
        ) { } as Provider<BuildIdProvider>
    } else {
        // Each call on this path builds a separate provider with its own map.
        val propertyProvider = project.objects.property(DefaultBuildIdProvider::class.java)
        propertyProvider.set(DefaultBuildIdProvider())
        try {
            // Prevent changes to Property after this method call.
            GradleCompatibilityHelper.finalizeValueOnRead(propertyProvider)
            GradleCompatibilityHelper.disallowChanges(propertyProvider)
        } catch (ignore: NoSuchMethodError) {
            // Older versions of Gradle do not support these methods, but this is fine
            logger.debug("Old versions of Gradle do not support some methods like property.disallowChanges(). Not big deal, just notifying")
        }

        @Suppress("UNCHECKED_CAST")
        return propertyProvider as Provider<BuildIdProvider>
    }
}

internal open class DefaultBuildIdProvider : BuildIdProvider {

    private val logger = Logger.newLogger(DefaultBuildIdProvider::class.java)

    // Variant => BuildId
    private val _buildIdsForVariants = ConcurrentHashMap<String, String>()

    override fun getBuildIdFor(variantName: String): String {
        // computeIfAbsent generates the ID only on the first request per variant, so asking for
        // "debug" twice returns the same value.
        return _buildIdsForVariants.computeIfAbsent(variantName) {
            logger.debug("Storing new build id for variant=$variantName")
            UuidUtils.generateEmbraceUuid()
        }
    }

    /**
     * Returns the live map rather than a copy, so callers see later additions.
     */
    override fun getAllBuildIds(): ConcurrentHashMap<String, String> = _buildIdsForVariants
}

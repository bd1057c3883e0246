/*
 * Adds the Embrace core SDK to the app's implementation configuration and registers component
 * metadata rules for the Embrace add-on artifacts, unless the Embrace extension turns dependency
 * injection off. installDependencies defers its work into a withDependencies hook. Inside that
 * hook, installEmbraceCoreSdk uses findInstalledEmbraceSdk to look for a declared core SDK, adds
 * one if none is found, and returns the version in effect. Each registrar is then passed that same
 * version, so add-on artifacts follow the core SDK version.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.InvalidUserDataException
import org.gradle.api.Project
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.DependencySet

/**
 * Default registrars, each called with the core SDK version in effect so the add-on it installs
 * uses that same version.
 */
internal val installStrategies: Set<InstallDependencyStrategyRegistrar> = setOf(
    OkHttpInstallDependencyStrategy.Registrar,
    VolleyInstallDependencyStrategy.Registrar,
    FcmInstallDependencyStrategy.Registrar
)

/**
 * Inspects the dependencies declared in the app's module and automatically installs the Embrace dependencies,
 * unless dependency injection is disabled.
 * See [OkHttpInstallDependencyStrategy] for further details.
 */
internal fun Project.installDependencies(
    installDependenciesStrategies: Set<InstallDependencyStrategyRegistrar> = installStrategies
) {
    val embraceExtension: EmbraceExtensionInternal = project.extensions.getByType(
        EmbraceExtensionInternal::class.java
    )
    // When this flag is true, nothing is added and no component rules are registered.
    val disableDependencyInjection = embraceExtension.disableDependencyInjection.get()

    if (disableDependencyInjection) {
        logger.info("Embrace dependencies will not be automatically installed because dependency injection is disabled.")
        return
    }

    // The body runs through withDependencies, so it sees the dependencies declared on
    // implementation just before they are resolved rather than at the moment this function is
    // called.
    configurations.named("implementation") {
        // If Gradle refuses to change the configuration with InvalidUserDataException, the
        // exception is logged with guidance and then rethrown, not swallowed.
        try {
            it.withDependencies { dependencies ->
                val embraceCoreSdkMetadata = project.installEmbraceCoreSdk(dependencies)
                // Example: if the app declares io.embrace:embrace-android-sdk:5.1.0, every
                // registrar receives "5.1.0".
                project.dependencies.components { components ->
                    installDependenciesStrategies.forEach { it.register(components, embraceCoreSdkMetadata.version) }
                }
            }
        } catch (invalidUserDataException: InvalidUserDataException) {
            logger.error(
                "This happens because someone that gets executed before swazzler-plugin is resolving " +
                    "dependencies (either explicit or implicitly) at configuration time. We recommend to " +
                    "find who's doing that, and fix it. Gradle does not recommend resolving dependencies during " +
                    "configuration phase."
            )
            throw invalidUserDataException
        }
    }
}

/**
 * Returns metadata for the core SDK version in effect: the declared version if one is present,
 * otherwise the default version, which this function adds itself.
 */
private fun Project.installEmbraceCoreSdk(nonResolvedDependencies: DependencySet): EmbraceDependencyMetadata {
    val installedEmbraceSdkVersion = nonResolvedDependencies.findInstalledEmbraceSdk()
    // A null result means no matching dependency or one declared without a version; a blank
    // version is treated the same way, so another core dependency with the default version is
    // added.
    if (installedEmbraceSdkVersion.isNullOrBlank()) {
        logger.info("Installing embrace-android-sdk dependency")
        val embraceCoreSdkMetadata = EmbraceDependencyMetadata.Core()
        val embraceSdkDependency = dependencies.create(embraceCoreSdkMetadata.gradleShortNomenclature())
        nonResolvedDependencies.add(embraceSdkDependency)
        logger.info("${embraceCoreSdkMetadata.gradleShortNomenclature()} successfully installed")
        return embraceCoreSdkMetadata
    } else {
        logger.info(
            "embrace-android-sdk will not be automatically installed because it has already been added with " +
                "version=$installedEmbraceSdkVersion"
        )
        logger.debug("If any other embrace dependency gets installed will use version=$installedEmbraceSdkVersion")
        return EmbraceDependencyMetadata.Core(
            version = installedEmbraceSdkVersion
        )
    }
}

/**
 * Matches on group and name only and takes the first match. The version is ignored here and may be
 * null.
 */
private fun DependencySet.findInstalledEmbraceSdk(): String? {
    return firstOrNull { it: Dependency ->
        val embraceCoreSdkMetadata = EmbraceDependencyMetadata.Core()
        it.group == embraceCoreSdkMetadata.group && it.name == embraceCoreSdkMetadata.artefact
    }?.version
}

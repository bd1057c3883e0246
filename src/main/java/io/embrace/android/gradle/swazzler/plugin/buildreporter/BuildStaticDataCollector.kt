/*
 * Gathers a one-off snapshot of build settings, toolchain versions and per-variant identifiers
 * into a BuildStaticData record. collect wraps the work in a lazy Gradle provider. The opt-out
 * check and the reads of the variant list and the build-id provider happen only when that provider
 * is queried. buildStaticData fills each field from Project extension helpers, the SystemWrapper
 * and the variant list. collectVariantData reuses only the per-variant mapping. The build
 * environment is chosen by checking system properties and environment variables in a fixed
 * priority order.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.getEdmVersion
import io.embrace.android.gradle.swazzler.plugin.getJvmArgs
import io.embrace.android.gradle.swazzler.plugin.getUseAsmTransformApi
import io.embrace.android.gradle.swazzler.plugin.isAgpBuildCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isBuildCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isCollectBuildDataDisabled
import io.embrace.android.gradle.swazzler.plugin.isConfigurationCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isEdmLocalFileDependenciesEnabled
import io.embrace.android.gradle.swazzler.plugin.isParallelExecutionEnabled
import io.embrace.android.gradle.swazzler.plugin.isUnityExternalDependencyManagerEnabled
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import java.util.UUID
import wellenia.BuildConfig

internal object BuildStaticDataCollector {
    fun collect(
        project: Project,
        providerFactory: ProviderFactory,
        systemWrapper: SystemWrapper,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
        force: Boolean = false
    ): Provider<BuildStaticData?> = providerFactory.provider {
        // When force is true the opt-out setting is ignored. Otherwise a project with collection
        // disabled yields a provider whose value is null, so callers must handle the absent case.
        if (!force && project.isCollectBuildDataDisabled()) {
            null
        } else {
            // The calls to `.get()` are deferred until the provider is queried
            buildStaticData(
                project = project,
                systemWrapper = systemWrapper,
                variantConfigurations = variantConfigurations.get(),
                buildIdsForVariants = buildIdProvider.get().getAllBuildIds()
            )
        }
    }

    /**
     * Serves callers that already hold resolved configurations and build ids and need only the
     * per-variant entries, without reading Project or system state.
     */
    fun collectVariantData(
        configuredVariantConfigurations: List<VariantConfiguration>,
        buildIdsForVariants: Map<String, String>
    ): List<VariantStaticData> = buildVariantStaticMetadata(
        variantConfigurations = configuredVariantConfigurations,
        buildIdsForVariants = buildIdsForVariants
    )

    @Suppress("LongParameterList")
    internal fun buildStaticData(
        project: Project,
        systemWrapper: SystemWrapper,
        variantConfigurations: List<VariantConfiguration>,
        buildIdsForVariants: Map<String, String>
    ) = BuildStaticData(
        metadataRequestId = getMetadataRequestId(),
        buildVariants = buildVariantStaticMetadata(
            variantConfigurations = variantConfigurations,
            buildIdsForVariants = buildIdsForVariants
        ),
        swazzlerPluginVersion = BuildConfig.VERSION,
        gradleVersion = project.getGradleVersion(),
        androidGradlePluginVersion = getAgpVersion(),
        isGradleBuildCacheEnabled = project.isBuildCacheEnabled(),
        isAgpBuildCacheEnabled = project.isAgpBuildCacheEnabled(),
        isConfigurationCacheEnabled = project.isConfigurationCacheEnabled(),
        commandsForReproducing = getUserGradleCommand(project),
        isParallelExecutionEnabled = project.isParallelExecutionEnabled(),
        jvmArguments = project.getJvmArgs(),
        operatingSystem = systemWrapper.getOperatingSystem(),
        jreVersion = systemWrapper.getJreVersion(),
        jdkVersion = systemWrapper.getJdkVersion(),
        buildEnvironment = systemWrapper.getBuildEnvironment(),
        collectBuildData = true,
        useAsmTransformApi = project.getUseAsmTransformApi(),
        isUnityExternalDependencyManagerEnabled = project.isUnityExternalDependencyManagerEnabled(),
        isEdmLocalFileDependenciesEnabled = project.isEdmLocalFileDependenciesEnabled(),
        edmVersion = project.getEdmVersion()
    )

    /**
     * Output keeps the input order with exactly one entry per configuration. A variant name
     * missing from the id map gets a null buildId, and configurations sharing a variant name
     * receive the same id.
     */
    private fun buildVariantStaticMetadata(
        variantConfigurations: List<VariantConfiguration>,
        buildIdsForVariants: Map<String, String>,
    ): List<VariantStaticData> = variantConfigurations.map { config ->
        VariantStaticData(
            variantName = config.variantName,
            appId = config.appId,
            buildId = buildIdsForVariants[config.variantName],
            variantVersion = config.variantVersion
        )
    }

    private fun getMetadataRequestId(): String =
        UUID.randomUUID().toString()

    private fun Project.getGradleVersion(): String =
        gradle.gradleVersion

    private fun getAgpVersion(): String = AgpVersion.CURRENT.version.toString()

    /**
     * Joins the task names requested at startup with single spaces. For example, ["clean",
     * "assembleRelease"] becomes "clean assembleRelease". The result is an empty string when no
     * task names were given.
     */
    private fun getUserGradleCommand(project: Project): String =
        project.gradle.startParameter.taskNames.joinToString(" ")

    /**
     * Missing properties become empty strings, but the separating spaces stay. For example, with
     * only os.name set to "Linux", the result is "Linux" followed by two trailing spaces.
     */
    private fun SystemWrapper.getOperatingSystem(): String {
        val name = getProperty("os.name") ?: ""
        val version = getProperty("os.version") ?: ""
        val arch = getProperty("os.arch") ?: ""
        return "$name $version $arch"
    }

    private fun SystemWrapper.getJreVersion(): String =
        getProperty("java.runtime.version") ?: ""

    private fun SystemWrapper.getJdkVersion(): String =
        getProperty("java.version") ?: ""

    /**
     * The order decides ties. An IDE-run build reports the IDE platform even when LOGIN_SHELL is
     * also set. The third check runs only when neither earlier check matches, and "Unknown" is
     * returned when nothing matches.
     */
    private fun SystemWrapper.getBuildEnvironment(): String = when {
        isEnvironmentIdea() -> getIdeaPlatform()
        isEnvironmentConsole() -> "Console"
        isEnvironmentUnity() -> "Unity"
        else -> "Unknown"
    }

    /**
     * Any non-blank value of idea.active counts as running inside the IDE. A blank value is
     * treated the same as an unset one.
     */
    private fun SystemWrapper.isEnvironmentIdea(): Boolean =
        !getProperty("idea.active").isNullOrBlank()

    /**
     * Falls back to the plain "Idea" label when idea.paths.selector is absent.
     */
    private fun SystemWrapper.getIdeaPlatform(): String =
        getProperty("idea.paths.selector") ?: "Idea"

    /**
     * A blank LOGIN_SHELL is treated the same as an unset one, so the build falls through to the
     * later checks.
     */
    private fun SystemWrapper.isEnvironmentConsole(): Boolean =
        !getenv("LOGIN_SHELL").isNullOrBlank()

    // Detect Unity builds by checking the user.dir property or the __CFBundleIdentifier environment variable
    private fun SystemWrapper.isEnvironmentUnity(): Boolean {
        val projectDirectory = getProperty("user.dir")
        val cfBundleIdentifierEnvVariable = getenv("__CFBundleIdentifier")
        // Either check alone is enough. A null user.dir or an unset variable simply fails its own
        // check instead of throwing.
        val tempFolderCheck = projectDirectory != null && projectDirectory.endsWith("Temp/gradleOut/launcher")
        val bundleIdentifierCheck = cfBundleIdentifierEnvVariable != null && cfBundleIdentifierEnvVariable == "com.unity3d.unityhub"
        return tempFolderCheck || bundleIdentifierCheck
    }
}

/*
 * Reads plugin settings from Gradle properties as strings and turns each one into a typed value
 * with its own default, all through the shared getProperty helper; the build cache, configuration
 * cache and parallel settings come from the Gradle start parameter instead. Parsing rules differ
 * per setting: some require the exact lowercase string "true", while others treat anything but
 * "false" as enabled.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.api.instrumentation.InstrumentationScope
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Project
import org.gradle.api.internal.StartParameterInternal
import org.gradle.api.provider.Provider

internal const val EMBRACE_LOG_LEVEL = "embrace.logLevel"

internal const val EMBRACE_USE_ASM_TRANSFORM_API: String = "embrace.useAsmTransformApi"

internal const val EMBRACE_INSTRUMENTATION_SCOPE: String = "embrace.instrumentationScope"

internal const val EMBRACE_DISABLE_COLLECT_BUILD_DATA: String = "embrace.disableCollectBuildData"

internal const val ANDROID_BUILD_CACHE: String = "android.enableBuildCache"

internal const val GRADLE_CONFIGURATION_CACHE = "org.gradle.unsafe.configuration-cache"

internal const val GRADLE_JVM_ARGS = "org.gradle.jvmargs"

internal const val EMBRACE_TEST_CHECKPOINTS = "embrace.testingCheckpoints"

internal const val EMBRACE_BASE_URL = "embrace.baseUrl"

internal const val EMBRACE_UNITY_EXTERNAL_DEPENDENCY_MANAGER =
    "embrace.externalDependencyManager"

internal const val EMBRACE_UNITY_EDM_LOCAL_FILE_DEPENDENCIES =
    "embrace.edmLocalFileDependencies"

internal const val EMBRACE_UNITY_EDM_VERSION = "embrace.edmVersion"

/**
 * Returns logging level of the swazzler build plugin
 */
internal fun Project.getLogLevel(): String? {
    return getProperty(EMBRACE_LOG_LEVEL).orNull
}

/**
 * Returns whether compile time transformation should use ASM or not
 */
internal fun Project.getUseAsmTransformApi(): Boolean {
    // Any value other than a case-insensitive "false" keeps ASM on, and an absent property
    // defaults to true; for example, "FALSE" gives false while "no" gives true.
    return getProperty(EMBRACE_USE_ASM_TRANSFORM_API).orNull?.let {
        !it.equals("false", ignoreCase = true)
    } ?: true
}

/**
 * Returns instrumentation scope of the swazzler build plugin
 */
internal fun Project.getInstrumentationScope(): InstrumentationScope? {
    // A blank value counts as unset and returns null; otherwise the value is uppercased before the
    // enum lookup, so "all" matches ALL, and an unknown name fails with the list of allowed
    // values.
    return getProperty(EMBRACE_INSTRUMENTATION_SCOPE).orNull?.takeIf { it.isNotBlank() }?.let {
        try {
            InstrumentationScope.valueOf(it.uppercase())
        } catch (ex: IllegalArgumentException) {
            throw RuntimeException(
                "Please check that $EMBRACE_INSTRUMENTATION_SCOPE " +
                    "property in gradle.properties file is one of the allowed values " +
                    "from ${InstrumentationScope.values().joinToString()}",
                ex
            )
        }
    }
}

internal fun Project.isTestCheckpointsEnabled(): Boolean {
    // Only the exact string "true" enables this, so "TRUE" or "yes" count as disabled; the same
    // rule applies to the other "true" checks below.
    return getProperty(EMBRACE_TEST_CHECKPOINTS).orNull == "true"
}

internal fun Project.isCollectBuildDataDisabled(): Boolean {
    return getProperty(EMBRACE_DISABLE_COLLECT_BUILD_DATA).orNull == "true"
}

/**
 * Returns whether the Gradle build cache is enabled
 */
internal fun Project.isBuildCacheEnabled(): Boolean = gradle.startParameter.isBuildCacheEnabled

/**
 * Unlike the ASM flag, this comparison is exact and case-sensitive, so "FALSE" leaves the cache
 * enabled.
 */
internal fun Project.isAgpBuildCacheEnabled(): Boolean =
    getProperty(ANDROID_BUILD_CACHE).orNull != "false" // cache is enabled by default

/**
 * StartParameterInternal is a Gradle internal type, so if the cast fails, the value is not a
 * Boolean, or the access throws, the result falls back to false.
 */
internal fun Project.isConfigurationCacheEnabled(): Boolean =
    runCatching {
        (
            gradle.startParameter as? StartParameterInternal
            )?.configurationCache?.get() as? Boolean ?: false
    }.getOrDefault(false)

/**
 * Returns whether Gradle parallel project execution is enabled
 */
internal fun Project.isParallelExecutionEnabled(): Boolean =
    gradle.startParameter.isParallelProjectExecutionEnabled

internal fun Project.getJvmArgs(): String {
    return (getProperty(GRADLE_JVM_ARGS).orNull ?: "")
}

internal fun Project.getBaseUrl(): String? {
    return getProperty(EMBRACE_BASE_URL).orNull
}

internal fun Project.isUnityExternalDependencyManagerEnabled(): Boolean =
    getProperty(EMBRACE_UNITY_EXTERNAL_DEPENDENCY_MANAGER).orNull == "true"

internal fun Project.isEdmLocalFileDependenciesEnabled(): Boolean =
    getProperty(EMBRACE_UNITY_EDM_LOCAL_FILE_DEPENDENCIES).orNull == "true"

internal fun Project.getEdmVersion(): String {
    return getProperty(EMBRACE_UNITY_EDM_VERSION).orNull ?: ""
}

/**
 * Reads a Gradle property, falling back to the project properties when
 * gradleProperty providers are not available.
 */
internal fun Project.getProperty(propertyName: String): Provider<String> {
    // When gradleProperty providers are available, the value comes from Gradle properties and is
    // wrapped for configuration-time use; otherwise the project's properties map is read lazily
    // and the entry is cast to String?.
    return if (GradleCompatibilityHelper.isGradlePropertyAvailable()) {
        GradleCompatibilityHelper.forUseAtConfigurationTime(
            providers.gradleProperty(propertyName)
        )
    } else {
        providers.provider { properties[propertyName] as String? }
    }
}

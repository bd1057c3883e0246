/*
 * Describes one build for the backend: toolchain versions, Gradle and AGP switches, the
 * environment, Embrace options and one entry for each variant. Gson turns it into JSON, and it is
 * Serializable so that a Gradle property can hold it.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import java.io.Serializable

/**
 * What a build is made with: toolchain, switches and variants. Sent as JSON.
 */
data class BuildStaticData(
    val metadataRequestId: String,
    val buildVariants: List<VariantStaticData>,
    val swazzlerPluginVersion: String,
    val gradleVersion: String,
    val androidGradlePluginVersion: String,
    val isGradleBuildCacheEnabled: Boolean,
    val isAgpBuildCacheEnabled: Boolean,
    val isConfigurationCacheEnabled: Boolean,
    val commandsForReproducing: String,
    val isParallelExecutionEnabled: Boolean,
    val jvmArguments: String,
    val operatingSystem: String,
    val jreVersion: String,
    val jdkVersion: String,
    val buildEnvironment: String,
    val collectBuildData: Boolean,
    val useAsmTransformApi: Boolean,
    val isUnityExternalDependencyManagerEnabled: Boolean,
    val isEdmLocalFileDependenciesEnabled: Boolean,
    val edmVersion: String
) : Serializable

/**
 * Holds one variant's name, app id, build id and version; the sender uses the first non-null appId
 * among the variants.
 */
data class VariantStaticData(
    val variantName: String?,
    val appId: String?,
    val buildId: String?,
    val variantVersion: String?
) : Serializable

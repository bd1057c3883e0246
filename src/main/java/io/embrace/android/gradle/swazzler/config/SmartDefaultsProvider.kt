/*
 * Computes fallback values for three plugin settings from the build environment. Dependency
 * injection is disabled when the project reports the Unity external dependency manager as enabled.
 * NDK is enabled for UNITY or NATIVE project types. Extracted file names are encoded when the
 * Android Gradle Plugin is below AgpVersion.AGP_4_2_2. In every other case, each method returns
 * its matching false constant.
 */
@file:JvmName("SmartDefaultsProviderKt")

package io.embrace.android.gradle.swazzler.config

import io.embrace.android.gradle.swazzler.plugin.isUnityExternalDependencyManagerEnabled
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.embrace.android.gradle.swazzler.util.ProjectType
import org.gradle.api.Project

internal const val NDK_ENABLED_DEFAULT = false
internal const val ENCODE_EXTRACTED_FILE_NAMES = false
internal const val DISABLE_DEPENDENCY_INJECTION_DEFAULT = false

object SmartDefaultsProvider {

    @JvmStatic
    fun getDisabledDependencyInjectionSmartDefault(project: Project): Boolean {
        return if (project.isUnityExternalDependencyManagerEnabled()) {
            true
        } else {
            DISABLE_DEPENDENCY_INJECTION_DEFAULT
        }
    }

    @JvmStatic
    fun getNdkEnabledSmartDefault(projectType: ProjectType): Boolean {
        return if (isNdkProject(projectType)) {
            true
        } else {
            NDK_ENABLED_DEFAULT
        }
    }

    @JvmStatic
    fun getEncodeExtractedFileNamesSmartDefault(): Boolean {
        return if (AgpVersion.isBelow(AgpVersion.AGP_4_2_2)) {
            true
        } else {
            ENCODE_EXTRACTED_FILE_NAMES
        }
    }

    private fun isNdkProject(projectType: ProjectType): Boolean {
        return projectType == ProjectType.UNITY || projectType == ProjectType.NATIVE
    }
}

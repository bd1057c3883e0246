package io.embrace.android.gradle.swazzler.util

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.config.unity.UnitySymbolsDir

object ProjectTypeVerifier {
    /**
     * NATIVE when the app names a CMake or ndk-build file, UNITY when Unity symbols were found,
     * OTHER otherwise.
     */
    fun getProjectType(unitySymbolsDir: UnitySymbolsDir, androidExtension: AppExtension): ProjectType {
        val nativeBuild = androidExtension.externalNativeBuild
        return when {
            // Checked first, so an app with both a native build file and Unity symbols counts as
            // NATIVE.
            nativeBuild.cmake.path != null || nativeBuild.ndkBuild.path != null -> ProjectType.NATIVE
            unitySymbolsDir.isDirPresent() -> ProjectType.UNITY
            else -> ProjectType.OTHER
        }
    }
}

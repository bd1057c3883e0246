package io.embrace.android.gradle.swazzler.plugin.task

import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.tasks.TaskContainer

/**
 * Finds where React Native's build writes a variant's JS bundle and sourcemap.
 *
 * @param reactExtension the app's `react` extra property, if it is a map
 */
class RnSourcemapPathFinder(private val reactExtension: Map<*, *>?) {

    fun getBundleFile(
        variantName: String,
        tasks: TaskContainer,
        providers: ProviderFactory,
        objects: ObjectFactory
    ): Provider<String> = TODO("Behaviour comes with the issue \"React Native\"")

    fun getEmbraceSourcemapFile(): String = TODO("Behaviour comes with the issue \"React Native\"")

    fun getReactNativeSourcemapFile(dirName: String): String =
        TODO("Behaviour comes with the issue \"React Native\"")

    fun getSourceMapJson(variantData: AndroidCompactedVariantData): String =
        TODO("Behaviour comes with the issue \"React Native\"")
}

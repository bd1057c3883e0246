package io.embrace.android.gradle.swazzler.plugin.task

import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.apache.commons.lang3.StringUtils
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.tasks.TaskContainer

/**
 * react.gradle's name when the app sets no bundleAssetName.
 */
private const val DEFAULT_BUNDLE_ASSET_NAME = "index.android.bundle"

/**
 * Finds where React Native's build (react.gradle) writes a variant's JS bundle and sourcemap.
 *
 * @param reactExtension the app's `react` extra property, if it is a map
 */
class RnSourcemapPathFinder(private val reactExtension: Map<*, *>?) {

    // react.gradle: `config.bundleAssetName ?: "index.android.bundle"`.
    private val bundleAssetName = reactExtension?.get("bundleAssetName")?.toString() ?: DEFAULT_BUNDLE_ASSET_NAME

    /**
     * The bundle react.gradle writes to `build/generated/assets/react/<variant>/<bundleAssetName>`.
     * The path carries a dependency on the variant's `bundle<Variant>JsAndAssets` task when there is one,
     * so the bundle is written before it is read.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getBundleFile(
        variantName: String,
        tasks: TaskContainer,
        providers: ProviderFactory,
        objects: ObjectFactory
    ): Provider<String> {
        // A relative path, resolved by Gradle against the project directory.
        val bundle = objects.fileCollection().from("build/generated/assets/react/$variantName/$bundleAssetName")
        // "release" gives "bundleReleaseJsAndAssets"; "freeDebug" gives
        // "bundleFreeDebugJsAndAssets".
        val bundleTaskName = "bundle${StringUtils.capitalize(variantName)}JsAndAssets"
        // Checks task names only, so no task is created or configured here; with no such task the
        // path carries no dependency.
        if (tasks.names.contains(bundleTaskName)) {
            // By name, so the dependency is resolved only when Gradle builds the task graph.
            bundle.builtBy(bundleTaskName)
        }
        return GradleCompatibilityHelper.mapToFile(objects, tasks, bundle)
    }

    /**
     * A sourcemap an Embrace React Native setup writes for any variant, relative to the build dir;
     * preferred over React Native's own.
     */
    fun getEmbraceSourcemapFile(): String = "generated/sourcemaps/embrace/$bundleAssetName.map"

    /**
     * The final sourcemap react.gradle writes for a variant, relative to the build dir.
     */
    fun getReactNativeSourcemapFile(dirName: String): String =
        "generated/sourcemaps/react/$dirName/$bundleAssetName.map"

    /**
     * Where the JSON holding the bundle and sourcemap goes, relative to the build dir.
     */
    fun getSourceMapJson(variantData: AndroidCompactedVariantData): String =
        "outputs/embrace/sourcemap/${variantData.dirName}/sourcemap.json"
}

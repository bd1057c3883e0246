/*
 * Reads embrace-config.json with Gson into a private holder whose fields match the file's
 * snake_case keys, then copies them into a VariantConfiguration named and versioned after the
 * variant. The build-type finder is asked first and the default finder only when it finds nothing,
 * so a build type's file wins over the shared one. With no file at all the result is null, and
 * read or parse failures become a SwazzlerException.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import io.embrace.android.gradle.swazzler.SwazzlerException
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.file.Directory

/**
 * Builds a variant's configuration from embrace-config.json: the build type's folder first, then
 * src/main.
 */
internal object VariantConfigurationFileBuildStrategy {

    private class ConfigFile(
        @SerializedName("app_id") val appId: String?,
        @SerializedName("api_token") val apiToken: String?,
        @SerializedName("ndk_enabled") val ndkEnabled: Boolean?,
        @SerializedName("sdk_config") val sdkConfig: JsonElement?,
        @SerializedName("unity") val unity: UnityConfig?
    )

    fun build(variantInfo: AndroidCompactedVariantData, projectDirectory: Directory): VariantConfiguration? {
        /**
         * The first non-null file is used, and the whole build returns null if neither finder
         * finds one.
         */
        val file = VariantBuildTypeConfigurationFileFinder(variantInfo, projectDirectory).findFile()
            ?: DefaultConfigurationFileFinder(projectDirectory).findFile()
            ?: return null
        val config = try {
            // Gson returns null for empty input instead of throwing, and the elvis after the catch
            // turns that null into its own exception.
            Gson().fromJson(file.readText(), ConfigFile::class.java)
        } catch (e: Exception) {
            // Keeps the IO or JSON syntax error as the cause and adds the file path, so the user
            // sees which file failed.
            throw SwazzlerException("Could not read ${file.path}: ${e.message}", e)
        } ?: throw SwazzlerException("${file.path} is empty.")
        /**
         * sdk_config is kept as JSON text. A JSON null counts as absent, while an object such as
         * {"a":1} becomes the string {"a":1}.
         */
        return VariantConfiguration(
            appId = config.appId,
            apiToken = config.apiToken,
            ndkEnabled = config.ndkEnabled,
            sdkConfig = config.sdkConfig?.takeUnless { it.isJsonNull }?.toString(),
            unityConfig = config.unity,
            variantName = variantInfo.name,
            variantVersion = variantInfo.versionName
        )
    }
}

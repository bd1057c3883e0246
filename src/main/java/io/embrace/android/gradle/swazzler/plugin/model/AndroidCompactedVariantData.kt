package io.embrace.android.gradle.swazzler.plugin.model

import com.android.build.gradle.api.ApplicationVariant
import java.io.Serializable

/**
 * What the plugin needs of an Android variant, in a form that can be a task input.
 */
data class AndroidCompactedVariantData(
    val name: String,
    val flavorName: String,
    val buildTypeName: String,
    val versionName: String?,
    val dirName: String,
    val isBuildTypeDebuggable: Boolean
) : Serializable {
    companion object {
        @JvmStatic
        fun from(variant: ApplicationVariant) = AndroidCompactedVariantData(
            name = variant.name,
            flavorName = variant.flavorName ?: "",
            buildTypeName = variant.buildType.name,
            versionName = variant.versionName,
            dirName = variant.dirName,
            isBuildTypeDebuggable = variant.buildType.isDebuggable
        )
    }
}

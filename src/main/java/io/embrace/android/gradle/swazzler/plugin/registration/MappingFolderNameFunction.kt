package io.embrace.android.gradle.swazzler.plugin.registration

import java.util.function.BiFunction

/**
 * Lets you get mapping folder name by the variant properties.
 */
internal object MappingFolderNameFunction : BiFunction<String?, String?, String?> {
    /**
     * With no flavor the build type alone is the folder, e.g. "release"; otherwise it is
     * "flavor/buildType", e.g. "free/release". A null build type with a flavor yields "free/null".
     */
    override fun apply(flavorName: String?, buildTypeName: String?): String? {
        return when {
            flavorName.isNullOrEmpty() -> buildTypeName
            else -> "$flavorName/$buildTypeName"
        }
    }
}

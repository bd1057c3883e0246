package io.embrace.android.gradle.swazzler.plugin.registration

import org.gradle.api.Transformer

/**
 * Lets you transform file path to native mapping file.
 */
internal object MappingPathTransformer : Transformer<String, String> {
    override fun transform(folderName: String): String {
        // The result is resolved under the build directory, e.g. "free/debug" gives
        // build/outputs/embrace/native/mapping/free/debug.
        return "outputs/embrace/native/mapping/$folderName"
    }
}

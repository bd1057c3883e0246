package io.embrace.android.gradle.swazzler.plugin.buildid

/**
 * Generate per variant build IDs.
 */
internal interface BuildIdProvider {

    /**
     * Registering a variant is only a lookup, so it never replaces an ID that already exists.
     */
    fun addBuildIdFor(variantName: String) {
        // Call getBuildIdFor to populate map so we will know all variants
        getBuildIdFor(variantName)
    }

    /**
     * Returns the same ID on every call for a given variant.
     */
    fun getBuildIdFor(variantName: String): String

    fun getAllBuildIds(): Map<String, String>
}

package io.embrace.android.gradle.swazzler.network

/**
 * The symbol store's endpoints, by their path below the base URL.
 */
enum class EmbraceEndpoint(val url: String) {
    /**
     * Each path starts with "/" so that it follows the base URL directly.
     */
    PROGUARD("/v2/store/proguard"),
    SOURCE_MAP("/v2/store/sourcemap"),
    NDK("/v2/store/ndk"),
    BUILD_DATA("/v2/store/build-data"),
    BUILD_TASKS("/v2/store/build-tasks")
}

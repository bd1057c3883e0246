package io.embrace.android.gradle.swazzler.service.sentry

/**
 * Data class for storing information for tagging Sentry events with variant-specific info.
 */
data class SentryVariantData(
    val variantName: String,
    val appId: String,
    val apiToken: String,
)

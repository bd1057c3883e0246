@file:JvmName("ConfigKt")

package io.embrace.android.gradle.swazzler.config

internal const val DEFAULT_SYMBOL_STORE_HOST_URL = "https://dsym-store.emb-api.com"
internal const val DEFAULT_SWAZZLER_METHOD_SUFFIX = "\$swazzle"

/**
 * Prepends "https://" when the host has neither an http nor an https scheme.
 */
fun getBaseUrl(symbolStoreHostUrl: String): String {
    return if (!symbolStoreHostUrl.startsWith("http://") && !symbolStoreHostUrl.startsWith("https://")) {
        "https://$symbolStoreHostUrl"
    } else {
        symbolStoreHostUrl
    }
}

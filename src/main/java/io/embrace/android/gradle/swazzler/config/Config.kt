/*
 * Resolves the symbol store host and the swazzle method suffix, using built-in defaults when a
 * supplied value is null or empty; getBaseUrl separately makes sure a host string carries a URL
 * scheme.
 */
@file:JvmName("ConfigKt")

package io.embrace.android.gradle.swazzler.config

internal const val DEFAULT_SYMBOL_STORE_HOST_URL = "https://dsym-store.emb-api.com"
/**
 * The backslash keeps the dollar sign literal instead of starting a string template.
 */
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

class Config(
    symbolStoreHostUrlArg: String? = null,
    swazzlerMethodSuffixArg: String? = null
) {

    val symbolStoreHostUrl = symbolStoreHostUrlArg.let {
        // An empty string counts as absent, so Config("") ends up with the same host as Config().
        if (it.isNullOrEmpty()) {
            DEFAULT_SYMBOL_STORE_HOST_URL
        } else {
            it
        }
    }
    val swazzlerMethodSuffix = swazzlerMethodSuffixArg.let {
        if (it.isNullOrEmpty()) {
            DEFAULT_SWAZZLER_METHOD_SUFFIX
        } else {
            it
        }
    }
}

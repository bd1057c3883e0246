package io.embrace.android.gradle.swazzler.util

/**
 * Returns the value, or fails with a message naming what was missing.
 */
fun <T> checkNotNull(value: T?, name: String = "value"): T =
    value ?: throw IllegalStateException("Required $name was null.")

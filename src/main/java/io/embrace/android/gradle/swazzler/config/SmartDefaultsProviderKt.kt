@file:JvmName("SmartDefaultsProviderKt")

package io.embrace.android.gradle.swazzler.config

/**
 * Fallbacks used when no project-specific smart default applies; each is false.
 */
internal const val NDK_ENABLED_DEFAULT = false
internal const val ENCODE_EXTRACTED_FILE_NAMES = false
internal const val DISABLE_DEPENDENCY_INJECTION_DEFAULT = false

package io.embrace.android.gradle.swazzler.util

/**
 * Reads system properties and environment variables; open so tests can supply their own.
 */
open class SystemWrapper {
    /**
     * Null when the property is not set; the same holds for getenv.
     */
    open fun getProperty(name: String): String? = System.getProperty(name)

    open fun getenv(name: String): String? = System.getenv(name)
}

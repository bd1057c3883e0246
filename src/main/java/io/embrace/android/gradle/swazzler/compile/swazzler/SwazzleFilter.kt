package io.embrace.android.gradle.swazzler.compile.swazzler

import java.io.Serializable

/**
 * Decides which names are left alone: a name is skipped when it equals an entry of the skip list
 * or lies below it (an entry "com.squareup.moshi" skips "com.squareup.moshi.Moshi").
 */
data class SwazzleFilter(val skipList: List<String>, val kind: Kind) : Serializable {

    enum class Kind { CLASS }

    fun shouldSkip(name: String): Boolean {
        // Accepts internal names as well as dotted ones: "a/b/C" is checked as "a.b.C".
        val dotted = name.replace('/', '.')
        // An entry "a.B" also skips the nested class "a.B$C". A mere prefix match such as "a.Bx"
        // is not skipped.
        return skipList.any { entry ->
            dotted == entry || dotted.startsWith("$entry.") || dotted.startsWith("$entry$")
        }
    }
}

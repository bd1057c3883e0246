/*
 * Holds the two media types used for request bodies: plain text, and JSON in UTF-8.
 */
package io.embrace.android.gradle.swazzler.constant

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

object HttpConstants {
    @JvmField
    val MEDIA_TYPE_TEXT_PLAIN: MediaType = "text/plain".toMediaType()

    @JvmField
    val MEDIA_TYPE_JSON: MediaType = "application/json; charset=utf-8".toMediaType()
}

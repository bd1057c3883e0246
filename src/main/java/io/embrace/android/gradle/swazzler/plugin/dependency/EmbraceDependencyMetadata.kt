/*
 * Holds the Maven coordinates of the Embrace SDK and its add-ons, plus the group and artifact ids
 * of the third-party libraries that trigger each add-on. A sealed class lets its four data
 * subclasses share the io.embrace group and the coordinate formatting. Only Core has a default
 * version; the add-on subclasses must always be given a version explicitly.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import wellenia.BuildConfig

private const val EMBRACE_SDK_GROUP = "io.embrace"
private const val EMBRACE_CORE_SDK_NAME = "embrace-android-sdk"
private const val EMBRACE_OKHTTP_NAME = "embrace-android-okhttp3"
private const val EMBRACE_VOLLEY_NAME = "embrace-android-volley"
private const val EMBRACE_FCM_NAME = "embrace-android-fcm"

/**
 * Third-party coordinates that strategies watch for; for example, the FCM registrar joins its
 * group and artifact ids as "com.google.firebase:firebase-messaging".
 */
internal const val VOLLEY_ARTIFACT_ID = "volley"
internal const val VOLLEY_GROUP_ID = "com.android.volley"

internal const val OKHTTP3_ARTIFACT_ID = "okhttp"
internal const val OKHTTP3_GROUP_ID = "com.squareup.okhttp3"

internal const val FCM_ARTIFACT_ID = "firebase-messaging"
internal const val FCM_GROUP_ID = "com.google.firebase"

/**
 * The version is open so each data subclass can override it as its own constructor property and
 * pass it back up to this base class.
 */
internal sealed class EmbraceDependencyMetadata(
    val artefact: String,
    val group: String,
    open val version: String
) {
    /**
     * For example, Okhttp("5.1.0") yields "io.embrace:embrace-android-okhttp3:5.1.0".
     */
    fun gradleShortNomenclature() = "$group:$artefact:$version"

    private companion object {
        /**
         * Core SDK version installed when the app doesn't declare one.
         */
        const val defaultCoreSdkFallbackVersion: String = BuildConfig.VERSION
    }

    /**
     * A no-argument Core is used both to install the default core SDK and, during lookup, only for
     * its group and artefact.
     */
    data class Core(override val version: String = defaultCoreSdkFallbackVersion) :
        EmbraceDependencyMetadata(
            artefact = EMBRACE_CORE_SDK_NAME,
            group = EMBRACE_SDK_GROUP,
            version = version
        )

    data class Fcm(override val version: String) :
        EmbraceDependencyMetadata(
            artefact = EMBRACE_FCM_NAME,
            group = EMBRACE_SDK_GROUP,
            version = version
        )

    data class Okhttp(override val version: String) :
        EmbraceDependencyMetadata(
            artefact = EMBRACE_OKHTTP_NAME,
            group = EMBRACE_SDK_GROUP,
            version = version
        )

    data class Volley(override val version: String) :
        EmbraceDependencyMetadata(
            artefact = EMBRACE_VOLLEY_NAME,
            group = EMBRACE_SDK_GROUP,
            version = version
        )
}

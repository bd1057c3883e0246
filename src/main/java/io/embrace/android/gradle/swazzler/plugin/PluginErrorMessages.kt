/*
 * Builds the texts shown when the app id or API token is missing or is refused.
 */
package io.embrace.android.gradle.swazzler.plugin

/**
 * Messages shown to the user when the plugin's configuration is incomplete or refused.
 */
object PluginErrorMessages {
    @JvmStatic
    fun getNotSetAppIdError(): String =
        "No Embrace app id was found. Set app_id in embrace-config.json or appId in the embrace { } block."

    @JvmStatic
    fun getNotSetApiTokenError(): String =
        "No Embrace API token was found. Set api_token in embrace-config.json or apiToken in the embrace { } block."

    /**
     * Shows only the first four characters of the token; take returns the whole string when it is
     * shorter, and a null token prints as null.
     */
    @JvmStatic
    fun getInvalidApiTokenError(appId: String?, apiToken: String?): String =
        "The Embrace API token was refused for app id $appId (token starting with " +
            "${apiToken?.take(4)}). Check that api_token belongs to this app."
}

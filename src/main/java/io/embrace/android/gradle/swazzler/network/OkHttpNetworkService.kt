/*
 * Builds a JSON POST to the base URL joined with the endpoint path, sends it synchronously, and
 * reports whether the server answered with a success status.
 */
package io.embrace.android.gradle.swazzler.network

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.constant.HttpConstants
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

const val HEADER_APP_ID = "X-EM-AID"

/**
 * [NetworkService] on OkHttp. Failures are logged, never thrown; with muted logs they are logged
 * at debug level only.
 */
class OkHttpNetworkService(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val muteLogs: Boolean
) : NetworkService {

    private val logger = Logger.newLogger(OkHttpNetworkService::class.java)

    override fun postJson(endpoint: EmbraceEndpoint, json: String, appId: String?): Boolean {
        // The base URL and endpoint path are joined as they are, so any separating slash has to
        // come from one of them; the app id header is added only when appId is non-null.
        val request = Request.Builder()
            .url(baseUrl + endpoint.url)
            .apply { if (appId != null) header(HEADER_APP_ID, appId) }
            .post(json.toRequestBody(HttpConstants.MEDIA_TYPE_JSON))
            .build()
        return try {
            // use closes the response on both the success and the non-success path, so the
            // connection is released after the status is read.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    log("Request to ${endpoint.url} failed with status ${response.code}")
                }
                response.isSuccessful
            }
        } catch (e: Exception) {
            log("Request to ${endpoint.url} failed: ${e.message}")
            false
        }
    }

    private fun log(message: String) = if (muteLogs) logger.debug(message) else logger.warn(message)
}

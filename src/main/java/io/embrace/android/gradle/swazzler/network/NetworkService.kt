package io.embrace.android.gradle.swazzler.network

/**
 * Sends JSON to the symbol store.
 */
interface NetworkService {
    /**
     * Posts the JSON body to the endpoint; returns whether the store accepted it.
     */
    fun postJson(endpoint: EmbraceEndpoint, json: String, appId: String?): Boolean
}

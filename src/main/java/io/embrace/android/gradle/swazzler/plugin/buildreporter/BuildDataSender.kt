package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.NetworkService

/**
 * Sends build data to the backend as JSON, under the app id of the first variant that has one.
 */
class BuildDataSender(
    private val networkService: NetworkService,
    private val gson: Gson
) {
    fun sendStaticData(staticData: BuildStaticData): Boolean =
        networkService.postJson(EmbraceEndpoint.BUILD_DATA, gson.toJson(staticData), staticData.appId())

    /**
     * Sends the results of the build's tasks, by task path, under the static data's request id.
     */
    internal fun sendTaskResults(staticData: BuildStaticData, results: Map<String, TaskMetadataResult>): Boolean {
        // The request id ties these results to the static data sent earlier.
        val body = mapOf("metadataRequestId" to staticData.metadataRequestId, "tasks" to results)
        return networkService.postJson(EmbraceEndpoint.BUILD_TASKS, gson.toJson(body), staticData.appId())
    }

    /**
     * Null when no variant has an app id; postJson then receives null.
     */
    private fun BuildStaticData.appId() = buildVariants.firstNotNullOfOrNull { it.appId }
}

/*
 * Gives tasks shared access to one HTTP client, the plugin Config, a Gson instance and a
 * BuildDataSender, plus a teardown hook.
 */
package io.embrace.android.gradle.swazzler.di

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildDataSender
import okhttp3.OkHttpClient

interface DependencyInjectionProvider {
    fun getOkHttpClient(): OkHttpClient
    fun getConfig(): Config
    fun getGson(): Gson
    fun getBuildDataSender(): BuildDataSender
    fun tearDown()
}

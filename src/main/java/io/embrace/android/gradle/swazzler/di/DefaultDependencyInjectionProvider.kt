/*
 * Builds and caches the plugin's shared services from a list of parameter objects. Parameters are
 * indexed by class when the provider is constructed, and every other service is created lazily on
 * first use and then reused. Asking for the BuildDataSender pulls in the whole chain: the Config
 * (taken from ConfigParams if one was given), the base OkHttp client, a copy of that client with a
 * short call timeout, a log-muted network service on that copy, and Gson.
 */
package io.embrace.android.gradle.swazzler.di

import com.google.common.annotations.VisibleForTesting
import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.getBaseUrl
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.network.OkHttpNetworkService
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildDataSender
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Seconds allowed for writing a request body on the base client; the quick client inherits it.
 */
private const val NETWORK_WRITE_TIMEOUT_SECONDS = 60L
/**
 * Milliseconds, so the quick client caps each whole call at 3 seconds.
 */
private const val SHORT_NETWORK_CALL_TIMEOUT = 3_000L

open class DefaultDependencyInjectionProvider(
    vararg params: DependencyInjectionParams
) : DependencyInjectionProvider {

    override fun tearDown() {
    }

    private val logger = Logger.newLogger(DefaultDependencyInjectionProvider::class.java)

    private val _okhttpClient: OkHttpClient by lazy {
        initializeOkHttpClient()
    }

    /**
     * Derived from _okhttpClient, so it shares that client's settings and any override of
     * initializeOkHttpClient.
     */
    private val _okHttpClientQuickResponsive: OkHttpClient by lazy {
        initializeOkHttpClientQuickResponsive()
    }

    /**
     * Filled during construction, unlike the lazy services, so initializeConfig can read it
     * whenever _config is first touched.
     */
    private val _paramsMap: Map<String, DependencyInjectionParams> =
        initializeParameters(params = params)

    private val _buildDataSender:BuildDataSender by lazy {
        initializeBuildDataSender()
    }

    private val _networkServiceLogMuted: NetworkService by lazy {
        initializeNetworkService(configuration = _config, muteLogs = true)
    }

    private val _gson: Gson by lazy {
        initializeGson()
    }

    private val _config: Config by lazy {
        initializeConfig()
    }

    override fun getOkHttpClient() = _okhttpClient

    override fun getConfig(): Config {
        return _config
    }

    override fun getGson(): Gson {
        return _gson
    }

    override fun getBuildDataSender(): BuildDataSender {
        return _buildDataSender
    }

    @VisibleForTesting
    protected open fun initializeOkHttpClient(): OkHttpClient {
        val okHttpClient = OkHttpClient()
        val okHttpClientBuilder = okHttpClient.newBuilder()
        okHttpClientBuilder.writeTimeout(NETWORK_WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)

        return okHttpClientBuilder.build()
    }

    private fun initializeGson(): Gson {
        return Gson()
    }

    @VisibleForTesting
    protected fun initializeConfig(): Config {
        logger.debug("Initializing Config")
        // The key matches the one built in initializeParameters, e.g. "class
        // io.embrace.android.gradle.swazzler.di.ConfigParams"; with no ConfigParams given, Config
        // is built with its defaults.
        val configParam = _paramsMap[ConfigParams::class.java.kotlin.toString()]
        return if (configParam == null) {
            Config()
        }else {
            logger.debug("Replacing host with:" + configParam)
            Config(symbolStoreHostUrlArg =(configParam as ConfigParams).symbolStoreHostUrl)
        }
    }

    @VisibleForTesting
    protected fun initializeParameters(vararg params: DependencyInjectionParams) : Map<String, DependencyInjectionParams> {
        val temporaryMap = mutableMapOf<String,DependencyInjectionParams>()
        // Keyed by the runtime class name, so a second parameter of the same class replaces the
        // first.
        params.forEach{param ->
            temporaryMap.put(param::class.java.kotlin.toString(), param)
        }

        return temporaryMap;
    }

    @VisibleForTesting
    protected fun initializeBuildDataSender(): BuildDataSender {
        return BuildDataSender(_networkServiceLogMuted, _gson)
    }

    @VisibleForTesting
    protected fun initializeNetworkService(configuration: Config, muteLogs: Boolean = false): OkHttpNetworkService {
        // Uses the quick client, so build data calls are bounded by the short call timeout.
        return OkHttpNetworkService(_okHttpClientQuickResponsive,
            getBaseUrl(configuration.symbolStoreHostUrl), muteLogs)
    }

    @VisibleForTesting
    protected fun initializeOkHttpClientQuickResponsive(): OkHttpClient {
        val okHttpClientBuilder = _okhttpClient.newBuilder()
        okHttpClientBuilder.callTimeout(Duration.ofMillis(SHORT_NETWORK_CALL_TIMEOUT))
        return okHttpClientBuilder.build()
    }
}

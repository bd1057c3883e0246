/*
 * Reports plugin errors and diagnostics to Sentry through the global Sentry client, which is
 * configured once in the constructor. Construction starts the client and sets Gradle and AGP
 * version tags. Later calls add build-wide and per-variant tags, breadcrumbs, captured exceptions
 * and standalone events, all on the same process-wide Sentry state. close shuts the client down,
 * so it belongs after the last report.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.protocol.Message
import org.gradle.util.GradleVersion
import wellenia.BuildConfig

class DefaultSentryLogger : SentryLogger {

    private val logger: Logger<Any> = Logger.newLogger(DefaultSentryLogger::class.java)

    init {
        // Sentry.init sets up the process-wide client that every static Sentry call in this class
        // then uses.
        Sentry.init { options ->
            options.dsn = DSN
            // Marks stack frames from io.embrace packages as in-app, so Sentry treats them as the
            // plugin's own code.
            options.addInAppInclude("io.embrace")
            options.environment = BuildConfig.ENV
            // Closing or flushing waits up to 5000 ms for pending events to be sent.
            options.flushTimeoutMillis = FLUSH_TIMEOUT_MS
            options.release = BuildConfig.VERSION
            options.tracesSampleRate = 1.00 // capture 100% of transactions.
        }

        // GradleVersion.current() is passed as an object; addTag stores its toString().
        addTag(SENTRY_TAG_GRADLE_VERSION, GradleVersion.current())
        addTag(SENTRY_TAG_AGP_VERSION, AgpVersion.CURRENT.version.toString())
    }

    /**
     * Adds build-scoped data to the list of Sentry tags.
     * These are specific to the environment that Swazzler is running in
     * and do not change between variants.
     */
    override fun addStaticDataTags(buildStaticData: BuildStaticData) {
        // Any failure while reading the build data is logged as a warning and swallowed. Tags set
        // before the failing one stay, and those after it are skipped.
        try {
            addTag("build_cache_enabled", buildStaticData.isGradleBuildCacheEnabled)
            addTag("agp_cache_enabled", buildStaticData.isAgpBuildCacheEnabled)
            addTag("config_cache_enabled", buildStaticData.isConfigurationCacheEnabled)
            addTag("gradle_command", buildStaticData.commandsForReproducing)
            addTag("parallel_exec_enabled", buildStaticData.isParallelExecutionEnabled)
            addTag("jvm_args", buildStaticData.jvmArguments)
            addTag("operating_system", buildStaticData.operatingSystem)
            addTag("build_env", buildStaticData.buildEnvironment)

            addTag("jre_version", buildStaticData.jreVersion)
            addTag("jdk_version", buildStaticData.jdkVersion)
        } catch (exc: Throwable) {
            logger.warn("Failed to set static data on Sentry, continuing...", exc)
        }
    }

    /**
     * Adds tags that are specific the build variant they are from.
     */
    override fun setAppSentryTags(apiToken: String, appId: String, variant: String) {
        // Keeps the first 8 characters and appends 24 asterisks, so a 32-character token becomes
        // its first 8 characters plus the mask. A token shorter than 8 characters makes substring
        // throw StringIndexOutOfBoundsException.
        val obfuscatedApiToken = apiToken.substring(0, OBFUSCATION_START_INDEX) +
                "************************"
        // Keys carry the variant name, such as api-token-release, so tags from several variants
        // can sit side by side in one scope.
        addTag("$SENTRY_TAG_API_TOKEN-$variant", obfuscatedApiToken)
        addTag("$SENTRY_TAG_APP_ID-$variant", appId)
    }

    /**
     * Synchronized on this instance, so concurrent tag writes through one logger are serialised.
     * Blank keys are ignored without notice.
     */
    @Synchronized
    private fun addTag(key: String, value: Any): Unit =
        if (key.isNotBlank()) {
            Sentry.setTag(key, value.toString())
        } else {
            Unit
        }

    @Synchronized
    override fun addBreadcrumb(message: String): Unit = Sentry.addBreadcrumb(message)

    @Synchronized
    override fun sendException(throwable: Throwable) {
        // An Exception raised by the Sentry client is logged and does not reach the caller.
        try {
            Sentry.captureException(throwable)
        } catch (e: Exception) {
            logger.error("An exception was thrown by the Sentry client while attempting to send an exception.", e)
        }
    }

    /**
     * Unlike the scope tags set above, these tags attach to this one event only, and this method
     * is not synchronized.
     */
    override fun sendEvent(
        level: SentryLevel,
        message: String,
        appId: String,
        swazzlerVersion: String,
        variant: String
    ) {
        val event = SentryEvent()
        val eventMessage = Message()
        eventMessage.message = message
        event.message = eventMessage
        event.level = level
        event.setTag(SENTRY_TAG_APP_ID, appId)
        event.setTag(SENTRY_TAG_SWAZZLE_VERSION, swazzlerVersion)
        event.setTag(SENTRY_TAG_VARIANT, variant)
        Sentry.captureEvent(event)
    }

    override fun close() {
        Sentry.close()
    }
}

private const val SENTRY_TAG_APP_ID = "app-id"
private const val SENTRY_TAG_API_TOKEN = "api-token"
private const val SENTRY_TAG_GRADLE_VERSION = "gradle-version"
private const val SENTRY_TAG_AGP_VERSION = "gradle-plugin-version"
private const val SENTRY_TAG_SWAZZLE_VERSION = "swazzle-version"
private const val SENTRY_TAG_VARIANT = "variant"
private const val DSN = "https://YOUR_SENTRY_KEY@sentry.example/41"
private const val FLUSH_TIMEOUT_MS = 5000L
/**
 * Number of leading API token characters that setAppSentryTags leaves unmasked.
 */
private const val OBFUSCATION_START_INDEX = 8

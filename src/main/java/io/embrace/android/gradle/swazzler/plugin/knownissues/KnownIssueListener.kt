package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.Logger

/**
 * A build failure that a library is known to cause with swazzled classes, and what the user can do.
 */
abstract class KnownIssueListener(val name: String) {

    private val logger = Logger.newLogger(KnownIssueListener::class.java)
    /**
     * Null until setOriginalStacktrace is called; performAction then prints an empty failure.
     */
    private var originalStacktrace: String? = null

    /**
     * Called on every message in the failure's cause chain; the first message that matches is the
     * one reported.
     */
    abstract fun isKnownIssue(description: String): Boolean

    /** What the user can do about it. */
    protected abstract val workaround: String

    fun setOriginalStacktrace(stacktrace: String) {
        originalStacktrace = stacktrace
    }

    /**
     * Only logs a warning; the build's outcome stays as it is.
     */
    fun performAction() {
        logger.warn(
            "The build failed with the known issue $name.\n$workaround\n" +
                "Original failure:\n${originalStacktrace.orEmpty()}"
        )
    }
}

/**
 * Moshi's generated adapters fail to compile or load when their classes are swazzled.
 */
class MoshiIssue : KnownIssueListener("Moshi") {
    /**
     * A plain, case-sensitive substring match on the message.
     */
    override fun isKnownIssue(description: String) =
        description.contains("com.squareup.moshi") || description.contains("JsonClass(generateAdapter")

    /**
     * Written in Groovy build-script syntax.
     */
    override val workaround =
        "Skip Moshi's classes in the build script: swazzler { classSkipList = [\"com.squareup.moshi\"] }"
}

/**
 * IronSource's SDK fails the dex step when its web view classes are swazzled.
 */
class IronSourceIssue : KnownIssueListener("IronSource") {
    override fun isKnownIssue(description: String) =
        description.contains("com.ironsource")

    override val workaround =
        "Skip IronSource's classes in the build script: swazzler { classSkipList = [\"com.ironsource\"] }"
}

/*
 * Registers ASM bytecode instrumentation for every Android variant. It reads its parameters from
 * the swazzler extension through providers, so the values are computed when the transform needs
 * them rather than when this function runs. A SentryLoggerExtension must already be on the
 * project. For each variant, the code sets the frames mode, configures the transform parameters,
 * and then registers a handler for the known Moshi issue. A reflection failure from the transform
 * setup is logged as a warning and sent to the sentry logger, and the build is not failed.
 */
@file:JvmName("AsmTasks")

package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.Variant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.getInstrumentationScope
import io.embrace.android.gradle.swazzler.plugin.getLogLevel
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesAction
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesBuildService
import io.embrace.android.gradle.swazzler.plugin.knownissues.MoshiIssue
import io.embrace.android.gradle.swazzler.plugin.knownissues.registerKnownIssueBuildService
import io.embrace.android.gradle.swazzler.service.sentry.SentryLoggerExtension
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Project

@Suppress("Deprecation", "UnstableApiUsage")
fun registerAsmTasks(
    project: Project,
    swazzlerExtension: SwazzlerExtension
) {
    // Fails fast if the SentryLoggerExtension was not added before this runs.
    val sentryLoggerExtension = checkNotNull(project.extensions.findByType(SentryLoggerExtension::class.java))
    // The sentry logger is resolved once here, before any variant callback runs, and is reused by
    // the catch block below.
    val sentryLogger = sentryLoggerExtension.sentryLogger.get()
    // A null scope from the project falls back to ALL, so instrumentation then covers dependencies
    // as well as the project's own classes.
    val scope =
        project.getInstrumentationScope() ?: InstrumentationScope.ALL
    project.logger.debug("ASM scope=${scope.name}")
    // This callback runs once per variant, so every step below is repeated for each variant.
    AsmCompatibilityHelper.registerAsmFactory(project) { variant: Variant ->
        project.logger.info("Registered ASM task for ${variant.name} with scope=${scope.name}")
        // Frames are recomputed only for methods that the transform changes, not for every class
        // it visits.
        AsmCompatibilityHelper.setAsmFramesComputationMode(
            variant,
            FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS
        )
        project.logger.debug(
            "Asm frames computation mode successfully set to=${FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS}"
        )
        // The Moshi handler registration is inside this try, so it is skipped when
        // transformClassesWith throws the reflection exception.
        try {
            AsmCompatibilityHelper.transformClassesWith(
                variant,
                scope,
                project
            ) { params ->
                project.logger.debug("Configuring ASM instrumentation")
                // The log level name is read inside a provider, so it is looked up lazily when the
                // parameter is queried.
                params.logLevel.set(
                    project.provider {
                        val levelName: String? = project.getLogLevel()
                        var logLevel = Logger.EmbraceLogLevel.forName(levelName)
                        // An unknown or missing name leaves forName returning null. Here it falls
                        // back to DEFAULT, and only this fallback case is logged.
                        if (logLevel == null) {
                            logLevel = Logger.EmbraceLogLevel.DEFAULT
                            project.logger.debug("ASM config logLevel: ${logLevel.name}")
                        }
                        logLevel
                    }
                )
                // Swazzling is decided per variant name, so a variant such as "debug" can be
                // disabled while "release" stays enabled.
                params.disabled.set(
                    project.provider {
                        val disabled =
                            swazzlerExtension.isSwazzlingDisabled(variant.name)
                        project.logger.debug(
                            "Swazzling {} for variant={}",
                            if (disabled) "disabled" else "enabled", variant.name
                        )
                        disabled
                    }
                )
                // map keeps the filter lazy. The filter is rebuilt from the current skip list, of
                // kind CLASS, whenever the value is resolved.
                params.swazzleFilter.set(
                    swazzlerExtension.classSkipList.map { skipList ->
                        val swazzleFilter =
                            SwazzleFilter(skipList, SwazzleFilter.Kind.CLASS)
                        project.logger.debug(
                            "ASM config classSkipList: ${swazzleFilter.skipList.joinToString(",")}"
                        )
                        swazzleFilter
                    }
                )
                params.invalidate.set(
                    swazzlerExtension.forceIncrementalOverwrite.map { invalidate ->
                        project.logger.debug("ASM config invalidate: $invalidate")
                        // When forceIncrementalOverwrite is true, the parameter gets the current
                        // time in milliseconds, which changes on every build. When it is false,
                        // the parameter is always -1, so it stays the same across builds.
                        if (invalidate) System.currentTimeMillis() else -1L
                    }
                )
                // The instrumentation flags are passed straight through as providers, with no
                // defaults or logging added here.
                params.shouldInstrumentFirebaseMessaging.set(swazzlerExtension.instrumentFirebaseMessaging)
                params.shouldInstrumentWebview.set(swazzlerExtension.instrumentWebview)
                params.shouldInstrumentOkHttp.set(swazzlerExtension.instrumentOkHttp)
                params.shouldInstrumentVolley.set(swazzlerExtension.instrumentVolley)
                params.shouldInstrumentOnLongClick.set(swazzlerExtension.instrumentOnLongClick)
                params.shouldInstrumentOnClick.set(swazzlerExtension.instrumentOnClick)
            }
            project.logger.debug("Asm transformClassesWith successfully called.")

            // Register handling for the known Moshi issue.
            try {
                // This uses the same compatibility check as the dependency injection setup. Older
                // Gradle versions fall back to a buildFinished listener.
                if (GradleCompatibilityHelper.isBuildServiceSupported()) {
                    project.registerKnownIssueBuildService(KnownIssuesBuildService.KnownIssueType.MOSHI)
                } else {
                    project.gradle.buildFinished(KnownIssuesAction(MoshiIssue()))
                }
            } catch (t: Throwable) {
                // Failures here are only logged so that they don't break the build.
                project.logger.debug(
                    "An exception was thrown while registering for buildFinished for known issues",
                    t
                )
            }
        } catch (e: TransformClassesWithReflectionException) {
            // The build continues after this. The exception is not rethrown; it is only logged and
            // reported.
            project.logger.warn(
                "There was a reflection issue while performing ASM bytecode transformation.\nThis shouldn't affect build output.",
                e
            )
            sentryLogger.sendException(e)
        }
    }
}

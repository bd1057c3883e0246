package io.embrace.android.gradle.swazzler.plugin.task

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.service.sentry.SentryVariantData
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * Returns a task reference to the created task.  This is a convenience method that will call a
 * configuration action automatically.  This method will also register the task's set up with the
 * test checkpoints.
 *
 * @receiver Gradle Project reference
 * @param name name of the task to create
 * @param taskClass class reference for the task
 * @param variant particular build variant to apply to
 * @param sentryVariantData additional sentry data for this variant.
 * @param configurationAction configuration code passed on to the task.  Defaults to no-ops.
 * @return task provider for the task created.
 */
fun <T : GradleTask> Project.registerTask(
    name: String,
    taskClass: Class<T>,
    variant: ApplicationVariant,
    sentryVariantData: Provider<SentryVariantData>,
    configurationAction: Action<T>? = null
): TaskProvider<T> {
    // The variant name is capitalized and appended, so "upload" with variant "release" becomes
    // "uploadRelease".
    val qualifiedTaskName = "$name${variant.name.capitalize()}"
    logger.info("Registering task=${qualifiedTaskName}")

    // Fails with IllegalStateException if the test checkpoints extension was not added to the
    // project before this call.
    val testCheckpoints =
        checkNotNull(extensions.findByType(TestCheckpointsExtension::class.java))
            .testCheckpoints.get()

    // The block runs lazily, only when Gradle realizes the task, so init and the configured
    // checkpoint happen then, not at registration.
    val taskProvider = tasks.register(qualifiedTaskName, taskClass) { task ->
        logger.info("Task=${qualifiedTaskName} has been realized.")
        task.init(
            AndroidCompactedVariantData.from(variant),
            sentryVariantData,
            configurationAction
        )
        testCheckpoints.configured(qualifiedTaskName)
        logger.debug("Task=${qualifiedTaskName} configured.")
    }
    // Runs eagerly at registration, so a task that is never realized is recorded as registered but
    // never as configured.
    testCheckpoints.registered(qualifiedTaskName)
    logger.debug("Task=${qualifiedTaskName} registered.")
    return taskProvider
}

package io.embrace.android.gradle.swazzler.testcheckpoints

import io.embrace.android.gradle.swazzler.service.sentry.ProvidedTestCheckpoints
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import java.util.concurrent.Callable
import org.gradle.api.Project
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider

internal class SetupTestCheckpoints {

    /**
     * Create and setup [SwazzlerTestCheckPoints] to be used by the Swazzler Gradle Plugin.
     * Adds the Test Checkpoints implementation to available Gradle Extensions.
     * The [ProvidedTestCheckpoints.delegate] will either be the full-implementation of test checkpoints or a no-op one, depending on if test checkpoints are enabled or not.
     * It may also be a build service provider, when build services are supported.
     *
     * @param project the Gradle [Project]
     * @param rootProjectDir the base project dir, where the test-checkpoints results file will be created
     * @param isTestCheckpointsEnabled whether test checkpoints is enabled or not
     * @return a createdness-ensured [SwazzlerTestCheckPoints]
     */
    operator fun invoke(project: Project, rootProjectDir: Directory, isTestCheckpointsEnabled: Boolean): SwazzlerTestCheckPoints {
        // create the test checkpoints holder (provider) for the plugin
        val testCheckpoints = getTestCheckpoints(project, rootProjectDir, isTestCheckpointsEnabled)

        // for every [TestCheckpointsAwareTask] configure it to use the test checkpoints holder (provider)
        configureTestCheckpointsTasks(project, testCheckpoints)

        // add the test checkpoints provider as a Gradle extension
        setTestCheckpointsExtension(project, testCheckpoints)

        return testCheckpoints
    }

    /**
     * Creates the [ProvidedTestCheckpoints] to be used by the Swazzler Gradle plugin.
     * It provides a reference to the [SwazzlerTestCheckPoints], which may either be [DefaultTestCheckpoints], or [NoOpTestCheckpoints].
     * The reference comes from a build service provider when build services are supported, otherwise from a plain project provider.
     *
     * @param project the Gradle [Project]
     * @param rootProjectDir the base project dir, where the test-checkpoints results file will be created
     * @param isTestCheckpointsEnabled whether test checkpoints is enabled or not
     * @return a test checkpoints provider
     */
    private fun getTestCheckpoints(project: Project, rootProjectDir: Directory, isTestCheckpointsEnabled: Boolean): ProvidedTestCheckpoints {
        // The provider is read at configuration time, so it must stay valid before the task graph
        // runs.
        val testCheckpoints: Provider<out SwazzlerTestCheckPoints> = GradleCompatibilityHelper.forUseAtConfigurationTime(
            // build-services are not available in every supported Gradle version, so check before using them
            if(GradleCompatibilityHelper.isBuildServiceSupported()) {
                // Registered under the class name, so every project in the build shares one
                // service and one results file.
                generateBuildServiceProvider(project, rootProjectDir, isTestCheckpointsEnabled)
            } else {
                generateDefaultProvider(project, rootProjectDir, isTestCheckpointsEnabled)
            }
        )

        return ProvidedTestCheckpoints(testCheckpoints)
    }

    private fun generateBuildServiceProvider(project: Project, rootProjectDir: Directory, isTestCheckpointsEnabled: Boolean): Provider<TestCheckpointsBuildService> =
        project.gradle.sharedServices.registerIfAbsent(
            TestCheckpointsBuildService::class.java.name,
            TestCheckpointsBuildService::class.java
        ) { spec ->
            spec.parameters.getRootProjectDir().set(rootProjectDir)
            // Parameters only take effect for the first registration; later calls with other
            // values reuse the existing service.
            spec.parameters.getIsTestCheckpointsEnabled().set(isTestCheckpointsEnabled)
        }

    private fun generateDefaultProvider(
        project: Project,
        rootProjectDir: Directory,
        isTestCheckpointsEnabled: Boolean
    ): Provider<out SwazzlerTestCheckPoints> =
       project.provider(object : Callable<SwazzlerTestCheckPoints> {
            // the enabled checkpoints are created once and reused afterwards
            lateinit var testCheckpoints: SwazzlerTestCheckPoints

            // Gradle may call this provider many times, so the enabled instance is cached to keep
            // one results map; otherwise each call would start an empty map and overwrite the file
            // with only its own entries.
            override fun call(): SwazzlerTestCheckPoints {
                if (::testCheckpoints.isInitialized) return testCheckpoints
                return if (isTestCheckpointsEnabled) {
                    DefaultTestCheckpoints(rootProjectDir).also { testCheckpoints = it }
                } else {
                    // Not cached, since the no-op instance holds no state and a fresh one behaves
                    // the same.
                    NoOpTestCheckpoints()
                }
            }
        })

    /**
     * Configures every [TestCheckpointsAwareTask] of the Gradle project to use [testCheckpoints].
     *
     * @param project the Gradle [Project]
     * @param testCheckpoints the [ProvidedTestCheckpoints] holder
     */
    private fun configureTestCheckpointsTasks(project: Project, testCheckpoints: ProvidedTestCheckpoints) = project.tasks
        .withType(TestCheckpointsAwareTask::class.java)
        .configureEach { task: TestCheckpointsAwareTask ->
            if(GradleCompatibilityHelper.isBuildServiceSupported()) {
                // Only valid when build services are supported, because the delegate is then the
                // build service provider; declaring the use lets Gradle keep the service alive
                // while the task runs.
                @Suppress("UNCHECKED_CAST")
                task.usesService(testCheckpoints.delegate as Provider<TestCheckpointsBuildService>)
            }
            // Set for every task type match, including ones registered after this call, because
            // configureEach applies lazily.
            task.testCheckpoints.set(testCheckpoints)
        }


    /**
     * Sets the test-checkpoints as a Gradle extension.
     *
     * @param project the Gradle [Project]
     * @param testCheckpoints the [ProvidedTestCheckpoints] holder
     */
    private fun setTestCheckpointsExtension(project: Project, testCheckpoints: ProvidedTestCheckpoints) {
        // Creating the extension twice under the same name fails, so this setup must run only once
        // per project.
        val testCheckpointsExtension = project.extensions.create(
            EXTENSION_TEST_CHECKPOINTS,
            TestCheckpointsExtension::class.java,
            project.objects
        )
        testCheckpointsExtension.testCheckpoints.set(testCheckpoints)
    }
}

/**
 * Other code looks up the extension by this name, so changing it breaks that lookup.
 */
private const val EXTENSION_TEST_CHECKPOINTS = "testcheckpoints-extension"

/*
 * Wires Embrace build-time instrumentation into an Android application project. apply first
 * creates the swazzler extension, a shared list property of variant configurations, a build id
 * provider, a Sentry logger and test checkpoints. It then waits for the Android application plugin
 * before doing the rest: it builds a Config, creates the embrace extensions, registers bytecode
 * swazzling, sets up a build reporter and configures each application variant. Dependencies are
 * installed after project evaluation, and failures in the deferred setup are sent to Sentry and
 * rethrown as SwazzlerException.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.SwazzlerException
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationBuilder
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider
import io.embrace.android.gradle.swazzler.di.SetupDependencyInjectionProvider
import io.embrace.android.gradle.swazzler.instrumentation.AsmCompatibilityHelper
import io.embrace.android.gradle.swazzler.instrumentation.registerAsmTasks
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildid.buildBuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterFactory
import io.embrace.android.gradle.swazzler.plugin.dependency.installDependencies
import io.embrace.android.gradle.swazzler.plugin.dependency.installStrategies
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.extension.utils.BuildIdToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.ConfigToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.SmartConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantDataToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.rules.registerOldTransformTasks
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.service.sentry.SetupExecutionPhaseSentryLogger
import io.embrace.android.gradle.swazzler.testcheckpoints.SetupTestCheckpoints
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.util.DeprecationsVerificator
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

/**
 * Extension names as build scripts see them; the internal extension is registered under
 * EXTENSION_EMBRACE with "-internal" appended.
 */
private const val EXTENSION_SWAZZLER = "swazzler"
private const val EXTENSION_EMBRACE = "embrace"

/**
 * Project property under which the Android extension is looked up and then cast to AppExtension
 * inside apply.
 */
const val PROPERTY_KEY_ANDROID = "android"

/**
 * Plugin id that apply waits for through withPlugin before it configures anything
 * Android-specific.
 */
private const val ANDROID_APPLICATION_PLUGIN = "com.android.application"

/**
 * Gradle entry point; one instance is applied per project, and its lateinit fields are filled
 * during apply.
 */
class SwazzlerPlugin : Plugin<Project> {

    /**
     * Set in apply before the deferred Android setup runs; reading it earlier throws
     * UninitializedPropertyAccessException, which is why handlePluginException can only be used
     * after that point.
     */
    private lateinit var sentryLogger: SentryLogger
    private lateinit var testCheckpoints: SwazzlerTestCheckPoints
    val logger = Logger.newLogger(SwazzlerPlugin::class.java)

    override fun apply(project: Project) {
        // Runs before any extension or logger exists, so anything it throws leaves apply directly
        // and is not reported to Sentry.
        DeprecationsVerificator.verifySwazzlerJsonConfiguration(project.layout.projectDirectory)

        val systemWrapper = SystemWrapper()
        // Created eagerly, outside withPlugin, so the swazzler block exists even if the Android
        // application plugin is never applied.
        val swazzlerExtension =
            project.extensions.create(EXTENSION_SWAZZLER, SwazzlerExtension::class.java, project)
        logger.debug("Swazzler extension successfully created")

        // Handed to the SentryLogger now; each variant configuration is added to it later.
        val variantConfigurationsListProperty: ListProperty<VariantConfiguration> =
            project.objects
                .listProperty(VariantConfiguration::class.java)
                .convention(emptyList())

        // Built before the Sentry logger because the logger takes this provider; the same provider
        // is later shared with the reporter and every variant.
        val buildIdProvider = initializeBuildIdProvider(project)

        // The Sentry logger gets the list property while it is still empty; it sees variant
        // configurations only as they are added later.
        sentryLogger = SetupExecutionPhaseSentryLogger().invoke(
            project,
            systemWrapper,
            variantConfigurationsListProperty,
            buildIdProvider
        )
        // Checkpoints live under the root project directory; started here, then closed by
        // finished() or exception(e) at the end of the deferred block.
        testCheckpoints = SetupTestCheckpoints().invoke(
            project,
            project.rootProject.layout.projectDirectory,
            project.isTestCheckpointsEnabled()
        )
        testCheckpoints.started()

        // The log level comes from the project, so messages logged before this line use whatever
        // level Logger already had.
        Logger.setEmbraceLogLevel(project.getLogLevel())
        logger.info(
            "Embrace plugin entry point for project=${project.name}. Will not configure until " +
                "android application plugin has been applied."
        )

        // withPlugin runs the action at once if the Android application plugin is already applied,
        // otherwise when it is applied, so the order of plugin declarations does not matter; if it
        // is never applied, none of this block runs.
        project.pluginManager.withPlugin(ANDROID_APPLICATION_PLUGIN) {
            logger.info(
                "Android Application plugin has been applied for project=${project.name}. " +
                    "Starting to configure embrace plugin."
            )
            try {
                val config = buildConfig(project)
                // Unchecked cast: a missing property or a non-application Android extension throws
                // here and is caught below.
                val androidExtension = project.properties[PROPERTY_KEY_ANDROID] as AppExtension
                logger.debug("Android extension obtained.")

                // Created only here, after the Android plugin is present, unlike the swazzler
                // extension.
                val embraceExtension =
                    project.extensions.create(
                        EXTENSION_EMBRACE,
                        EmbraceExtension::class.java,
                        project
                    )
                // Built with the ObjectFactory; its variants container is filled in the next
                // statement.
                val embraceExtensionInternal = project.extensions.create(
                    EXTENSION_EMBRACE + "-internal",
                    EmbraceExtensionInternal::class.java,
                    project.objects
                )
                // The variants container is assigned before any variant is configured, because the
                // configure actions of configureEmbraceExtensionInternal fill per-variant entries
                // on this extension.
                embraceExtensionInternal.variants =
                    with(GradleCompatibilityHelper) { project.objects.domainObjectContainer(
                        EmbraceExtensionInternal.VariantExtension::class.java,
                        project
                    ) }

                logger.debug("Embrace extension successfully created")

                logger.debug("About to register swazzling.")
                // Swazzling is registered once for the whole project, before any variant is
                // configured.
                registerSwazzling(
                    androidExtension = androidExtension,
                    swazzlerExtension = swazzlerExtension,
                    project = project,
                    config = config
                )

                // The dependency injection provider is built from the same Config used for
                // swazzling and the internal extension.
                val dependencyInjectionProvider = SetupDependencyInjectionProvider().invoke(
                    project,
                    config
                )
                // Once this property is read, its value is fixed. Every variant configuration
                // added in configureEach below must therefore be in place before anything queries
                // the list.
                GradleCompatibilityHelper.finalizeValueOnRead(variantConfigurationsListProperty)
                // The reporter gets the same list property and build id provider, so it can see
                // each variant configuration added in configureEach.
                initializeBuildReporter(
                    project,
                    variantConfigurationsListProperty,
                    buildIdProvider,
                    dependencyInjectionProvider,
                    systemWrapper
                )
                // The builder reads the embrace extension, so values users set in the embrace
                // block shape each variant's configuration.
                val variantConfigurationBuilder = VariantConfigurationBuilder.Factory.of(
                    projectDirectory = project.layout.projectDirectory,
                    providers = project.providers,
                    embraceExtension
                )

                logger.info("About to configure each variant")
                // configureEach runs the action for variants that already exist and for any added
                // later. The per-variant steps run in this order: build id, configuration,
                // internal extension, list property and then tasks.
                androidExtension.applicationVariants.configureEach { variant ->
                    logger.info("Configuring variant=${variant.name}")
                    logger.debug("Adding buildId for variant=${variant.name}")
                    // Realises the shared provider and records a build id keyed by variant name.
                    buildIdProvider.get().addBuildIdFor(variant.name)

                    // Returns a Provider, which is handed both to the internal extension and to
                    // the shared list.
                    val variantConfiguration =
                        variantConfigurationBuilder.buildVariantConfiguration(variant)

                    configureEmbraceExtensionInternal(
                        variant = variant,
                        variantConfigurationProvider = variantConfiguration,
                        buildIdProvider = buildIdProvider,
                        config = config,
                        androidExtension = androidExtension,
                        project = project,
                        swazzlerExtension = swazzlerExtension
                    )
                    GradleCompatibilityHelper.add(variantConfigurationsListProperty, variantConfiguration)

                    logger.debug("About to execute TaskRegistrationAction for variant=${variant.name}")
                    // A fresh TaskRegistrationAction is created for each variant and run on it
                    // immediately.
                    TaskRegistrationAction(androidExtension, project, swazzlerExtension)
                        .execute(variant)
                    logger.debug("Successfully executed TaskRegistrationAction for variant=${variant.name}")

                    logger.info("Successfully configured variant=${variant.name}")
                }
                logger.info("Registering Project's after evaluation listener.")
                // Dependency installation waits until the build script has been fully evaluated.
                project.afterEvaluate(::onProjectEvaluated)

                testCheckpoints.finished()
            } catch (e: Exception) {
                // The failure is recorded on the checkpoints before handlePluginException reports
                // and rethrows it.
                testCheckpoints.exception(e)
                handlePluginException(e)
            }
        }
    }

    /**
     * Called once the project has been evaluated; installs the Embrace dependencies.
     */
    private fun onProjectEvaluated(evaluatedProject: Project) {
        try {
            logger.info(
                "Project=${evaluatedProject.name} has been evaluated, Embrace.io tasks will try " +
                    "to get registered."
            )
            registerDependencyManager(evaluatedProject)
            logger.info("Successfully configured Embrace.io swazzler plugin.")
        } catch (e: Exception) {
            handlePluginException(e)
        }
    }

    /**
     * Applies five configure actions, in sequence, to the single EmbraceExtensionInternal. Four of
     * them are keyed by variant name, and the Config action is not.
     */
    private fun configureEmbraceExtensionInternal(
        variant: ApplicationVariant,
        variantConfigurationProvider: Provider<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
        config: Config,
        androidExtension: AppExtension,
        project: Project,
        swazzlerExtension: SwazzlerExtension
    ) {
        // One compacted snapshot of the variant is shared by the variant-data action and the
        // smart-configuration action.
        val variantInfo = AndroidCompactedVariantData.from(variant)
        project.extensions.configure(
            EmbraceExtensionInternal::class.java,
            VariantConfigurationToEmbraceExtensionInternal(
                variant.name,
                variantConfigurationProvider,
                project.objects,
                project.providers
            )
        )

        project.extensions.configure(
            EmbraceExtensionInternal::class.java,
            VariantDataToEmbraceExtensionInternal(
                variant.name,
                variantInfo,
                project.layout.buildDirectory,
                project.objects
            )
        )

        project.extensions.configure(
            EmbraceExtensionInternal::class.java,
            BuildIdToEmbraceExtensionInternal(
                variant.name,
                buildIdProvider,
                project.objects,
                project.providers
            )
        )

        // Not keyed by variant, so the same Config is applied again for every configured variant.
        project.extensions.configure(
            EmbraceExtensionInternal::class.java,
            ConfigToEmbraceExtensionInternal(config)
        )

        // Needs sentryLogger, which apply sets before any variant can reach this point.
        project.extensions.configure(
            EmbraceExtensionInternal::class.java,
            SmartConfigurationToEmbraceExtensionInternal(
                variantConfigurationProvider,
                variantInfo,
                androidExtension,
                project,
                sentryLogger,
                swazzlerExtension
            )
        )
    }

    /**
     * Exactly one of the two swazzling mechanisms is registered per project.
     */
    private fun registerSwazzling(
        androidExtension: AppExtension,
        swazzlerExtension: SwazzlerExtension,
        project: Project,
        config: Config
    ) {
        // The choice is made per project by AsmCompatibilityHelper: ASM tasks when it returns
        // true, the Transform API otherwise.
        if (AsmCompatibilityHelper.shouldUseASM(project)) {
            logger.info("Using WebObject ASM API for Swazzling")
            registerAsmTasks(project, swazzlerExtension)
            logger.debug("Successfully registered WebOjbect ASM API")
        } else {
            logger.info("Using Transform API for Swazzling")
            registerOldTransformTasks(project, androidExtension, swazzlerExtension, config)
            logger.debug("Successfully registered Old Transform API")
        }
    }

    /**
     * Has its own catch, but handlePluginException rethrows, so a reporter failure still leaves
     * this method as an exception.
     */
    private fun initializeBuildReporter(
        project: Project,
        variantConfigurationsProperty: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>,
        systemWrapper: SystemWrapper
    ) {
        try {
            BuildReporterFactory(
                dependencyInjectionProvider,
                systemWrapper,
                buildIdProvider
            ).buildReporter(project, variantConfigurationsProperty)
        } catch (exception: Exception) {
            handlePluginException(exception)
        }
    }

    /**
     * Called once in apply; every consumer gets the same provider instance returned here.
     */
    private fun initializeBuildIdProvider(project: Project): Provider<BuildIdProvider> {
        logger.debug("Creating build id provider that will be used for all tasks")
        val buildIdProvider = project.buildBuildIdProvider()
        logger.debug("Successfully created build id provider")
        return buildIdProvider
    }

    /**
     * This always throws after reporting to Sentry, so any failure passed here aborts
     * configuration. It relies on sentryLogger being set, which happens early in apply.
     * Exceptions thrown before it is set do not pass through here.
     */
    private fun handlePluginException(e: Exception) {
        val swazzlerException =
            SwazzlerException("An exception was thrown while configuring SwazzlerPlugin.", e)
        sentryLogger.sendException(swazzlerException)
        throw swazzlerException
    }

    /**
     * A base url that is null, empty or only whitespace, such as "  ", yields the default
     * Config(); any other value is passed to Config(baseUrl) as the host.
     */
    private fun buildConfig(project: Project): Config {
        logger.debug("Initializing config")
        val baseUrl = project.getBaseUrl()
        return when {
            baseUrl.isNullOrBlank() -> {
                Config()
            }
            else -> {
                logger.debug("Replacing host with:$baseUrl")
                Config(baseUrl)
            }
        }
    }

    /**
     * Called from onProjectEvaluated, so the strategies apply to the fully evaluated project.
     */
    private fun registerDependencyManager(project: Project) {
        logger.info("Will use new dependencies installer")
        project.installDependencies(installStrategies)
    }
}

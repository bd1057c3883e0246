package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.registration.DeobfuscationArtifactUploadTaskRegistration;
import io.embrace.android.gradle.swazzler.plugin.registration.EmbraceRnSourcemapGeneratorTaskRegistration;
import io.embrace.android.gradle.swazzler.plugin.registration.NdkUploadTaskRegistration;
import io.embrace.android.gradle.swazzler.plugin.registration.TaskRegistrationUtilsKt;
import io.embrace.android.gradle.swazzler.plugin.task.ResourceInjectionTask;
import io.embrace.android.gradle.swazzler.plugin.task.TaskException;
import io.embrace.android.gradle.swazzler.plugin.task.TaskRegisterKt;
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger;
import io.embrace.android.gradle.swazzler.service.sentry.SentryLoggerExtension;
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints;
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.UnknownTaskException;
import org.gradle.api.tasks.TaskProvider;
import org.jetbrains.annotations.NotNull;

final class TaskRegistrationAction implements Action<ApplicationVariant> {

    private static final Logger logger = Logger.newLogger(TaskRegistrationAction.class);
    private final AppExtension androidExtension;
    private final Project project;
    private final SwazzlerExtension swazzlerExtension;
    private final EmbraceExtensionInternal embraceExtensionInternal;
    private final SentryLogger sentryLogger;
    private final SwazzlerTestCheckPoints testCheckpoints;

    /**
     * The project must already have EmbraceExtensionInternal, SentryLoggerExtension and
     * TestCheckpointsExtension registered. findByType returns null for a missing type, and the
     * Sentry and checkpoint lookups dereference that result at once. Validate.notNull throws
     * NullPointerException with the given message.
     */
    TaskRegistrationAction(AppExtension androidExtension, Project project, SwazzlerExtension swazzlerExtension) {
        this.project = project;
        Validate.notNull(androidExtension, "Android Extension is null.");
        Validate.notNull(swazzlerExtension, "Swazzler extension is null");
        this.androidExtension = androidExtension;
        this.embraceExtensionInternal = project.getExtensions().findByType(EmbraceExtensionInternal.class);
        this.sentryLogger = project.getExtensions().findByType(SentryLoggerExtension.class).getSentryLogger().get();
        this.swazzlerExtension = swazzlerExtension;
        this.testCheckpoints = project.getExtensions().findByType(TestCheckpointsExtension.class)
                                    .getTestCheckpoints().get();
    }

    @Override
    public void execute(@NotNull ApplicationVariant variant) {
        // A single try wraps all four registrations, so the catch reports the first exception from
        // any of them, including a TaskException raised by registerResourceInjectionTask.
        try {
            Validate.notNull(variant, "Variant is null.");

            logger.debug(String.format("Swazzler tasks registration started for variant %s.", variant.getName()));

            logger.debug("About to attempt registerResourceInjectionTask()");
            registerResourceInjectionTask(variant);
            logger.debug("About to attempt registerDeobfuscationArtifactUploadTask()");
            registerDeobfuscationArtifactUploadTask(variant);
            logger.debug("About to attempt registerReactNativeBundleRetrieverTask()");
            registerReactNativeSourcemapGeneratorTask(variant);
            logger.debug("About to attempt registerNdkUploadTask()");
            registerNdkUploadTask(variant);

            logger.info(String.format("Swazzler tasks registration finished for variant %s.", variant.getName()));
        } catch (Exception e) {
            logger.error(String.format("Error while registering embrace tasks for variant=%s.",
                             variant.getName()), e);
            sentryLogger.sendException(e);
            testCheckpoints.exception(e);
            // Rethrowing after reporting makes the variant's configuration fail instead of
            // continuing with only some of its tasks registered.
            throw e;
        }
    }

    private void registerResourceInjectionTask(ApplicationVariant variant) {
        // The name check is made per variant, so each variant gets its own injectEmbraceResources
        // task. A second call for the same variant returns early instead of registering a
        // duplicate.
        if (TaskRegistrationUtilsKt.isTaskRegistered(project, "injectEmbraceResources", variant.getName())) {
            logger.debug(String.format("Resource Injection task found for variant %s in the task graph.", variant.getName()) +
                            " Skipping task registration. This shouldn't happen.");
            return;
        }

        try {
            // The Sentry variant data is read now, when the task is registered. The lambda's
            // settings are applied later, when Gradle configures the task.
            TaskProvider<ResourceInjectionTask> resourceInjectionTask = TaskRegisterKt.registerTask(
                project,
                "injectEmbraceResources",
                ResourceInjectionTask.class,
                variant,
                embraceExtensionInternal.variants.getByName(variant.getName()).sentryVariantData,
                task -> {
                    // The variant extension is looked up again inside the lambda, so the task
                    // receives the values it holds when the task is configured rather than when it
                    // is registered.
                    EmbraceExtensionInternal.VariantExtension variantExtension =
                        embraceExtensionInternal.getVariants().getByName(variant.getName());

                    task.getNdkEnabled().set(embraceExtensionInternal.getNdkEnabled());
                    task.getAppId().set(variantExtension.getAppId());
                    task.getFlavorName().set(variantExtension.getFlavorName());
                    task.getSdkConfig().set(variantExtension.getSdkConfig());
                    task.getBuildTypeName().set(variantExtension.getBuildTypeName());
                    task.getBuildId().set(variantExtension.getBuildId());
                    // This output directory is the one that is later registered as the variant's
                    // generated resource folder.
                    task.getGeneratedEmbraceResourcesDirectory()
                        .set(variantExtension.getEmbraceBuildGeneratedResourcesPath());
                });

            // The folder comes from a provider mapped off the task provider, so Gradle knows the
            // task produces it. Resource processing that reads the folder will then run after
            // injectEmbraceResources.
            variant.registerGeneratedResFolders(project.files(
                    resourceInjectionTask.flatMap(ResourceInjectionTask::getGeneratedEmbraceResourcesDirectory)));

            logger.info(String.format("Successfully registered Gradle task: {name=%s, variant=%s}.",
                            resourceInjectionTask.getName(), variant.getName()));
        } catch (UnknownTaskException e) {
            // Wraps the UnknownTaskException with the task and variant names, keeping the original
            // exception as its cause.
            TaskException taskException = new TaskException(String.format("Missing dependent Gradle task(s). Failed registering Gradle task: {name=%s, variant=%s}.", "injectEmbraceResources", variant.getName()), e);
            // The catch in execute records it in the test checkpoints.
            throw taskException;
        }
    }

    private void registerDeobfuscationArtifactUploadTask(@NotNull ApplicationVariant variant) {
        // A new registration action is built on every call and executed at once, so no state is
        // carried between variants. The same holds for the two methods below.
        Action<ApplicationVariant> registrationAction = new DeobfuscationArtifactUploadTaskRegistration(project, androidExtension);
        logger.debug("About to execute DeobfuscationArtifactUploadTaskRegistration action");
        registrationAction.execute(variant);
    }

    private void registerReactNativeSourcemapGeneratorTask(@NotNull ApplicationVariant variant) {
        Action<ApplicationVariant> registrationAction = new EmbraceRnSourcemapGeneratorTaskRegistration(project, swazzlerExtension, embraceExtensionInternal);
        logger.debug("About to execute EmbraceRnSourcemapGeneratorTaskRegistration action");
        registrationAction.execute(variant);
    }

    private void registerNdkUploadTask(@NotNull ApplicationVariant variant) {
        // The shared test checkpoints are passed on, so the NDK registration reports to the same
        // object that execute uses for failures.
        Action<ApplicationVariant> ndkUploadTaskRegistration = new NdkUploadTaskRegistration(project, testCheckpoints);
        logger.debug("About to execute NdkUploadTaskRegistration action");
        ndkUploadTaskRegistration.execute(variant);
    }

}

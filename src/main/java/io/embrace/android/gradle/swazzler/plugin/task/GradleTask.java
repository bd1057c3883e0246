/*
 * Base class for the plugin's per-variant tasks. init stores the variant data and the Sentry
 * variant data, then applies the caller's configuration. The single task action, run, activates
 * that variant on the Sentry logger, records the task name as executed in the test checkpoints,
 * and then hands over to the subclass's onRun. The logger, checkpoints and dependency provider are
 * internal properties, so they don't affect up-to-date checks, while the variant data is an input.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.di.DependencyInjectionAware;
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider;
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData;
import io.embrace.android.gradle.swazzler.service.sentry.SentryAwareTask;
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger;
import io.embrace.android.gradle.swazzler.service.sentry.SentryVariantData;
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints;
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsAwareTask;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.DefaultTask;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;
import org.gradle.api.provider.Provider;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.TaskAction;

/**
 * Base of the plugin's tasks: each belongs to one variant, reports to the Sentry logger and
 * records its run in the test checkpoints.
 */
public abstract class GradleTask extends DefaultTask
        implements SentryAwareTask, TestCheckpointsAwareTask, DependencyInjectionAware {

    /**
     * Field initializers call getObjects(), which works only on the instance Gradle generates; on
     * a plain instance it throws UnsupportedOperationException.
     */
    private final Property<AndroidCompactedVariantData> variantInfo =
            getObjects().property(AndroidCompactedVariantData.class);
    private final Property<SentryVariantData> sentryVariantData =
            getObjects().property(SentryVariantData.class);
    private final Property<SentryLogger> sentryLogger = getObjects().property(SentryLogger.class);
    private final Property<SwazzlerTestCheckPoints> testCheckpoints =
            getObjects().property(SwazzlerTestCheckPoints.class);
    private final Property<DependencyInjectionProvider> dependencyInjectionProvider =
            getObjects().property(DependencyInjectionProvider.class);

    /**
     * Gradle injects it into the task class it generates.
     */
    @Inject
    public ObjectFactory getObjects() {
        throw new UnsupportedOperationException();
    }

    @Override
    @Internal
    public Property<SentryLogger> getSentryLogger() {
        return sentryLogger;
    }

    @Override
    @Internal
    public Property<SwazzlerTestCheckPoints> getTestCheckpoints() {
        return testCheckpoints;
    }

    @Override
    @Internal
    public Property<DependencyInjectionProvider> getDependencyInjectionProvider() {
        return dependencyInjectionProvider;
    }

    /**
     * Because this is an input, a change to the variant data makes the task out of date.
     */
    @Input
    public Property<AndroidCompactedVariantData> getVariantInfo() {
        return variantInfo;
    }

    /**
     * Called once when the task is realized, before the caller's configuration action.
     */
    @SuppressWarnings("unchecked")
    public <T extends GradleTask> void init(AndroidCompactedVariantData variantInfo,
                                            Provider<SentryVariantData> sentryVariantData,
                                            Action<T> configurationAction) {
        // Both values are set before the action runs, so the action can read them.
        this.variantInfo.set(variantInfo);
        this.sentryVariantData.set(sentryVariantData);
        if (configurationAction != null) {
            // The cast is unchecked, so an action written for a different subclass fails with
            // ClassCastException when it uses that subclass.
            configurationAction.execute((T) this);
        }
    }

    @TaskAction
    public void run() {
        // The variant is activated before onRun, so exceptions the subclass sends carry the
        // variant; an unset Sentry variant passes null.
        getSentryLogger().get().activateVariant(sentryVariantData.getOrNull());
        // The run is recorded before onRun, so a run that then fails still counts as executed.
        getTestCheckpoints().get().executed(getName());
        onRun();
    }

    public abstract void onRun();
}

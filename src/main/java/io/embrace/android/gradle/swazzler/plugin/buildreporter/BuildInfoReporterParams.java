/*
 * Holds the inputs the build reporter service reads: whether data collection is off, the static
 * build data, and the provider of its sender.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter;

import io.embrace.android.gradle.swazzler.di.DependencyInjectionProviderBuildService;

import org.gradle.api.provider.Property;
import org.gradle.api.services.BuildServiceParameters;

/**
 * Parameters of {@link BuildInfoReporterService}; in Java so that Gradle sees `getIs...` getters.
 */
public interface BuildInfoReporterParams extends BuildServiceParameters {
    /**
     * The service reads this with getOrElse(false), so leaving it unset keeps collection on.
     */
    Property<Boolean> getIsCollectBuildDataDisabled();

    Property<Boolean> getIsTesting();

    Property<BuildStaticData> getBuildStaticData();

    Property<DependencyInjectionProviderBuildService> getDependencyInjectionProvider();
}

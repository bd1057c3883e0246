package io.embrace.android.gradle.swazzler.plugin.buildid

import com.google.common.annotations.VisibleForTesting
import java.util.concurrent.ConcurrentHashMap
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

internal abstract class BuildIdProviderBuildService : BuildIdProvider,
    BuildService<BuildServiceParameters.None>,
    AutoCloseable {

    private lateinit var delegate: DefaultBuildIdProvider

    /**
     * The delegate is created lazily on first use; synchronized, so two first calls racing share
     * one delegate.
     */
    @Synchronized
    override fun getBuildIdFor(variantName: String): String {
        if (this::delegate.isInitialized) {
            return delegate.getBuildIdFor(variantName)
        } else {
            delegate = initializeDelegateBuildIdProvider()
            return delegate.getBuildIdFor(variantName)
        }
    }

    /**
     * Returns the delegate's live map rather than a snapshot, so later registrations show up in
     * it.
     */
    @Synchronized
    override fun getAllBuildIds(): ConcurrentHashMap<String, String> {
        return if (this::delegate.isInitialized) {
            delegate.getAllBuildIds()
        } else {
            delegate = initializeDelegateBuildIdProvider()
            delegate.getAllBuildIds()
        }
    }

    override fun close() {
        // Noop as we do not have any resource to release
    }

    /**
     * Overridable so tests can supply their own delegate.
     */
    @VisibleForTesting
    protected open fun initializeDelegateBuildIdProvider(): DefaultBuildIdProvider = DefaultBuildIdProvider()
}

/*
 * Gradle build service that forwards test checkpoint property writes to a delegate picked from its
 * parameters: DefaultTestCheckpoints rooted at the root project directory when the enabled flag is
 * true, otherwise NoOpTestCheckpoints. The pick happens once, on the first setProperty or
 * addPropertyItem call, so both parameters must be set before then.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import com.google.common.annotations.VisibleForTesting
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

internal abstract class TestCheckpointsBuildService :
    SwazzlerTestCheckPoints,
    BuildService<TestCheckpointsBuildService.Params> {

    interface Params : BuildServiceParameters {
        fun getRootProjectDir(): DirectoryProperty
        fun getIsTestCheckpointsEnabled(): Property<Boolean>
    }

    /**
     * Lazy keeps the parameter reads out of construction; get() throws if the flag has no value.
     */
    private val delegate: SwazzlerTestCheckPoints by lazy {
        if (parameters.getIsTestCheckpointsEnabled().get()) {
            initializeDefaultTestCheckpoints(directory = parameters.getRootProjectDir().get())
        } else {
            initializeNoOpTestCheckpoints()
        }
    }

    override fun setProperty(key: String, value: String) {
        delegate.setProperty(key, value)
    }

    override fun addPropertyItem(key: String, value: String) {
        delegate.addPropertyItem(key, value)
    }

    /**
     * Open, so a subclass can return its own delegate in place of a real one.
     */
    @VisibleForTesting
    protected open fun initializeDefaultTestCheckpoints(
        directory: Directory,
    ): DefaultTestCheckpoints = DefaultTestCheckpoints(
        rootProjectDir = parameters.getRootProjectDir().get(),
    )

    @VisibleForTesting
    protected open fun initializeNoOpTestCheckpoints(): NoOpTestCheckpoints = NoOpTestCheckpoints()
}

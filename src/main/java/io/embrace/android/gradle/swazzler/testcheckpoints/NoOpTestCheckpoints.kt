package io.embrace.android.gradle.swazzler.testcheckpoints

/**
 * Minimum-footprint implementation of [SwazzlerTestCheckPoints].
 */
internal class NoOpTestCheckpoints : SwazzlerTestCheckPoints {
    /**
     * Records nothing, so callers can report checkpoints without checking whether they are
     * enabled.
     */
    override fun setProperty(key: String, value: String) {
        // no op
    }

    override fun addPropertyItem(key: String, value: String) {
        // no op
    }
}

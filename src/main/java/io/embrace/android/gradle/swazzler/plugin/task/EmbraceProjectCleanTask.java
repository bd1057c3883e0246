/*
 * Gradle task whose run step only logs at info level that a project clean is being enforced; its
 * own body deletes nothing.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.Logger;

/**
 * Task to enforce project clean
 *
 */
public class EmbraceProjectCleanTask extends GradleTask {
    private static final Logger logger = Logger.newLogger(EmbraceProjectCleanTask.class);

    public static final String NAME = "cleanEmbraceProjectFor";

    @Override
    public void onRun() {
        logger.info("Enforcing project clean");
    }
}

/*
 * Checks plugin start-up by running the example's task list and reading the output and the
 * checkpoint file. The cases are variant task registration with debug logs and testing checkpoints
 * on, the plugin applied without the Android plugin, a leftover swazzler-config.json, and an
 * invalid gradle property with error-level logging.
 */
package io.embrace.android.gradle.swazzler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartIT {
    @TempDir
    Path temp;

    @Test
    void registersVariantTasksAndWritesCheckpointsWithDebugLogs() {
        // testingCheckpoints is expected to make the plugin write test_checkpoints.txt in the
        // project dir, and debug logging makes the "Configuring variant" line appear.
        GradleFixture fixture = new GradleFixture(temp)
                .append("gradle.properties", "\nembrace.testingCheckpoints=true\nembrace.logLevel=debug\n");
        GradleFixture.Result result = fixture.run("tasks", "--all");
        assertTrue(result.succeeded(), result::toString);
        for (String task : new String[]{"injectEmbraceResourcesDebug", "injectEmbraceResourcesRelease",
                "ndkUploadTaskDebug", "ndkUploadTaskRelease"}) {
            // The leading newline matches a task name at the start of a line of the task list, not
            // inside another task's name or description.
            assertTrue(result.output.contains("\n" + task), task);
        }
        assertTrue(result.output.contains("Configuring variant=release"), result::toString);
        String checkpoints = fixture.read("test_checkpoints.txt");
        assertTrue(checkpoints.contains("\"embrace_started\":\"true\""), checkpoints);
        assertTrue(checkpoints.contains("\"embrace_finished\":\"true\""), checkpoints);
        // [^]]* keeps the match inside the embrace_task_registered array, so the task name must be
        // one of that array's elements and not part of a later key.
        assertTrue(checkpoints.matches("(?s).*\"embrace_task_registered\":\\[[^]]*\"injectEmbraceResourcesRelease\".*"), checkpoints);
        assertTrue(checkpoints.matches("(?s).*\"embrace_task_configured\":\\[[^]]*\"injectEmbraceResourcesRelease\".*"), checkpoints);
    }

    @Test
    void withoutAndroidPluginOnlyTheSwazzlerExtensionAndNoCheckpoints() {
        GradleFixture fixture = new GradleFixture(temp);
        String build = fixture.read("build.gradle");
        // Cuts build.gradle just before the Android plugin line, dropping it and everything after
        // it. It then applies only the swazzler plugin and adds a task that prints which of the
        // five extension names exist.
        fixture.write("build.gradle", build.substring(0, build.indexOf("apply plugin: 'com.android.application'"))
                + "apply plugin: 'io.embrace.android.gradle.swazzler'\n"
                + "tasks.register('extensions') { doLast { println \"found=\" + "
                + "['swazzler', 'sentry-logger', 'testcheckpoints-extension', 'embrace', 'embrace-internal']"
                + ".findAll { project.extensions.findByName(it) != null } } }\n");
        GradleFixture.Result result = fixture.run("extensions");
        assertTrue(result.succeeded(), result::toString);
        // Only the first three extensions exist without the Android plugin, and no checkpoint file
        // is written.
        assertTrue(result.output.contains("found=[swazzler, sentry-logger, testcheckpoints-extension]"), result::toString);
        assertFalse(Files.exists(fixture.file("test_checkpoints.txt")));
    }

    @Test
    void legacySwazzlerConfigFileFailsTheBuild() {
        // A swazzler-config.json in src/main fails configuration even when it holds only empty
        // JSON.
        GradleFixture fixture = new GradleFixture(temp).write("src/main/swazzler-config.json", "{}");
        GradleFixture.Result result = fixture.run("tasks");
        assertFalse(result.succeeded());
        assertTrue(result.output.contains("Configuring Swazzler through swazzler-config.json is not supported anymore"),
                result::toString);
    }

    @Test
    void configurationFailureNamesAllowedValuesAndHidesInfoLogsAtErrorLevel() {
        GradleFixture fixture = new GradleFixture(temp)
                .append("gradle.properties", "\nembrace.instrumentationScope=nonsense\nembrace.logLevel=error\n");
        GradleFixture.Result result = fixture.run("tasks", "--stacktrace");
        // Requires exit code 1 exactly, not just any failure.
        assertEquals(1, result.exitCode, result::toString);
        assertTrue(result.output.contains("An exception was thrown while configuring SwazzlerPlugin."), result::toString);
        // The error message lists the values the property accepts.
        assertTrue(result.output.contains("one of the allowed values from PROJECT, ALL"), result::toString);
        // At error level, no line carrying the [embrace] tag appears.
        assertFalse(result.output.contains("[embrace]"), result::toString);
    }
}

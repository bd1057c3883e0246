/*
 * Runs the task list with --info on the unchanged example. The plugin must log an ASM registration
 * with scope ALL for debug and release, AGP's ASM transform task must appear for release, and no
 * reflection issue may be reported.
 */
package io.embrace.android.gradle.swazzler.instrumentation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.embrace.android.gradle.swazzler.GradleFixture;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AsmRegistrationIT {
    @TempDir
    Path temp;

    @Test
    void registersTheFactoryWithAgpForEachVariant() {
        GradleFixture.Result result = new GradleFixture(temp).run("tasks", "--all", "--info");
        assertTrue(result.succeeded(), result::toString);
        for (String variant : new String[]{"debug", "release"}) {
            // Requires one registration message for each variant, naming the scope.
            assertTrue(result.output.contains("Registered ASM task for " + variant + " with scope=ALL"), result::toString);
        }
        // AGP adds its transform tasks only for a registered factory.
        assertTrue(result.output.contains("\ntransformReleaseClassesWithAsm"), result::toString);
        // Any output line containing "reflection issue" fails the test.
        assertFalse(result.output.contains("reflection issue"), result::toString);
    }
}

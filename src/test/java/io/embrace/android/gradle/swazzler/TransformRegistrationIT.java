/*
 * Turns off the ASM transform API through gradle.properties, then checks the task list: the
 * transformClassesWithEmbraceSwazzler task must exist for debug and release, and no ASM class
 * transform task may be registered.
 */
package io.embrace.android.gradle.swazzler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransformRegistrationIT {
    @TempDir
    Path temp;

    @Test
    void withoutAsmTheTransformRunsOnEachVariant() {
        GradleFixture.Result result = new GradleFixture(temp)
                .append("gradle.properties", "\nembrace.useAsmTransformApi=false\n")
                .run("tasks", "--all");
        assertTrue(result.succeeded(), result::toString);
        assertTrue(result.output.contains("\ntransformClassesWithEmbraceSwazzlerForDebug"), result::toString);
        assertTrue(result.output.contains("\ntransformClassesWithEmbraceSwazzlerForRelease"), result::toString);
        // (?s) lets .* span lines, so a matching ASM transform task name anywhere in the output
        // fails the test.
        assertFalse(result.output.matches("(?s).*transform\\w*ClassesWithAsm.*"), result::toString);
    }
}

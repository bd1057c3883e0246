/*
 * Checks which SDK modules the plugin adds to the release runtime classpath by running Gradle's
 * dependencies report and searching the printed tree. Before each test the app depends on OkHttp
 * and Volley, and a file repository under repo/ holds one POM for each coordinate the tests may
 * resolve. Each test then changes build.gradle or gradle.properties and asserts on the report
 * text.
 */
package io.embrace.android.gradle.swazzler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The app resolves from a local repository of test POMs only: no io.embrace artifact is downloaded.
 */
class DependenciesIT {
    @TempDir
    Path temp;
    private GradleFixture fixture;

    @BeforeEach
    void setUp() {
        fixture = new GradleFixture(temp);
        // Two core SDK versions exist so the test that pins 5.17.0 can see the integration modules
        // follow it, while volley is published only as 5.18.1.
        for (String module : new String[]{"com.squareup.okhttp3:okhttp:4.9.0", "com.android.volley:volley:1.2.1",
                "io.embrace:embrace-android-sdk:5.18.1", "io.embrace:embrace-android-sdk:5.17.0",
                "io.embrace:embrace-android-okhttp3:5.18.1", "io.embrace:embrace-android-okhttp3:5.17.0",
                "io.embrace:embrace-android-volley:5.18.1"}) {
            String[] gav = module.split(":");
            // Builds the Maven layout group-as-path/artifact/version/artifact-version.pom, where
            // %2$s and %3$s reuse the artifact and version;
            // io.embrace:embrace-android-okhttp3:5.17.0 gives
            // repo/io/embrace/embrace-android-okhttp3/5.17.0/embrace-android-okhttp3-5.17.0.pom.
            fixture.write(String.format("repo/%s/%s/%s/%2$s-%3$s.pom", gav[0].replace('.', '/'), gav[1], gav[2]),
                    String.format("<project><modelVersion>4.0.0</modelVersion><groupId>%s</groupId>"
                            + "<artifactId>%s</artifactId><version>%s</version></project>", (Object[]) gav));
        }
        // replace throws unless example's build.gradle contains this exact repositories text.
        // Swapping out mavenCentral makes resolution use repo/ alone.
        fixture.replace("build.gradle", "repositories { mavenCentral() }", "repositories { maven { url 'repo' } }\n"
                + "dependencies { implementation 'com.squareup.okhttp3:okhttp:4.9.0'; implementation 'com.android.volley:volley:1.2.1' }");
    }

    /**
     * Runs the dependency report for releaseRuntimeClasspath, fails the test on a non-zero exit,
     * and returns the whole output.
     */
    private String releaseDependencies() {
        GradleFixture.Result result = fixture.run("dependencies", "--configuration", "releaseRuntimeClasspath");
        assertTrue(result.succeeded(), result::toString);
        return result.output;
    }

    @Test
    void addsCoreSdkAndTheModulesOfTheLibrariesInUse() {
        String output = releaseDependencies();
        assertTrue(output.contains("--- io.embrace:embrace-android-sdk:5.18.1"), output);
        // The newline and the "|    \---" prefix tie each integration module to its library as a
        // child in the printed tree.
        assertTrue(output.contains("com.squareup.okhttp3:okhttp:4.9.0\n|    \\--- io.embrace:embrace-android-okhttp3:5.18.1"), output);
        assertTrue(output.contains("com.android.volley:volley:1.2.1\n|    \\--- io.embrace:embrace-android-volley:5.18.1"), output);
    }

    @Test
    void keepsTheCoreSdkVersionTheAppDeclares() {
        // A core version the app declares wins: the integration modules follow it, and 5.18.1 must
        // not appear anywhere in the report.
        fixture.append("build.gradle", "\ndependencies { implementation 'io.embrace:embrace-android-sdk:5.17.0' }\n");
        String output = releaseDependencies();
        assertTrue(output.contains("io.embrace:embrace-android-okhttp3:5.17.0"), output);
        assertFalse(output.contains("5.18.1"), output);
    }

    @Test
    void disabledDependencyInjectionAddsNothing() {
        // Either this swazzler flag or the gradle property in the next test turns off every
        // io.embrace addition.
        fixture.append("build.gradle", "\nswazzler { disableDependencyInjection.set(true) }\n");
        assertFalse(releaseDependencies().contains("io.embrace"));
    }

    @Test
    void externalDependencyManagerAddsNothing() {
        fixture.append("gradle.properties", "\nembrace.externalDependencyManager=true\n");
        assertFalse(releaseDependencies().contains("io.embrace"));
    }
}

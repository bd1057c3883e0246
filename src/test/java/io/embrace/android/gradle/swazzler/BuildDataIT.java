/*
 * Integration tests for build data reporting. Each test starts a SymbolStore on a temp folder,
 * points a GradleFixture project at it, and runs Gradle tasks that include a deliberately failing
 * one. It then checks the console output and the files the store saved. One test checks both JSON
 * files sent after a generic failure; the other checks the known-issue hint for a matching error
 * message and that disabling collection sends nothing.
 */
package io.embrace.android.gradle.swazzler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import symbolstore.SymbolStore;

class BuildDataIT {
    /**
     * Appended to build.gradle with the exception message filled in, so the build fails with
     * exactly that text.
     */
    private static final String FAILING_TASK =
            "\ntasks.register('failing') { doLast { throw new GradleException('%s') } }\n";

    @TempDir
    Path temp;
    private SymbolStore store;
    private GradleFixture fixture;

    @BeforeEach
    void start() throws IOException {
        store = new SymbolStore(0, Files.createDirectories(temp.resolve("store")), GradleFixture.APP_ID, GradleFixture.API_TOKEN);
        // The result of the store's start() becomes the fixture's base URL, so uploads from the
        // build reach the store.
        fixture = new GradleFixture(temp).baseUrl(store.start());
    }

    @AfterEach
    void stop() {
        store.stop();
    }

    @Test
    void sendsBuildDataThenTaskResultsOnceWithoutKnownIssueForOtherFailures() throws IOException {
        fixture.append("build.gradle", String.format(FAILING_TASK, "Something else broke"));

        // --continue lets the resource task finish even though the failing task fails, and it is
        // absent from the recorded commands checked below.
        GradleFixture.Result result = fixture.run("injectEmbraceResourcesRelease", "failing", "--continue");

        assertFalse(result.succeeded());
        assertFalse(result.output.contains("known issue"), result::toString);
        List<Path> sent = sent();
        // There are exactly two files, and the reads below expect build-data.json and
        // build-tasks.json beside the first one.
        assertEquals(2, sent.size(), sent::toString);
        String staticData = Files.readString(sent.get(0).resolveSibling("build-data.json"));
        assertTrue(staticData.contains("\"gradleVersion\":\"7.6\""), staticData);
        assertTrue(staticData.contains("\"androidGradlePluginVersion\":\"7.4.2\""), staticData);
        assertTrue(staticData.contains("\"commandsForReproducing\":\"injectEmbraceResourcesRelease failing\""), staticData);
        for (String variant : new String[]{"debug", "release"}) {
            // (?s) lets .* span line breaks, and \w+ requires a non-empty build id.
            assertTrue(staticData.matches("(?s).*\\{\"variantName\":\"" + variant + "\",\"appId\":\"abcde\",\"buildId\":\"\\w+\".*"),
                    staticData);
        }
        String tasks = Files.readString(sent.get(0).resolveSibling("build-tasks.json"));
        assertTrue(tasks.contains("\":injectEmbraceResourcesRelease\":{\"didExecute\":true,\"finishedSuccessfully\":true"), tasks);
        assertTrue(tasks.contains("\":failing\":{\"didExecute\":true,\"finishedSuccessfully\":false"), tasks);
    }

    @Test
    void moshiFailureShowsKnownIssueAndDisabledCollectionSendsNothing() throws IOException {
        fixture.append("gradle.properties", "\nembrace.disableCollectBuildData=true\n")
                .append("build.gradle", String.format(FAILING_TASK, "Failed to find the generated JsonAdapter class for com.squareup.moshi"));

        GradleFixture.Result result = fixture.run("failing");

        assertFalse(result.succeeded());
        assertTrue(result.output.contains("The build failed with the known issue Moshi."), result::toString);
        assertTrue(result.output.contains("swazzler { classSkipList"), result::toString);
        // The failure message alone triggers the hint, even though collection is disabled and
        // nothing is sent.
        assertEquals(List.of(), sent());
    }

    private List<Path> sent() throws IOException {
        try (Stream<Path> files = Files.walk(store.dir())) {
            // Sorted so that the order, and the first entry used above, is stable.
            return files.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }
}

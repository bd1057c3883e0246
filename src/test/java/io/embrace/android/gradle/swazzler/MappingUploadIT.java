/*
 * Runs the mapping upload tasks against a local SymbolStore and inspects the files it stored. Each
 * test gets a fresh store on a free port and a fixture whose gradle.properties points the plugin
 * at it, and the store is stopped after each test. One test checks which of two mapping files a
 * flavor sends and the error for a flavor that has none; the other checks the message when the
 * store refuses the token.
 */
package io.embrace.android.gradle.swazzler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import symbolstore.SymbolStore;

class MappingUploadIT {
    @TempDir
    Path temp;
    private SymbolStore store;
    private GradleFixture fixture;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the store pick a free port; start() returns the port, which baseUrl writes
        // into gradle.properties.
        store = new SymbolStore(0, temp.resolve("store"), GradleFixture.APP_ID, GradleFixture.API_TOKEN);
        fixture = new GradleFixture(temp).baseUrl(store.start());
    }

    @AfterEach
    void stop() {
        store.stop();
    }

    @Test
    void uploadsTheNewestMappingFileAndFailsWithoutOne() throws IOException {
        // Adds free and paid flavors, which gives the release variants freeRelease and
        // paidRelease.
        fixture.replace("build.gradle", "buildTypes {",
                "flavorDimensions 'tier'\n    productFlavors { free { dimension 'tier' }; paid { dimension 'tier' } }\n    buildTypes {");
        // There are two candidate locations for freeRelease. The first is backdated to 1000 ms
        // after the epoch so the second is the newest.
        fixture.write("build/outputs/mapping/free/release/mapping.txt", "old mapping");
        fixture.write("build/outputs/mapping/freeRelease/mapping.txt", "new mapping");
        Files.setLastModifiedTime(fixture.file("build/outputs/mapping/free/release/mapping.txt"), FileTime.fromMillis(1000));

        // --continue lets the free upload run although the paid one fails, and skipping both R8
        // tasks keeps the written mapping files as the input.
        GradleFixture.Result result = fixture.run("deobfuscationArtifactUploadTaskFreeRelease",
                "deobfuscationArtifactUploadTaskPaidRelease", "--continue", "--stacktrace",
                "-x", "minifyFreeReleaseWithR8", "-x", "minifyPaidReleaseWithR8");

        assertFalse(result.succeeded());
        assertTrue(result.output.contains("Could not find deobfuscation symbol mapping artifact for variant paidRelease"),
                result::toString);
        // Exactly one proguard upload means the paid variant sent nothing and the free variant
        // sent only the newer file.
        List<Path> uploads = storedFiles("proguard");
        assertEquals(1, uploads.size(), uploads::toString);
        assertEquals("new mapping", Files.readString(uploads.get(0)));
    }

    @Test
    void refusedTokenFailsWithTheInvalidTokenMessage() {
        // Swaps the config's token for one the store does not accept.
        fixture.replace("src/main/embrace-config.json", GradleFixture.API_TOKEN, "ffffffffffffffffffffffffffffffff");
        fixture.write("build/outputs/mapping/release/mapping.txt", "mapping");

        GradleFixture.Result result = fixture.run("deobfuscationArtifactUploadTaskRelease", "-x", "minifyReleaseWithR8");

        assertFalse(result.succeeded());
        assertTrue(result.output.contains("The Embrace API token was refused for app id abcde"), result::toString);
    }

    /**
     * Collects the files anywhere under the store directory whose parent directory is named kind.
     */
    private List<Path> storedFiles(String kind) throws IOException {
        try (Stream<Path> files = Files.walk(store.dir())) {
            return files.filter(p -> p.getParent().getFileName().toString().equals(kind)).collect(Collectors.toList());
        }
    }
}

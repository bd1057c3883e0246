/*
 * Simulates a React Native release build. build.gradle gets a bundle task that writes a bundle and
 * a sourcemap, plus copy tasks for debug and release. The plugin's sourcemap generator is expected
 * to run between the bundle and copy tasks and send both files to a local SymbolStore. The same
 * fixture then runs three times: as configured, with the bundle retriever disabled, and without
 * the react property, and the store's sourcemap count is checked after each run. The store is
 * stopped in finally whatever the outcome.
 */
package io.embrace.android.gradle.swazzler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import symbolstore.SymbolStore;

class ReactNativeIT {
    @TempDir
    Path temp;

    @Test
    void sendsBundleAndSourcemapBeforeCopyingTheBundle() throws Exception {
        // Kept in its own variable so sourcemaps() can walk the store's files.
        Path storeDir = temp.resolve("store");
        SymbolStore store = new SymbolStore(0, storeDir, GradleFixture.APP_ID, GradleFixture.API_TOKEN);
        try {
            // As react.gradle: the bundle task writes the bundle and map, copy<Variant>BundledJs copies it.
            GradleFixture fixture = new GradleFixture(temp).baseUrl(store.start())
                    .append("build.gradle", "project.ext.react = [bundleAssetName: 'app.bundle']\n"
                            + "tasks.register('bundleReleaseJsAndAssets') { doLast {\n"
                            + "  file('build/generated/assets/react/release/app.bundle').with { parentFile.mkdirs(); text = 'var a;' }\n"
                            + "  file('build/generated/sourcemaps/react/release/app.bundle.map').with { parentFile.mkdirs(); text = '{\"version\":3}' }\n"
                            + "} }\n"
                            + "['Debug', 'Release'].each { tasks.register(\"copy${it}BundledJs\") { doLast { println 'copied' } } }\n")
                    .write("build/generated/assets/react/debug/app.bundle", "var debug;");
            // Debug has a prewritten bundle but no sourcemap, so debug should log the missing map
            // while release uploads. -P passes the info log level so those messages are printed.
            GradleFixture.Result result = fixture.run("copyReleaseBundledJs", "copyDebugBundledJs", "-Pembrace.logLevel=info");
            assertTrue(result.succeeded(), result::toString);
            // Task headers appear in execution order: bundle, then generator, then copy, which
            // shows the generator is wired between the other two.
            assertTrue(result.output.indexOf("> Task :bundleReleaseJsAndAssets") < result.output.indexOf("> Task :embraceRNSourcemapGeneratorForRelease")
                    && result.output.indexOf("> Task :embraceRNSourcemapGeneratorForRelease") < result.output.indexOf("> Task :copyReleaseBundledJs"),
                    result::toString);
            // The debug variant reports the missing sourcemap in its log.
            assertTrue(result.output.contains("React Native sourcemap not found for variant debug"), result::toString);
            List<Path> sent = sourcemaps(storeDir);
            assertEquals(1, sent.size(), sent::toString);
            String buildId = sent.get(0).getParent().getParent().getFileName().toString();
            assertTrue(result.output.contains("{variant=release build_id=" + buildId + "}"), result::toString);
            // The stored payload is JSON holding the bundle and sourcemap texts under the keys
            // bundle and sourcemap.
            assertEquals(Map.of("bundle", "var a;", "sourcemap", "{\"version\":3}"),
                    new Gson().fromJson(Files.readString(sent.get(0)), Map.class));

            // With the retriever disabled, no generator task runs and the store's contents stay
            // the same.
            result = fixture.append("build.gradle", "swazzler { disableRNBundleRetriever = true }\n").run("copyReleaseBundledJs");
            assertTrue(result.succeeded(), result::toString);
            assertFalse(result.output.contains("embraceRNSourcemapGenerator"), result::toString);
            assertEquals(sent, sourcemaps(storeDir));

            // Without the `react` property the task is still configured, with react.gradle's default bundle name.
            result = fixture.replace("build.gradle", "project.ext.react = [bundleAssetName: 'app.bundle']\n", "")
                    .replace("build.gradle", "swazzler { disableRNBundleRetriever = true }\n", "")
                    .write("build/generated/assets/react/release/index.android.bundle", "var b;")
                    .write("build/generated/sourcemaps/react/release/index.android.bundle.map", "{}")
                    .run("copyReleaseBundledJs");
            assertTrue(result.succeeded(), result::toString);
            // One more sourcemap is stored, making two in total.
            assertEquals(2, sourcemaps(storeDir).size());
        } finally {
            store.stop();
        }
    }

    /**
     * Any file whose parent folder is named sourcemap counts, at any depth.
     */
    private static List<Path> sourcemaps(Path storeDir) throws Exception {
        try (Stream<Path> files = Files.walk(storeDir)) {
            return files.filter(p -> p.getParent().getFileName().toString().equals("sourcemap")).collect(Collectors.toList());
        }
    }
}

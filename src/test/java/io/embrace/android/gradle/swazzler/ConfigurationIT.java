/*
 * Builds the example app through GradleFixture and checks the generated values resource of each
 * variant, which holds the app id, build type, NDK flag, SDK config and a build id. The three
 * cases are a build-type config file overriding main, the embrace block in build.gradle taking the
 * place of a deleted config file, and a build with no app id failing. Assertions search the
 * generated XML as plain text, so they depend on the exact attribute order and escaping that the
 * plugin writes.
 */
package io.embrace.android.gradle.swazzler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationIT {
    /**
     * Format pattern filled with a variant name, relative to the fixture dir; for example
     * "release" gives build/generated/embrace/res/release/values/embrace_resources.xml.
     */
    private static final String RESOURCES = "build/generated/embrace/res/%s/values/embrace_resources.xml";

    @TempDir
    Path temp;

    @Test
    void buildTypeConfigFileOverridesMainForItsVariantOnly() {
        // A config under src/release applies to the release variant alone, so debug keeps the main
        // config, whose app id is GradleFixture.APP_ID.
        GradleFixture fixture = new GradleFixture(temp).write("src/release/embrace-config.json",
                "{\"app_id\": \"rel01\", \"api_token\": \"" + GradleFixture.API_TOKEN + "\", \"sdk_config\": {\"a\": 1}}");

        GradleFixture.Result result = fixture.run("injectEmbraceResourcesRelease", "injectEmbraceResourcesDebug");

        assertTrue(result.succeeded(), result::toString);
        String release = fixture.read(String.format(RESOURCES, "release"));
        String debug = fixture.read(String.format(RESOURCES, "debug"));
        assertTrue(release.contains("name=\"emb_app_id\" translatable=\"false\">rel01<"), release);
        // The sdk_config object is stored as compact JSON with its quotes backslash-escaped, so
        // {"a": 1} appears in the XML as {\"a\":1}.
        assertTrue(release.contains(">{\\\"a\\\":1}<"), release);
        assertTrue(release.contains("name=\"emb_build_type\" translatable=\"false\">release<"), release);
        assertTrue(release.contains("name=\"emb_ndk_enabled\" translatable=\"false\">false<"), release);
        assertTrue(debug.contains("name=\"emb_app_id\" translatable=\"false\">abcde<"), debug);
        // The debug resource is expected to keep the main config's SDK settings, and the
        // report_disk_usage key is the check for that.
        assertTrue(debug.contains("report_disk_usage"), debug);
        // Each variant gets its own build id, read out by buildId.
        assertNotEquals(buildId(release), buildId(debug));
    }

    @Test
    void embraceBlockConfiguresAppWithoutConfigFile() {
        // With the config file deleted, every value must come from the embrace block appended to
        // build.gradle, including the NDK flag.
        GradleFixture fixture = new GradleFixture(temp).delete("src/main/embrace-config.json").append("build.gradle",
                "\nembrace { appId.set('blk01'); apiToken.set('" + GradleFixture.API_TOKEN + "'); ndkEnabled.set(true) }\n");

        GradleFixture.Result result = fixture.run("injectEmbraceResourcesRelease");

        assertTrue(result.succeeded(), result::toString);
        String release = fixture.read(String.format(RESOURCES, "release"));
        assertTrue(release.contains(">blk01<"), release);
        assertTrue(release.contains("name=\"emb_ndk_enabled\" translatable=\"false\">true<"), release);
    }

    @Test
    void withoutConfigurationUploadsStopForTheMissingAppId() {
        // A mapping file is written at the release mapping path so the upload task finds its
        // input, and the expected failure is the one about the app id.
        GradleFixture fixture = new GradleFixture(temp).delete("src/main/embrace-config.json")
                .write("build/outputs/mapping/release/mapping.txt", "mapping");

        // -x minifyReleaseWithR8 skips R8, so the handwritten mapping file is the one the upload
        // task sees.
        GradleFixture.Result result = fixture.run("injectEmbraceResourcesRelease",
                "deobfuscationArtifactUploadTaskRelease", "-x", "minifyReleaseWithR8");

        assertFalse(result.succeeded());
        assertTrue(result.output.contains("No Embrace app id was found."), result::toString);
        // The resource is still generated, but it has no app id entry.
        assertFalse(fixture.read(String.format(RESOURCES, "release")).contains("emb_app_id"));
    }

    /**
     * Captures the word characters between the emb_build_id entry and the next '<', and fails the
     * test if the resource has no build id.
     */
    private static String buildId(String resources) {
        Matcher matcher = Pattern.compile("emb_build_id\" translatable=\"false\">(\\w+)<").matcher(resources);
        assertTrue(matcher.find(), resources);
        return matcher.group(1);
    }
}

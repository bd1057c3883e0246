/*
 * Writes a variant's app id, SDK config, build id, build type, flavor and NDK flag as string
 * resources in embrace_resources.xml, under the values folder of the generated resources dir.
 * onRun gathers the values in a fixed order and hands them to writeStringResources, which prefixes
 * each name, drops null values and escapes each value with escape. NdkUploadTask uses the same
 * writer for its own resource file.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.OutputDirectory;

/**
 * Writes the variant's configuration into the app as string resources.
 */
public class ResourceInjectionTask extends GradleTask {
    static final String RESOURCE_FILE_NAME = "embrace_resources.xml";
    static final String RESOURCE_PREFIX = "emb_";
    private static final Logger logger = Logger.newLogger(ResourceInjectionTask.class);

    private final Property<Boolean> ndkEnabled = getObjects().property(Boolean.class);
    private final Property<String> appId = getObjects().property(String.class);
    private final Property<String> flavorName = getObjects().property(String.class);
    private final Property<String> sdkConfig = getObjects().property(String.class);
    private final Property<String> buildTypeName = getObjects().property(String.class);
    private final Property<String> buildId = getObjects().property(String.class);
    private final DirectoryProperty generatedEmbraceResourcesDirectory = getObjects().directoryProperty();

    @Override
    public void onRun() {
        // Insertion order sets the order of the entries in the file.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("app_id", appId.getOrNull());
        values.put("sdk_config", sdkConfig.getOrNull());
        values.put("build_id", buildId.getOrNull());
        values.put("build_type", buildTypeName.getOrNull());
        values.put("build_flavor", flavorName.getOrNull());
        // Unlike the other values this one is never dropped, because an unset flag is written as
        // false.
        values.put("ndk_enabled", String.valueOf(ndkEnabled.getOrElse(false)));
        // A missing app id only gives a warning; the other values are still written.
        if (appId.getOrNull() == null) {
            logger.warn(String.format("No app id is configured for variant %s.", getVariantInfo().get().getName()));
        }

        File file = new File(generatedEmbraceResourcesDirectory.get().getAsFile(), "values/" + RESOURCE_FILE_NAME);
        try {
            writeStringResources(file, values);
        } catch (IOException e) {
            // Unlike the upload tasks, this task does not send the failure to Sentry.
            throw new TaskException("Failed writing Embrace resources.", e);
        }
        logger.info(String.format("Embrace resources written to %s", file.getAbsolutePath()));
    }

    /**
     * Writes one string resource a value, each name prefixed; null values are left out.
     */
    static void writeStringResources(File file, Map<String, String> values) throws IOException {
        // For example, {"build_id": "A1", "build_flavor": null} gives a single entry, <string
        // name="emb_build_id" translatable="false">A1</string>.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getValue() != null) {
                xml.append(String.format("    <string name=\"%s%s\" translatable=\"false\">%s</string>\n",
                        RESOURCE_PREFIX, entry.getKey(), escape(entry.getValue())));
            }
        }
        xml.append("</resources>\n");
        // Parent folders are created, and an existing file is replaced in full.
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Escapes XML and the characters Android's resource compiler treats specially.
     */
    private static String escape(String value) {
        // The ampersand is replaced first so the entities added after it are not escaped again,
        // and the backslash is replaced before the quotes so the backslashes they add stay single;
        // for example a"b&c becomes a\"b&amp;c.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
                .replace("@", "\\@").replace("?", "\\?");
    }

    @Input
    public Property<Boolean> getNdkEnabled() {
        return ndkEnabled;
    }

    @Input
    @Optional
    public Property<String> getAppId() {
        return appId;
    }

    @Input
    @Optional
    public Property<String> getFlavorName() {
        return flavorName;
    }

    @Input
    @Optional
    public Property<String> getSdkConfig() {
        return sdkConfig;
    }

    /**
     * Unlike app id, flavor and SDK config, build type and build id are required inputs.
     */
    @Input
    public Property<String> getBuildTypeName() {
        return buildTypeName;
    }

    @Input
    public Property<String> getBuildId() {
        return buildId;
    }

    @OutputDirectory
    public DirectoryProperty getGeneratedEmbraceResourcesDirectory() {
        return generatedEmbraceResourcesDirectory;
    }
}

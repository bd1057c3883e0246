/*
 * Packs a React Native variant's JS bundle and sourcemap into one JSON file and uploads it,
 * compressed when possible. onRun reads the two optional input files and returns early when either
 * is unset. It then calls writeJson to build the JSON output, and uploadJson compresses and sends
 * it through the parent upload task's form and executeUpload. Any failure after that early check
 * is reported to the Sentry logger and fails the build.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.google.gson.Gson;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.constant.HttpConstants;
import io.embrace.android.gradle.swazzler.util.compression.FileCompressor;
import io.embrace.android.gradle.swazzler.util.compression.ZstdFileCompressor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.OutputFile;

/**
 * Packs a React Native variant's JS bundle and sourcemap into one JSON file and uploads it.
 */
public class EmbraceRnSourcemapGeneratorTask extends GradleUploadTask {
    private static final Logger logger = Logger.newLogger(EmbraceRnSourcemapGeneratorTask.class);

    private final FileCompressor fileCompressor = new ZstdFileCompressor(getSentryLogger());

    /**
     * Either input may be left unset; onRun treats that as nothing to upload rather than as an
     * error.
     */
    private final RegularFileProperty bundleFileProperty = getObjects().fileProperty();
    private final RegularFileProperty sourceMapInputFileProperty = getObjects().fileProperty();
    private final RegularFileProperty sourceMapJsonFileProperty = getObjects().fileProperty();

    @Override
    public void onRun() {
        super.onRun();

        File bundle = bundleFileProperty.getAsFile().getOrNull();
        File sourceMap = sourceMapInputFileProperty.getAsFile().getOrNull();
        // Debug variants usually have no bundle; a missing file skips the upload without failing the build.
        if (bundle == null || sourceMap == null) {
            // Only one file is named, so when both are missing the message says bundle.
            logger.info(String.format("React Native %s not found for variant %s. Sourcemap will not be uploaded.",
                    bundle == null ? "bundle" : "sourcemap", getVariantInfo().get().getName()));
            return;
        }

        try {
            // Read with get(), so an unset output throws inside the try and is reported and
            // wrapped like any other failure.
            File json = sourceMapJsonFileProperty.getAsFile().get();
            writeJson(bundle, sourceMap, json);
            uploadJson(json);
        } catch (Exception e) {
            getSentryLogger().get().sendException(e);
            throw new TaskException("Failed uploading React Native sourcemap.", e);
        }
    }

    private void writeJson(File bundle, File sourceMap, File json) throws IOException {
        // Insertion order fixes the JSON layout as {"bundle":...,"sourcemap":...}, and Gson
        // escapes the quotes and line breaks inside both file texts.
        Map<String, String> content = new LinkedHashMap<>();
        // Files.readString decodes the file as UTF-8 and throws an IOException on malformed bytes.
        content.put("bundle", Files.readString(bundle.toPath()));
        content.put("sourcemap", Files.readString(sourceMap.toPath()));
        // The output folder may not exist yet, and any existing JSON is overwritten by the write
        // below.
        Files.createDirectories(json.getParentFile().toPath());
        Files.write(json.toPath(), new Gson().toJson(content).getBytes(StandardCharsets.UTF_8));
    }

    private void uploadJson(File json) throws IOException {
        // The compressed copy goes into a compressed folder beside the JSON; a null result means
        // compression failed, so the raw JSON is sent instead.
        File fileToUpload = fileCompressor.compress(json, new File(json.getParentFile(), "compressed").getPath());
        if (fileToUpload == null) {
            fileToUpload = json;
            logger.info("Error while compressing file. Original sourcemap JSON will be uploaded");
        }

        // The part keeps the JSON's file name and the JSON media type even when the compressed
        // bytes are sent.
        RequestBody requestBody = newUploadForm()
                .addFormDataPart(KEY_MAPPING_FILE, json.getName(),
                        RequestBody.create(fileToUpload, HttpConstants.MEDIA_TYPE_JSON))
                .build();
        // Both callbacks only log, so an error response gives a warning without failing the task
        // here.
        executeUpload(getUrlSymbolUpload().get(), requestBody, new UploadResponse() {
            @Override
            public void onResponse(ResponseBody response) {
                logger.info(String.format("React Native sourcemap was successfully uploaded {variant=%s build_id=%s}",
                        getVariantInfo().get().getName(), getBuildId().get()));
            }

            @Override
            public void onError(String errorMessage, int code) {
                logger.warn(String.format("Failed to upload React Native sourcemap {variant=%s build_id=%s}. status=%d error=%s",
                        getVariantInfo().get().getName(), getBuildId().get(), code, errorMessage));
            }
        });
    }

    @InputFile
    @Optional
    public RegularFileProperty getBundleFileProperty() {
        return bundleFileProperty;
    }

    @InputFile
    @Optional
    public RegularFileProperty getSourceMapInputFileProperty() {
        return sourceMapInputFileProperty;
    }

    @OutputFile
    public RegularFileProperty getSourceMapJsonFileProperty() {
        return sourceMapJsonFileProperty;
    }
}

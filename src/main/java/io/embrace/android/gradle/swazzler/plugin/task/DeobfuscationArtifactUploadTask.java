/*
 * Gradle task that finds the mapping.txt produced for one build variant, compresses it when it
 * can, and posts it with the app id, API token and build ID to the configured symbol upload URL.
 * onRun first runs the inherited checks. Then findMappingFile chooses between two candidate paths
 * under the build info input directory, and uploadMappingFile builds the multipart body and hands
 * it to executeUpload. Any exception inside the upload step is reported through the Sentry logger
 * and rethrown as a TaskException, while a non-success response other than 403 is only logged as a
 * warning.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.constant.HttpConstants;
import io.embrace.android.gradle.swazzler.util.FileUtils;
import io.embrace.android.gradle.swazzler.util.compression.FileCompressor;
import io.embrace.android.gradle.swazzler.util.compression.ZstdFileCompressor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.tasks.InputDirectory;

public class DeobfuscationArtifactUploadTask extends GradleUploadTask {
    public static final String NAME = "deobfuscationArtifactUploadTask";
    private static final String FILE_NAME_MAPPING_TXT = "mapping.txt";
    private static final Logger logger = Logger.newLogger(DeobfuscationArtifactUploadTask.class);

    /**
     * Compresses with Zstandard into getCompressedOutputDir; prepareRequestBody treats a null
     * result from compress as failure.
     */
    private final FileCompressor fileCompressor = new ZstdFileCompressor(getSentryLogger());
    private final DirectoryProperty buildInfoInputDirectory = getObjects().directoryProperty();

    @Override
    public void onRun() {
        // Validation runs outside the try block, so its TaskException reaches Gradle without being
        // sent to Sentry or wrapped.
        super.onRun();

        try {
            logger.info(String.format("Starting Deobfuscation artifact upload task {app-id=%s, build-id=%s}.",
                    getAppId().get(), getBuildId().get()));

            File mappingFile = findMappingFile();
            uploadMappingFile(mappingFile);

        } catch (Exception e) {
            getSentryLogger().get().sendException(e);
            throw new TaskException("Failed uploading mapping artifact.", e);
        }
    }

    File findMappingFile() throws FileNotFoundException {
        // Both mapping file locations are checked; when both exist the most recently modified one wins.
        String filesPathPre36 = getDeobfuscationFilesPathPre36();
        File mappingFilePre36 = FileUtils.getFileAtPath(filesPathPre36);

        String filesPathPost36 = getDeobfuscationFilesPathPost36();
        File mappingFilePost36 = FileUtils.getFileAtPath(filesPathPost36);

        // When at most one file is present, that file is returned; when neither is present, the
        // task cannot continue.
        if (mappingFilePost36 == null || mappingFilePre36 == null) {
            if (mappingFilePost36 != null) {
                return mappingFilePost36;
            } else if (mappingFilePre36 != null) {
                return mappingFilePre36;
            }

            FileNotFoundException e = new FileNotFoundException(String.format("Could not find deobfuscation symbol mapping artifact for variant %s.",
                    getVariantInfo().get().getName()));
            getSentryLogger().get().sendException(e);
            throw e;
        }
        // Both paths can name the same file, for example when there is no flavor and the variant
        // name equals the build type, so the message is logged only when they differ, ignoring
        // case.
        if (!mappingFilePre36.getPath().equalsIgnoreCase(mappingFilePost36.getPath())) {
            logger.info(String.format("Found multiple mapping artifacts for variant %s", getVariantInfo().get().getName()));
        }

        // Ties in modification time, including the same file found twice, go to the pre-3.6 path.
        if (mappingFilePost36.lastModified() > mappingFilePre36.lastModified()) {
            logger.debug("Selected mappingFilePost36 as most recently modified");
            return mappingFilePost36;
        }

        logger.debug("Selected mappingFilePre36 as most recently modified");
        return mappingFilePre36;
    }

    private void uploadMappingFile(File file) throws IOException {
        logger.info(String.format("Uploading deobfuscation symbol mapping file {%s}", file.getAbsolutePath()));

        RequestBody requestBody = prepareRequestBody(file, getAppId().get(), getApiToken().get(), getBuildId().get());
        executeUpload(getUrlSymbolUpload().get(), requestBody, new UploadResponse() {
            // Neither callback fails the task; only a 403, thrown inside executeUpload, or an I/O
            // error does.
            @Override
            public void onResponse(ResponseBody response) {
                logger.info(String.format("Deobfuscation symbols mapping file was successfully uploaded {variant=%s build_id=%s}",
                        getVariantInfo().get().getName(), getBuildId().get()));
            }

            @Override
            public void onError(String errorMessage, int code) {
                logger.warn(String.format("Failed to upload deobfuscation symbols mapping file {variant=%s build_id=%s}. status=%d error=%s",
                        getVariantInfo().get().getName(), getBuildId().get(), code, errorMessage));
            }
        });
    }

    MultipartBody prepareRequestBody(File file, String appId, String apiToken, String buildId) {
        String outputDir = getCompressedOutputDir();

        // If compression fails the original file is sent; either way the part is named mapping.txt
        // and marked text/plain.
        File fileToUpload = fileCompressor.compress(file, outputDir);
        if (fileToUpload == null) {
            fileToUpload = file;
            logger.info("Error while compressing file. Original mapping file will be uploaded");
        }

        return new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(KEY_APP_ID, appId)
                .addFormDataPart(KEY_API_TOKEN, apiToken)
                .addFormDataPart(KEY_BUILD_ID, buildId)
                .addFormDataPart(KEY_MAPPING_FILE,
                FILE_NAME_MAPPING_TXT,
                RequestBody.create(fileToUpload, HttpConstants.MEDIA_TYPE_TEXT_PLAIN)
        ).build();
    }

    @SuppressWarnings("PMD.OneDeclarationPerLine")
    private String getDeobfuscationFilesPathPre36() {
        String flavorName = getVariantInfo().get().getFlavorName();
        String buildTypeName = getVariantInfo().get().getBuildTypeName();

        String mappingFileFolder;
        // With flavor free and build type release the folder is free/release, giving
        // <buildDir>/outputs/mapping/free/release/mapping.txt; a blank flavor gives just release.
        if (StringUtils.isBlank(flavorName)) {
            mappingFileFolder = buildTypeName;
        } else {
            mappingFileFolder = String.format("%s/%s", flavorName, buildTypeName);
        }

        File buildDir = getBuildInfoInputDirectory().get().getAsFile();
        return String.format("%s/outputs/mapping/%s/%s",
                buildDir,
                mappingFileFolder,
                FILE_NAME_MAPPING_TXT);
    }

    @SuppressWarnings("PMD.OneDeclarationPerLine")
    private String getDeobfuscationFilesPathPost36() {
        // Uses the full variant name as one folder, for example
        // <buildDir>/outputs/mapping/<variantName>/mapping.txt.
        String variantName = getVariantInfo().get().getName();
        File buildDir = getBuildInfoInputDirectory().get().getAsFile();

        return String.format("%s/outputs/mapping/%s/%s",
                buildDir,
                variantName,
                FILE_NAME_MAPPING_TXT);
    }

    private String getCompressedOutputDir() {
        String variantName = getVariantInfo().get().getName();
        // Compressed copies go to a per-variant folder under outputs/embrace, kept apart from
        // outputs/mapping.
        return String.format("%s/outputs/embrace/mapping/compressed/%s",
                getBuildInfoInputDirectory().get().getAsFile(),
                variantName);
    }

    /**
     * Gradle checks this directory as a task input; every candidate mapping path and the
     * compressed output folder are built from it.
     */
    @InputDirectory
    public DirectoryProperty getBuildInfoInputDirectory() {
        return buildInfoInputDirectory;
    }
}

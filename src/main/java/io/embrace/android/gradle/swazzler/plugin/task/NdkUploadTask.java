package io.embrace.android.gradle.swazzler.plugin.task;

import com.google.gson.Gson;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.unity.UnitySymbolsDir;
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint;
import io.embrace.android.gradle.swazzler.util.UnitySymbolFilesManager;
import io.embrace.android.gradle.swazzler.util.compression.FileCompressor;
import io.embrace.android.gradle.swazzler.util.compression.ZstdFileCompressor;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.file.FileCollection;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.OutputDirectory;

/**
 * Uploads the symbols of the app's shared objects and writes a resource naming them.
 */
public class NdkUploadTask extends GradleUploadTask {

    /**
     * Any type other than NATIVE or UNITY makes getArchitectureDirs return no folders.
     */
    public enum NdkType { UNITY, NATIVE, UNDEFINED }

    /**
     * Form field that carries the architecture folder's name beside each uploaded file.
     */
    static final String KEY_ARCH = "arch";
    /**
     * The path is relative to the generated resources dir, so the resource lands in that dir's
     * values folder.
     */
    private static final String RESOURCE_FILE = "values/embrace_ndk_symbols.xml";
    /**
     * Becomes emb_ndk_symbols once writeStringResources adds its prefix.
     */
    private static final String RESOURCE_NAME = "ndk_symbols";
    private static final MediaType MEDIA_TYPE_OCTET_STREAM = MediaType.get("application/octet-stream");
    private static final Logger logger = Logger.newLogger(NdkUploadTask.class);

    private final FileCompressor fileCompressor = new ZstdFileCompressor(getSentryLogger());

    private final ListProperty<File[]> archFiles = getObjects().listProperty(File[].class);
    private final ListProperty<String> mappingFilesFolders = getObjects().listProperty(String.class);
    private final DirectoryProperty generatedEmbraceResourcesDirectory = getObjects().directoryProperty();
    /**
     * Compressed copies are written here, one subfolder per architecture.
     */
    private final DirectoryProperty deobfuscatedFilesDirPath = getObjects().directoryProperty();
    private final Property<NdkType> ndkType = getObjects().property(NdkType.class);
    private final Property<UnitySymbolsDir> unitySymbolsDir = getObjects().property(UnitySymbolsDir.class);
    private final Property<Boolean> ndkEnabled = getObjects().property(Boolean.class);
    private final ConfigurableFileCollection architectureFilesForNative = getObjects().fileCollection();

    @Override
    public void onRun() {
        super.onRun();

        // Per architecture, each shared object's file name and the SHA-1 of its compressed upload.
        Map<String, Map<String, String>> symbols = new TreeMap<>();
        try {
            for (File archDir : getArchitectureDirs()) {
                File[] files = archDir.listFiles(this::isSharedObject);
                // Sorting fixes the upload order by path.
                Arrays.sort(files);
                String arch = archDir.getName();
                // The subfolder is keyed by the architecture folder's name, for example arm64-v8a,
                // so compressed copies with the same name from different architectures don't
                // collide.
                File outputDir = new File(deobfuscatedFilesDirPath.get().getAsFile(), arch);
                for (File file : files) {
                    // As for mapping files, a failed compression uploads the original file.
                    File compressed = fileCompressor.compress(file, outputDir.getPath());
                    File fileToUpload = compressed != null ? compressed : file;
                    // The hash is of the bytes actually sent, which is the compressed copy when
                    // there is one, not the original file.
                    String hash = sha1(fileToUpload);
                    // The upload happens before the hash is recorded, so a thrown IOException
                    // stops the loop and no resource is written.
                    upload(arch, file.getName(), fileToUpload);
                    // Nested TreeMaps keep architectures and file names sorted, so the same files
                    // always give the same JSON, shaped like {"arm64-v8a":{"libfoo.so":"<sha1>"}}.
                    symbols.computeIfAbsent(arch, key -> new TreeMap<>()).put(file.getName(), hash);
                }
            }
            // An empty map is still written below, as the JSON {}, so the resource exists either
            // way.
            if (symbols.isEmpty()) {
                logger.warn(String.format("No NDK symbols found for variant %s {ndkType=%s}.",
                        getVariantInfo().get().getName(), ndkType.getOrNull()));
            }
            ResourceInjectionTask.writeStringResources(
                    new File(generatedEmbraceResourcesDirectory.get().getAsFile(), RESOURCE_FILE),
                    Collections.singletonMap(RESOURCE_NAME, new Gson().toJson(symbols)));
        } catch (IOException | NoSuchAlgorithmException e) {
            // Only IO and digest failures are sent to Sentry here before the task fails.
            getSentryLogger().get().sendException(e);
            throw new TaskException("Failed uploading NDK symbols.", e);
        }
    }

    /**
     * The architecture folders: those of the native build's obj folder, or those of the Unity
     * symbols dir.
     */
    private List<File> getArchitectureDirs() {
        List<File> dirs = new ArrayList<>();
        // The type is compared through getOrNull, so an unset type falls through to no folders
        // instead of throwing.
        if (ndkType.getOrNull() == NdkType.NATIVE) {
            dirs.addAll(architectureFilesForNative.getFiles());
        } else if (ndkType.getOrNull() == NdkType.UNITY && unitySymbolsDir.isPresent()
                && unitySymbolsDir.get().isDirPresent()) {
            // Every entry of the Unity folder is taken here; entries that are not folders are
            // dropped just below.
            dirs.addAll(Arrays.asList(unitySymbolsDir.get().getUnitySymbolsDir().listFiles()));
        }
        // Drops plain files and paths that don't exist, since only folders hold per-architecture
        // symbols.
        dirs.removeIf(dir -> !dir.isDirectory());
        // Sorted by path so architectures are processed in a fixed order.
        Collections.sort(dirs);
        return dirs;
    }

    private boolean isSharedObject(File file) {
        // Unity folders use UnitySymbolFilesManager.Factory.isSymbolFile; every other type accepts
        // only regular files ending in .so, so libmain.so passes but libmain.so.debug does not.
        return file.isFile() && (ndkType.get() == NdkType.UNITY
                ? UnitySymbolFilesManager.Factory.isSymbolFile(file) : file.getName().endsWith(".so"));
    }

    private void upload(String arch, String fileName, File file) throws IOException {
        logger.info(String.format("Uploading NDK symbols {arch=%s, file=%s}", arch, fileName));
        RequestBody requestBody = newUploadForm()
                .addFormDataPart(KEY_ARCH, arch)
                .addFormDataPart(KEY_MAPPING_FILE, fileName, RequestBody.create(file, MEDIA_TYPE_OCTET_STREAM))
                .build();
        // The NDK endpoint's path is appended to the symbol upload base URL, and both callbacks
        // only log, so an error response does not fail the task from here.
        executeUpload(getUrlSymbolUpload().get() + EmbraceEndpoint.NDK.getUrl(), requestBody, new UploadResponse() {
            @Override
            public void onResponse(ResponseBody response) {
                logger.info(String.format("NDK symbols uploaded {arch=%s, file=%s, build_id=%s}",
                        arch, fileName, getBuildId().get()));
            }

            @Override
            public void onError(String errorMessage, int code) {
                logger.warn(String.format("Failed to upload NDK symbols {arch=%s, file=%s, build_id=%s}. status=%d error=%s",
                        arch, fileName, getBuildId().get(), code, errorMessage));
            }
        });
    }

    private static String sha1(File file) throws IOException, NoSuchAlgorithmException {
        // Reads the whole file into memory before hashing it.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()));
        // Signum 1 keeps the digest positive and %040x pads it to 40 hex digits, so a digest
        // starting with a zero byte still gives a full-length string.
        return String.format("%040x", new BigInteger(1, digest));
    }

    @Internal
    public ListProperty<File[]> getArchFiles() {
        return archFiles;
    }

    @Internal
    public ListProperty<String> getMappingFilesFolders() {
        return mappingFilesFolders;
    }

    @OutputDirectory
    public DirectoryProperty getGeneratedEmbraceResourcesDirectory() {
        return generatedEmbraceResourcesDirectory;
    }

    @OutputDirectory
    public DirectoryProperty getDeobfuscatedFilesDirPath() {
        return deobfuscatedFilesDirPath;
    }

    /**
     * This is a required input, so Gradle refuses to run the task without a type and the get() in
     * isSharedObject has a value.
     */
    @Input
    public Property<NdkType> getNdkType() {
        return ndkType;
    }

    @Input
    @Optional
    public Property<UnitySymbolsDir> getUnitySymbolsDir() {
        return unitySymbolsDir;
    }

    @Input
    public Property<Boolean> getNdkEnabled() {
        return ndkEnabled;
    }

    @InputFiles
    public FileCollection getArchitectureFilesForNative() {
        return architectureFilesForNative;
    }

    /**
     * setFrom replaces any files set earlier rather than adding to them.
     */
    public void setArchitectureFilesForNative(FileCollection files) {
        architectureFilesForNative.setFrom(files);
    }
}

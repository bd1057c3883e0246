package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.config.unity.UnitySymbolsDir;

import java.io.File;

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

    public enum NdkType { UNITY, NATIVE, UNDEFINED }

    private final ListProperty<File[]> archFiles = getObjects().listProperty(File[].class);
    private final ListProperty<String> mappingFilesFolders = getObjects().listProperty(String.class);
    private final DirectoryProperty generatedEmbraceResourcesDirectory = getObjects().directoryProperty();
    private final DirectoryProperty deobfuscatedFilesDirPath = getObjects().directoryProperty();
    private final Property<NdkType> ndkType = getObjects().property(NdkType.class);
    private final Property<UnitySymbolsDir> unitySymbolsDir = getObjects().property(UnitySymbolsDir.class);
    private final Property<Boolean> ndkEnabled = getObjects().property(Boolean.class);
    private final ConfigurableFileCollection architectureFilesForNative = getObjects().fileCollection();

    @Override
    public void onRun() {
        super.onRun();
        // Behaviour comes with the issue "NDK symbols: ndkUploadTask<Variant> for native and Unity projects".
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

    public void setArchitectureFilesForNative(FileCollection files) {
        architectureFilesForNative.setFrom(files);
    }
}

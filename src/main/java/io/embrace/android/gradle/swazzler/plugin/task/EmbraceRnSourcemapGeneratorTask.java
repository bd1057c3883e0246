package io.embrace.android.gradle.swazzler.plugin.task;

import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.OutputFile;

/**
 * Packs a React Native variant's JS bundle and sourcemap into one JSON file and uploads it.
 */
public class EmbraceRnSourcemapGeneratorTask extends GradleUploadTask {

    private final RegularFileProperty bundleFileProperty = getObjects().fileProperty();
    private final RegularFileProperty sourceMapInputFileProperty = getObjects().fileProperty();
    private final RegularFileProperty sourceMapJsonFileProperty = getObjects().fileProperty();

    @Override
    public void onRun() {
        super.onRun();
        // Behaviour comes with the issue "React Native".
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

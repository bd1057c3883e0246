/*
 * Runs ndkUploadTaskRelease against a local SymbolStore in three setups: symbol files under
 * unityLibrary/symbols, shared objects copied into the obj folder of externalNativeBuildRelease,
 * and the default config, where the NDK is off. uploadAndCheck runs the task and stops the store.
 * For each arch/name file it then compares the stored bytes with the source and looks for the
 * file's SHA-1 entry in the generated embrace_ndk_symbols.xml. The tests that enable the NDK
 * replace the literal false setting, so the example config must contain it in exactly that form.
 */
package io.embrace.android.gradle.swazzler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import symbolstore.SymbolStore;

class NdkUploadIT {
    /**
     * Replacement text for "ndk_enabled": false, which replace requires to be present in the
     * example config.
     */
    private static final String NDK_ON = "\"ndk_enabled\": true";

    @TempDir
    Path temp;

    @Test
    void unityExportUploadsItsSymbolFilesAndListsThemInAResource() throws Exception {
        // Two symbol files under two ABI folders, each beginning with the ELF magic bytes.
        GradleFixture fixture = new GradleFixture(temp)
                .replace("src/main/embrace-config.json", "\"ndk_enabled\": false", NDK_ON)
                .write("unityLibrary/symbols/arm64-v8a/libil2cpp.sym.so", "\u007fELF il2cpp")
                .write("unityLibrary/symbols/armeabi-v7a/libunity.sym.so", "\u007fELF unity");
        // The paths are given relative to unityLibrary/symbols, in arch/name form.
        uploadAndCheck(fixture, "unityLibrary/symbols", "arm64-v8a/libil2cpp.sym.so", "armeabi-v7a/libunity.sym.so");
    }

    /** AGP creates externalNativeBuildRelease on a stand-in NDK; its action only puts the .so files in its obj folder. */
    @Test
    void nativeBuildUploadsTheSharedObjectsOfItsObjFolder() throws Exception {
        // Path prefix inside the fixture; the revision in the folder name matches Pkg.Revision in
        // the source.properties written below.
        String ndk = "sdk/ndk/23.1.7779620/";
        // Enables CMake for the app, then uses tasks.configureEach to clear the actions of the
        // CMake and externalNativeBuild tasks so nothing is compiled, and gives
        // externalNativeBuildRelease a single action that copies native/ into its obj folder.
        GradleFixture fixture = new GradleFixture(temp)
                .replace("src/main/embrace-config.json", "\"ndk_enabled\": false", NDK_ON)
                .replace("build.gradle", "    buildTypes {",
                        "    externalNativeBuild { cmake { path 'CMakeLists.txt' } }\n    buildTypes {")
                .append("build.gradle", "tasks.configureEach { t ->\n"
                        + "    if (t.name.contains('CMake') || t.name.startsWith('externalNativeBuild')) t.actions = []\n"
                        + "    if (t.name == 'externalNativeBuildRelease') t.doLast { copy { from 'native'; into t.objFolder.dir('obj') } }\n"
                        + "}\n")
                .write("CMakeLists.txt", "")
                .write("local.properties", "sdk.dir=" + temp.resolve("example/sdk") + "\ncmake.dir=" + temp.resolve("example/sdk/cmake") + "\n")
                .append("gradle.properties", "\nandroid.builder.sdkDownload=false\n")
                .write(ndk + "source.properties", "Pkg.Revision = 23.1.7779620\n")
                .write(ndk + "meta/abis.json", "{\"armeabi-v7a\":{\"bitness\":32},\"arm64-v8a\":{\"bitness\":64},"
                        + "\"x86\":{\"bitness\":32},\"x86_64\":{\"bitness\":64}}")
                .write(ndk + "prebuilt/linux-x86_64/.keep", "")
                .write("sdk/cmake/bin/cmake", "#!/bin/sh\necho cmake version 3.22.1\n")
                .write("native/arm64-v8a/libnative.so", "\u007fELF arm64")
                .write("native/x86_64/libnative.so", "\u007fELF x86_64");
        // A libc++_shared.so is placed under the sysroot lib folder of each of the four target
        // triples.
        for (String triple : new String[]{"arm-linux-androideabi", "aarch64-linux-android", "i686-linux-android", "x86_64-linux-android"}) {
            fixture.write(ndk + "toolchains/llvm/prebuilt/linux-x86_64/sysroot/usr/lib/" + triple + "/libc++_shared.so", "");
        }
        // The cmake script only echoes a version, and it needs the execute bit to run; the
        // assertion fails if the bit cannot be set.
        assertTrue(fixture.file("sdk/cmake/bin/cmake").toFile().setExecutable(true));
        // The sources are read from native/, the folder the build action copies into the obj
        // folder.
        uploadAndCheck(fixture, "native", "arm64-v8a/libnative.so", "x86_64/libnative.so");
    }

    @Test
    void disabledNdkSkipsTheTask() {
        // The default example config leaves the NDK off, so the task is reported SKIPPED;
        // --console=plain prints plain task status lines that the check can match.
        GradleFixture.Result result = new GradleFixture(temp).run("ndkUploadTaskRelease", "--console=plain");
        assertTrue(result.output.contains("> Task :ndkUploadTaskRelease SKIPPED"), result::toString);
    }

    /** Each file (arch/name below sourceDir) is stored decompressed and listed with the SHA-1 of its upload. */
    private void uploadAndCheck(GradleFixture fixture, String sourceDir, String... files) throws Exception {
        // The store is started only after the fixture's files are written, and it is stopped in
        // finally even if run throws.
        SymbolStore store = new SymbolStore(0, temp.resolve("store"), GradleFixture.APP_ID, GradleFixture.API_TOKEN);
        fixture.baseUrl(store.start());
        GradleFixture.Result result;
        try {
            result = fixture.run("ndkUploadTaskRelease", "--console=plain");
        } finally {
            store.stop();
        }
        assertTrue(result.succeeded(), result::toString);
        String resource = fixture.read("build/generated/embrace/res/release/values/embrace_ndk_symbols.xml");
        for (String file : files) {
            Path stored;
            // The build id directory is not known in advance, so every directory under the app id
            // is searched for ndk/<arch>/<name>, and orElseThrow fails the test if none has the
            // file.
            try (var builds = Files.list(store.dir().resolve(GradleFixture.APP_ID))) {
                stored = builds.map(build -> build.resolve("ndk/" + file)).filter(Files::exists).findFirst().orElseThrow();
            }
            // The stored file must be byte-for-byte equal to the source file.
            assertArrayEquals(Files.readAllBytes(fixture.file(sourceDir + "/" + file)), Files.readAllBytes(stored));
            String[] archAndName = file.split("/");
            // Builds the escaped JSON fragment. For arm64-v8a/libnative.so it is
            // \"arm64-v8a\":{\"libnative.so\":\"<sha1>\"}, where the hash comes from the copy
            // under build/outputs/embrace/native/mapping/release.
            String expected = String.format("\\\"%s\\\":{\\\"%s\\\":\\\"%s\\\"}", archAndName[0], archAndName[1],
                    sha1(fixture.file("build/outputs/embrace/native/mapping/release/" + file)));
            assertTrue(resource.contains(expected), resource);
        }
    }

    /**
     * Signum 1 reads the digest as a positive number, and %040x pads it to 40 hex digits, putting
     * back the leading zeros that BigInteger drops.
     */
    private static String sha1(Path file) throws Exception {
        return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file))));
    }
}

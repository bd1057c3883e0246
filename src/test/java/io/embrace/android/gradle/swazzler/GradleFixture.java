/*
 * Gives each test its own project and runs Gradle on it. The constructor copies example/ into the
 * test's temp dir, leaving out build output, and then points build.gradle at a file repository
 * where pluginRepository has just installed the packaged jar and pom. The editing methods resolve
 * paths against dir and return the fixture, so calls can be chained before run. run starts
 * stubs/gradle on dir and returns its exit code and merged output as a Result. IO failures surface
 * as UncheckedIOException, so tests need no checked exceptions for setup.
 */
package io.embrace.android.gradle.swazzler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * A copy of example/ that a test changes for its case and builds with stubs/gradle, the way a user
 * runs the plugin. The plugin comes from the jar this build packaged, through a local repository.
 */
public final class GradleFixture {
    /**
     * App id the tests expect from the example's config file; tests also start SymbolStore with
     * it.
     */
    public static final String APP_ID = "abcde";
    /**
     * Token the tests give SymbolStore as the one it accepts.
     */
    public static final String API_TOKEN = "0123456789abcdef0123456789abcdef";
    /**
     * Working directory of the test JVM, used as the root for example/, stubs/gradle and target/.
     */
    private static final Path ROOT = Paths.get("").toAbsolutePath();

    /**
     * Root of the copied project; every relative path given to the helpers resolves against it.
     */
    public final Path dir;

    public GradleFixture(Path tempDir) {
        dir = tempDir.resolve("example");
        copyTree(ROOT.resolve("example"), dir);
        // replace throws unless the copy contains mavenLocal(), so example/build.gradle must keep
        // that text.
        replace("build.gradle", "mavenLocal()", "maven { url '" + pluginRepository().toUri() + "' }");
    }

    /** Where the packaged jar is published for the fixtures, as Maven would install it. */
    private static synchronized Path pluginRepository() {
        // One repository under target/it-repo is shared by all fixtures, and the version directory
        // follows the Maven layout group/artifact/version.
        Path repo = ROOT.resolve("target/it-repo");
        Path version = repo.resolve("io/embrace/swazzler/5.18.1");
        try {
            // Runs for every fixture. synchronized keeps concurrent tests in one JVM from copying
            // over each other, and REPLACE_EXISTING lets a newly packaged jar replace the earlier
            // copy.
            Files.createDirectories(version);
            Files.copy(ROOT.resolve("target/swazzler-5.18.1.jar"), version.resolve("swazzler-5.18.1.jar"),
                    StandardCopyOption.REPLACE_EXISTING);
            // The project's pom.xml is installed as the plugin's pom so Gradle can resolve the jar
            // as a Maven module.
            Files.copy(ROOT.resolve("pom.xml"), version.resolve("swazzler-5.18.1.pom"),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return repo;
    }

    public Path file(String relative) {
        return dir.resolve(relative);
    }

    public String read(String relative) {
        try {
            // Reads the whole file as UTF-8; a missing file throws UncheckedIOException.
            return new String(Files.readAllBytes(file(relative)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public GradleFixture write(String relative, String content) {
        try {
            // Parent directories are created first, so tests can write into folders example/
            // lacks, and an existing file is overwritten.
            Files.createDirectories(file(relative).getParent());
            Files.write(file(relative), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public GradleFixture append(String relative, String content) {
        // A missing file counts as empty, so append also creates files.
        return write(relative, (Files.exists(file(relative)) ? read(relative) : "") + content);
    }

    public GradleFixture replace(String relative, String old, String replacement) {
        String content = read(relative);
        // Failing here catches an edit that would otherwise change nothing after example/ changes.
        // Every occurrence of old is replaced, not just the first.
        if (!content.contains(old)) {
            throw new IllegalStateException(relative + " does not contain " + old);
        }
        return write(relative, content.replace(old, replacement));
    }

    public GradleFixture delete(String relative) {
        try {
            // Deleting a file that does not exist is not an error.
            Files.deleteIfExists(file(relative));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** Points the plugin at a symbol store on this machine. */
    public GradleFixture baseUrl(int port) {
        // The leading newline keeps the property on its own line even when the file has no
        // trailing newline.
        return append("gradle.properties", "\nembrace.baseUrl=http://127.0.0.1:" + port + "\n");
    }

    /** Runs stubs/gradle on the fixture. */
    public Result run(String... args) {
        // The command is the stub script, then -p with the project dir, then the caller's
        // arguments; run("tasks") executes stubs/gradle -p <dir> tasks.
        List<String> command = new ArrayList<>(List.of(ROOT.resolve("stubs/gradle").toString(), "-p", dir.toString()));
        command.addAll(List.of(args));
        try {
            // stderr is merged into stdout, so one stream holds all output and Result.output shows
            // errors next to the build log.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Reading to end of stream returns once the process closes its output, and the wait
            // after it is bounded at ten minutes.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!process.waitFor(10, TimeUnit.MINUTES)) {
                process.destroyForcibly();
            }
            return new Result(process.exitValue(), output);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // The interrupt status is restored before the interruption is rethrown unchecked.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Exit code and merged output of one run; toString puts both into assertion messages.
     */
    public static final class Result {
        public final int exitCode;
        public final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        public boolean succeeded() {
            return exitCode == 0;
        }

        @Override
        public String toString() {
            return "exit " + exitCode + "\n" + output;
        }
    }

    private static void copyTree(Path from, Path to) {
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk visits a directory before its contents, so target directories exist
            // before files are copied into them.
            for (Path source : (Iterable<Path>) paths::iterator) {
                String relative = from.relativize(source).toString();
                // Skips build/ and .gradle/ at the top of example/ along with everything below
                // them; "build/outputs/x" matches, but "app/build" does not. The match runs on the
                // relative path string with '/' separators.
                if (relative.matches("(build|\\.gradle)(/.*)?")) {
                    continue;
                }
                Path target = to.resolve(relative);
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

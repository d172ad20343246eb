/*
 * Builds a throwaway git repository with two tagged commits from the sample sources and compiles
 * its feature side, so every test reads the same classes and history. root() builds this once per
 * JVM and caches it. create() can be called again to get an independent copy that a test may
 * change.
 */
package cn.dalrolix.wings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.eclipse.jgit.api.Git;

/**
 * The sample project that the tests share: a git repository whose master holds
 * src/test/resources/sample under src/, and whose branch feature changes the body of
 * UserDao.find(String) and adds UserServiceImpl.count(). Each side has a tag (v1, v2). feature is
 * checked out and compiled into classes/.
 */
public final class SampleProject {

    /**
     * Set only inside the synchronized root(), so tests running at the same time share a single
     * build.
     */
    private static Path root;

    private SampleProject() {
    }

    public static synchronized Path root() throws Exception {
        if (root == null) {
            root = create(Files.createTempDirectory("sample"));
        }
        return root;
    }

    public static Path create(Path dir) throws Exception {
        Path src = dir.resolve("src");
        Path sample = Paths.get("src/test/resources/sample");
        for (Path file : list(sample)) {
            // Each file keeps its path relative to the sample folder under src/, and its parent
            // directories are created first.
            Files.createDirectories(src.resolve(sample.relativize(file)).getParent());
            Files.copy(file, src.resolve(sample.relativize(file)));
        }
        try (Git git = Git.init().setDirectory(dir.toFile()).setInitialBranch("master").call()) {
            // The first commit on master gets tag v1 before the feature branch is created from it.
            commit(git, "v1");
            git.checkout().setCreateBranch(true).setName("feature").call();
            // This is a plain text replacement; if the text is not found, the file stays the same
            // and the branches would not differ there.
            replace(src.resolve("demo/dao/UserDao.java"), "\"user:\" + id", "\"user-\" + id");
            // Inserts count() before the final closing brace, so the file must end with a line
            // break after that brace.
            replace(src.resolve("demo/service/UserServiceImpl.java"), "\n}\n", "\n    public int count() {\n        return 0;\n    }\n}\n");
            commit(git, "v2");
        }
        List<String> args = list(src).stream().map(Path::toString).collect(Collectors.toList());
        // The javac arguments are -d classes first, then every file under src. Since feature is
        // checked out, the compiled classes hold count() and the changed find.
        args.addAll(0, List.of("-d", dir.resolve("classes").toString()));
        // A nonzero exit code from the system compiler means compilation failed;
        // getSystemJavaCompiler returns null unless the tests run on a JDK.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("sample does not compile");
        }
        return dir;
    }

    private static void commit(Git git, String tag) throws Exception {
        git.add().addFilepattern(".").call();
        git.commit().setMessage(tag).setAuthor("test", "test@localhost").setCommitter("test", "test@localhost").call();
        // Lightweight tags point at the commit just made, so v1 and v2 mark the same states as
        // master and feature.
        git.tag().setName(tag).setAnnotated(false).call();
    }

    private static void replace(Path file, String from, String to) throws IOException {
        // Files.readString and writeString both use UTF-8.
        Files.writeString(file, Files.readString(file).replace(from, to));
    }

    private static List<Path> list(Path dir) throws IOException {
        // Files.walk keeps the directory open, so the stream is closed once the files are
        // collected.
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(Files::isRegularFile).collect(Collectors.toList());
        }
    }
}

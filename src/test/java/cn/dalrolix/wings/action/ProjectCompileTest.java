/*
 * Runs ProjectCompile on real projects in temporary directories: a one-class Maven project
 * packaged with the mvn found on the PATH, and a Gradle project whose gradlew is a shell script.
 * Each test expects true for a good build and false for a failing one, and reads the log file it
 * named to see what ran.
 */
package cn.dalrolix.wings.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.dalrolix.wings.model.GradleParam;
import cn.dalrolix.wings.model.MavenParam;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class ProjectCompileTest {

    /**
     * The artifactId tiny and version 1 make Maven name the jar tiny-1.jar, the file checked after
     * the build; a source and target of 17 need a JDK that can compile for release 17.
     */
    private static final String POM = "<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId><artifactId>tiny</artifactId>"
            + "<version>1</version><properties><maven.compiler.source>17</maven.compiler.source>"
            + "<maven.compiler.target>17</maven.compiler.target></properties></project>";

    /** Maven's home, found through the mvn on the PATH. */
    private static String mavenHome() throws Exception {
        Path mvn = Arrays.stream(System.getenv("PATH").split(File.pathSeparator)).map(dir -> Paths.get(dir, "mvn"))
                .filter(Files::isExecutable).findFirst().orElseThrow();
        // toRealPath follows links, so a /usr/bin/mvn that links to /opt/maven/bin/mvn gives
        // /opt/maven, two levels above the real script.
        return mvn.toRealPath().getParent().getParent().toString();
    }

    private static MavenParam tinyProject(String source) throws Exception {
        Path dir = Files.createTempDirectory("tiny");
        Files.writeString(dir.resolve("pom.xml"), POM);
        Files.createDirectories(dir.resolve("src/main/java/t"));
        Files.writeString(dir.resolve("src/main/java/t/Tiny.java"), source);
        MavenParam param = new MavenParam();
        param.setMavenPath(mavenHome());
        param.setPomPath(dir.resolve("pom.xml").toString());
        param.setCommand("package");
        param.setLogPath(dir.resolve("maven.log").toString());
        return param;
    }

    @Test
    public void mavenCompileBuildsTheJar() throws Exception {
        MavenParam param = tinyProject("package t; public class Tiny {}");
        assertTrue(ProjectCompile.mavenCompile(param));
        Path dir = Paths.get(param.getPomPath()).getParent();
        assertTrue(Files.isRegularFile(dir.resolve("target/tiny-1.jar")));
        assertTrue(Files.readString(dir.resolve("maven.log")).contains("BUILD SUCCESS"));

        // A fresh temporary project whose source does not compile, so the build fails and
        // mavenCompile must return false.
        assertFalse(ProjectCompile.mavenCompile(tinyProject("package t; public class Tiny { broken }")));
    }

    @Test
    public void gradleCompileRunsTheProjectsGradlew() throws Exception {
        Path dir = Files.createTempDirectory("gradle");
        // stands in for Gradle's wrapper: succeeds for the task build only
        Path gradlew = dir.resolve("gradlew");
        // The script's exit status is that of its last test, so tasks {build} with arguments
        // {--offline} and JAVA_HOME /opt/jdk print "gradle build --offline in /opt/jdk" and exit
        // 0; the log check thus expects tasks before arguments and JAVA_HOME taken from the param.
        Files.writeString(gradlew, "#!/bin/sh\necho \"gradle $* in $JAVA_HOME\"\n[ \"$1\" = build ]\n");
        gradlew.toFile().setExecutable(true);
        GradleParam param = new GradleParam();
        param.setProjectPath(dir.toString());
        param.setTasks(new String[]{"build"});
        param.setArguments(new String[]{"--offline"});
        param.setJavaHome("/opt/jdk");
        param.setLogPath(dir.resolve("gradle.log").toString());
        assertTrue(ProjectCompile.gradleCompile(param));
        assertTrue(Files.readString(dir.resolve("gradle.log")).contains("gradle build --offline in /opt/jdk"));

        param.setTasks(new String[]{"fail"});
        assertFalse(ProjectCompile.gradleCompile(param));
    }
}

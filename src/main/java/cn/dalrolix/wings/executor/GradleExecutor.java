/*
 * Runs a Gradle build as a child process in the project directory. It uses the project's own
 * gradlew script when present and otherwise gradle from the PATH. The command line is the
 * launcher, then the tasks, then the arguments. JAVA_HOME and an output log file are optional, and
 * the call blocks until Gradle exits.
 */
package cn.dalrolix.wings.executor;

import cn.dalrolix.wings.model.GradleParam;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 执行 Gradle 构建：项目的 gradlew，没有时为 PATH 中的 gradle
 */
public class GradleExecutor {

    private static final Logger log = LoggerFactory.getLogger(GradleExecutor.class);

    /**
     * 执行构建
     * @param gradleParam 项目路径、任务、参数、JDK路径、日志路径
     * @return Gradle 退出码为 0 时为 true
     */
    public boolean invoker(GradleParam gradleParam) {
        File projectDir = new File(gradleParam.getProjectPath());
        File gradlew = new File(projectDir, "gradlew");
        List<String> command = new ArrayList<>();
        // gradlew must exist as a regular file. Its absolute path is used because the child's
        // working directory is set separately and does not affect how the command itself is found.
        command.add(gradlew.isFile() ? gradlew.getAbsolutePath() : "gradle");
        if (gradleParam.getTasks() != null) {
            command.addAll(Arrays.asList(gradleParam.getTasks()));
        }
        if (gradleParam.getArguments() != null) {
            command.addAll(Arrays.asList(gradleParam.getArguments()));
        }
        // stderr is merged into stdout, so the log file or the inherited console receives both
        // streams in order.
        ProcessBuilder processBuilder = new ProcessBuilder(command).directory(projectDir).redirectErrorStream(true);
        if (StringUtils.isNotBlank(gradleParam.getJavaHome())) {
            processBuilder.environment().put("JAVA_HOME", gradleParam.getJavaHome());
        }
        if (StringUtils.isNotBlank(gradleParam.getLogPath())) {
            processBuilder.redirectOutput(new File(gradleParam.getLogPath()));
        } else {
            // Without a log path, inheritIO hands the child this process's stdin, stdout and
            // stderr.
            processBuilder.inheritIO();
        }
        try {
            return processBuilder.start().waitFor() == 0;
        } catch (IOException e) {
            log.error("Gradle invoke failed: {}", e.getMessage(), e);
            return false;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that the calling thread can still see the
            // interruption after false is returned.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}

/*
 * Runs a Maven build through maven-invoker, using a Maven installation directory fixed at
 * construction. Each call builds one batch-mode request from the pom path and a
 * whitespace-separated command string. It can add a JDK and a single profile, and it reports
 * success by the exit code.
 */
package cn.dalrolix.wings.executor;

import cn.dalrolix.wings.model.MavenParam;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.apache.maven.shared.invoker.DefaultInvocationRequest;
import org.apache.maven.shared.invoker.DefaultInvoker;
import org.apache.maven.shared.invoker.InvocationRequest;
import org.apache.maven.shared.invoker.Invoker;
import org.apache.maven.shared.invoker.MavenInvocationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 通过 maven-invoker 执行 Maven 构建
 */
public class MavenExecutor {

    private static final Logger log = LoggerFactory.getLogger(MavenExecutor.class);

    private final String mavenPath;

    public MavenExecutor(String mavenPath) {
        this.mavenPath = mavenPath;
    }

    /**
     * 执行构建
     * @param mavenParam pom路径、命令、JDK路径、profile
     * @return Maven 退出码为 0 时为 true
     */
    public boolean invoker(MavenParam mavenParam) {
        InvocationRequest request = new DefaultInvocationRequest();
        request.setPomFile(new File(mavenParam.getPomPath()));
        // Batch mode stops Maven from waiting on interactive input.
        request.setBatchMode(true);
        // The command string is split on whitespace, so "clean package -DskipTests" becomes three
        // arguments.
        request.addArgs(Arrays.asList(StringUtils.split(mavenParam.getCommand())));
        if (StringUtils.isNotBlank(mavenParam.getJavaHome())) {
            request.setJavaHome(new File(mavenParam.getJavaHome()));
        }
        if (StringUtils.isNotBlank(mavenParam.getProfile())) {
            request.setProfiles(Collections.singletonList(mavenParam.getProfile()));
        }
        Invoker invoker = new DefaultInvoker();
        invoker.setMavenHome(new File(mavenPath));
        try {
            // A non-zero exit code, such as a build or test failure, returns false just like an
            // invocation error does.
            return invoker.execute(request).getExitCode() == 0;
        } catch (MavenInvocationException e) {
            log.error("Maven invoke failed: {}", e.getMessage(), e);
            return false;
        }
    }
}

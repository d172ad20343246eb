/*
 * A Lombok @Data bean carrying the Maven executable path, POM path, command, JDK home, log path
 * and profile for a build.
 */
package cn.dalrolix.wings.model;

import lombok.Data;

/**
 * @Description Maven构建参数
 */
@Data
public class MavenParam {

    private String mavenPath;

    /**
     * pom文件路径
     */
    private String pomPath;

    /**
     * 构建命令
     */
    private String command;

    /**
     * JDK路径
     */
    private String javaHome;

    /**
     * 日志路径
     */
    private String logPath;

    /**
     * Maven profile
     */
    private String profile;

}

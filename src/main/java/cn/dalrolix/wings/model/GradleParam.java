package cn.dalrolix.wings.model;

import lombok.Data;

/**
 * @Description Gradle构建参数
 */
@Data
public class GradleParam {

    /**
     * 项目路径
     */
    private String projectPath;

    /**
     * 任务集合
     */
    private String[] tasks;

    /**
     * Gradle命令行参数
     */
    private String[] arguments;

    /**
     * 日志路径
     */
    private String logPath;

    /**
     * Gradle版本号
     */
    private String gradleVersion;

    /**
     * JDK路径
     */
    private String javaHome;


}

/*
 * Holds JaCoCo inputs and output for one module: the execution data file, compiled classes,
 * sources, report directory, and a title used as the bundle name.
 */
package cn.dalrolix.wings.model;

import lombok.Data;

import java.io.File;

/**
 * @Description Jacoco文件
 */
@Data
public class JacocoFile {

    private String title;

    private File executionDataFile;
    private File classesDirectory;
    private File sourceDirectory;
    private File reportDirectory;

    /**
     * Resolves each path against the base, e.g. base /work/app with target/classes gives
     * /work/app/target/classes; title stays null.
     */
    public JacocoFile(String projectBasePath, String execPath, String classesPath, String srcPath, String reportPath) {
        File projectDirectory = new File(projectBasePath);
        this.executionDataFile = new File(projectDirectory, execPath);
        this.classesDirectory = new File(projectDirectory, classesPath);
        this.sourceDirectory = new File(projectDirectory, srcPath);
        this.reportDirectory = new File(projectDirectory, reportPath);
    }

    public JacocoFile(){

    }


}

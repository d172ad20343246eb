/*
 * Merges JaCoCo .exec coverage files from one directory into a single destination file. The source
 * directory and destination are fixed at construction. executeMerge can limit the inputs to file
 * names that contain a given IP string, and it reports the outcome as a boolean instead of
 * throwing.
 */
package cn.dalrolix.wings.executor;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.jacoco.core.tools.ExecFileLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 合并 exec 文件
 */
public class CovMergeExecutor {

    private static final Logger log = LoggerFactory.getLogger(CovMergeExecutor.class);

    private final String execPath;

    private final String destFile;

    public CovMergeExecutor(String execPath, String destFile) {
        this.execPath = execPath;
        this.destFile = destFile;
    }

    /**
     * 合并 execPath 下的 exec 文件到 destFile
     * @param ip 服务器ip，不为空时只合并文件名含该ip的文件
     * @return 合并结果
     */
    public boolean executeMerge(String ip) {
        // Only the top level of execPath is listed and subdirectories are not searched. The IP
        // filter is a plain substring test on the file name.
        File[] execFiles = new File(execPath).listFiles(file -> file.isFile() && file.getName().endsWith(".exec")
                && (StringUtils.isBlank(ip) || file.getName().contains(ip)));
        // listFiles returns null when execPath is not a readable directory, and that case is
        // handled the same way as no matching files.
        if (execFiles == null || execFiles.length == 0) {
            log.warn("No exec file to merge in {}", execPath);
            return false;
        }
        ExecFileLoader execFileLoader = new ExecFileLoader();
        try {
            for (File execFile : execFiles) {
                execFileLoader.load(execFile);
            }
            // All files are loaded before saving, so data for the same class from several files is
            // combined. Passing false overwrites destFile instead of appending to it.
            execFileLoader.save(new File(destFile), false);
            return true;
        } catch (IOException e) {
            log.error("Jacoco merge failed: {}", e.getMessage(), e);
            return false;
        }
    }
}

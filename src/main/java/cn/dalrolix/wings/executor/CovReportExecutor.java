/*
 * Turns JaCoCo execution data into an HTML coverage report and returns the analysed bundle. Both
 * create and createList load one exec file and then get a CoverageBuilder from routerBuilder,
 * which registers Git credentials and asks CalDiffExecutor for the class list of the chosen
 * coverage type. They then run an Analyzer over compiled class directories, passing exclude names,
 * and write the report through an HTML visitor. createList merges the classes and sources of
 * several entries but takes the execution data, title and report directory from the first.
 */
package cn.dalrolix.wings.executor;

import cn.dalrolix.wings.enums.CoverageType;
import cn.dalrolix.wings.executor.diff.CalDiffExecutor;
import cn.dalrolix.wings.executor.diff.GitAdapter;
import cn.dalrolix.wings.model.JacocoFile;
import cn.dalrolix.wings.model.ProjectParam;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jacoco.core.analysis.Analyzer;
import org.jacoco.core.analysis.CoverageBuilder;
import org.jacoco.core.analysis.IBundleCoverage;
import org.jacoco.core.tools.ExecFileLoader;
import org.jacoco.report.DirectorySourceFileLocator;
import org.jacoco.report.FileMultiReportOutput;
import org.jacoco.report.IReportVisitor;
import org.jacoco.report.MultiSourceFileLocator;
import org.jacoco.report.html.HTMLFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 报告输出
 */
public class CovReportExecutor {

    private static final Logger log = LoggerFactory.getLogger(CovReportExecutor.class);

    /**
     * Git access and the diff run inside routerBuilder before any class is analysed, so a failing
     * diff stops the report; IOExceptions from loading or analysis reach the caller unwrapped.
     */
    public static IBundleCoverage create(JacocoFile jacocoFile, ProjectParam projectParam) throws Exception {
        log.debug("Jacoco report create begin: {}", jacocoFile.getExecutionDataFile());
        // 加载执行数据
        final ExecFileLoader execFileLoader = new ExecFileLoader();
        execFileLoader.load(jacocoFile.getExecutionDataFile());
        // 分析覆盖率数据
        final CoverageBuilder coverageBuilder = routerBuilder(projectParam);
        final Analyzer analyzer = new Analyzer(execFileLoader.getExecutionDataStore(), coverageBuilder);
        //分析class文件，进行排除
        analyzer.analyzeAll(jacocoFile.getClassesDirectory(), getExcludeAnalyzeClass(projectParam.getExcludes()));
        // The JacocoFile title becomes the bundle name in the report.
        final IBundleCoverage bundleCoverage = coverageBuilder.getBundle(jacocoFile.getTitle());
        createReport(bundleCoverage, execFileLoader, jacocoFile);
        log.debug("Jacoco report create end: {}", jacocoFile.getExecutionDataFile());
        return bundleCoverage;
    }

    private static void createReport(IBundleCoverage bundleCoverage, ExecFileLoader execFileLoader, JacocoFile jacocoFile)
            throws IOException {
        // 创建报告输出
        final HTMLFormatter htmlFormatter = new HTMLFormatter();
        final IReportVisitor visitor = htmlFormatter.createVisitor(new FileMultiReportOutput(jacocoFile.getReportDirectory()));
        // 创建报告
        visitor.visitInfo(execFileLoader.getSessionInfoStore().getInfos(),
                execFileLoader.getExecutionDataStore().getContents());
        // JaCoCo needs visitInfo before visitBundle, and visitEnd closes the output; sources are
        // read as UTF-8 with a tab width of 4.
        visitor.visitBundle(bundleCoverage, new DirectorySourceFileLocator(jacocoFile.getSourceDirectory(), "utf-8", 4));
        visitor.visitEnd();
    }


    /**
     * An empty list fails with IndexOutOfBoundsException at the first log call, which is outside
     * the try.
     */
    public static IBundleCoverage createList(List<JacocoFile> jacocoFileDTOs,
                                             ProjectParam projectParam) throws Exception {
        log.debug("Jacoco report list create begin: {}", jacocoFileDTOs.get(0).getExecutionDataFile());
        try {
            // 加载执行数据
            final ExecFileLoader execFileLoader = new ExecFileLoader();
            execFileLoader.load(jacocoFileDTOs.get(0).getExecutionDataFile());
            // 分析覆盖率数据
            final CoverageBuilder coverageBuilder = routerBuilder(projectParam);
            // Analysis always runs for type ALL, and otherwise only when the builder holds class
            // infos; with none, the loop is skipped and a bundle with no analysed classes is still
            // reported.
            boolean classesExist = coverageBuilder != null && coverageBuilder.getClassInfos() != null && !coverageBuilder.getClassInfos().isEmpty();
            if (CoverageType.ALL.getType().equals(projectParam.getType()) || classesExist) {
                for (JacocoFile jacocoFileDTO : jacocoFileDTOs) {
                    // All analyzers feed the same builder and execution store, so classes from
                    // every directory land in one bundle.
                    final Analyzer analyzer = new Analyzer(execFileLoader.getExecutionDataStore(), coverageBuilder);
                    analyzer.analyzeAll(jacocoFileDTO.getClassesDirectory(), getExcludeAnalyzeClass(projectParam.getExcludes()));
                }
            }
            final IBundleCoverage bundleCoverage = coverageBuilder.getBundle(jacocoFileDTOs.get(0).getTitle());
            createReportList(bundleCoverage, execFileLoader, jacocoFileDTOs);
            log.debug("Jacoco report list create end: {}", jacocoFileDTOs.get(0).getExecutionDataFile());
            return bundleCoverage;
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            // Only IOException is converted, into a plain Exception carrying the message; other
            // exceptions pass through as thrown.
            throw new Exception("报告文件加载或解析失败:" + e.getMessage());
        }
    }


    private static void createReportList(IBundleCoverage bundleCoverage, ExecFileLoader execFileLoader, List<JacocoFile> jacocoFiles)
            throws IOException {
        // 创建报告输出
        final HTMLFormatter htmlFormatter = new HTMLFormatter();
        final IReportVisitor visitor = htmlFormatter.createVisitor(new FileMultiReportOutput(jacocoFiles.get(0).getReportDirectory()));

        // MultiSourceFileLocator asks its locators in the order added, so when two source
        // directories hold the same file, the earlier entry's copy is shown.
        MultiSourceFileLocator multiSourceFileLocator = new MultiSourceFileLocator(4);
        for (JacocoFile jacocoFile : jacocoFiles) {
            multiSourceFileLocator.add(new DirectorySourceFileLocator(jacocoFile.getSourceDirectory(), "UTF-8", 4));
        }
        // 创建报告
        visitor.visitInfo(execFileLoader.getSessionInfoStore().getInfos(),
                execFileLoader.getExecutionDataStore().getContents());
        visitor.visitBundle(bundleCoverage, multiSourceFileLocator);
        visitor.visitEnd();
    }


    /**
     * Credentials are registered only when both halves of a pair are non-blank;
     * CalDiffExecutor.cal repeats the same registration before computing the class list.
     */
    private static CoverageBuilder routerBuilder(ProjectParam projectParam) throws Exception {
        log.debug("Coverage builder param: {}", JSONObject.toJSONString(projectParam));
        if (StringUtils.isNotBlank(projectParam.getGitUser()) && StringUtils.isNotBlank(projectParam.getGitPassword())) {
            GitAdapter.setCredentialsProvider(projectParam.getGitUser(), projectParam.getGitPassword());
        }
        //SSH验证
        if (StringUtils.isNotBlank(projectParam.getSshKnownHosts()) && StringUtils.isNotBlank(projectParam.getSshPrivateKeyPath())) {
            // The known-hosts file is opened here, so a missing path raises FileNotFoundException
            // before any diff is computed.
            GitAdapter.setSshSessionFactory(projectParam.getSshPrivateKeyPath(), new FileInputStream(projectParam.getSshKnownHosts()));
        }
        // For type ALL the class list passed in is null.
        return new CoverageBuilder(CalDiffExecutor.cal(projectParam),projectParam.getExcludes());
    }

    /**
     * 获取需要排除分析的class
     *
     * @param excludes 排除列表
     * @return 结果列表
     */
    private static List<String> getExcludeAnalyzeClass(List<String> excludes) {
        List<String> excludeClass = Lists.newArrayList();
        // A null exclude list yields an empty list.
        if (excludes == null){
            return excludeClass;
        }
        //具体到文件
        for (String exclude : excludes) {
            if (exclude.contains("*")) {
                continue;
            }
            // Keeps only the last dot-separated segment, so com.example.UserService becomes
            // UserService.class; patterns with a wildcard are skipped.
            excludeClass.add(exclude.split("\\.")[exclude.split("\\.").length - 1] + ".class");
        }
        return excludeClass;
    }
}

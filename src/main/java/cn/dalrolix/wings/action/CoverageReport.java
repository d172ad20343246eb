package cn.dalrolix.wings.action;

import cn.dalrolix.wings.executor.CovReportExecutor;
import cn.dalrolix.wings.model.JacocoFile;
import cn.dalrolix.wings.model.ProjectParam;

import java.util.List;

import org.jacoco.core.analysis.IBundleCoverage;

public class CoverageReport {

  /**
   * 基于单个代码覆盖率生成代码覆盖率报告
   * @param jacocoFile jacoco文件信息
   * @param projectParam 项目参数
   * @return IBundleCoverage
   * @throws Exception 异常信息
   */
  public static IBundleCoverage genWithSingle(JacocoFile jacocoFile, ProjectParam projectParam) throws Exception {
    // Report built from one coverage file.
    return CovReportExecutor.create(jacocoFile, projectParam);
  }

  /**
   * 基于多个代码覆盖率生成对比之后的代码覆盖率报告
   * @param jacocoFiles jacoco文件信息 list
   * @param projectParam 项目参数
   * @return IBundleCoverage
   * @throws Exception 异常信息
   */
  public static IBundleCoverage genWithMultiple(List<JacocoFile> jacocoFiles, ProjectParam projectParam) throws Exception {
    // Report built by comparing several coverage files; order and meaning follow
    // CovReportExecutor.
    return CovReportExecutor.createList(jacocoFiles, projectParam);
  }

}

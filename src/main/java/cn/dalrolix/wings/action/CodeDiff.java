package cn.dalrolix.wings.action;

import cn.dalrolix.wings.executor.diff.CalDiffExecutor;
import cn.dalrolix.wings.model.ProjectParam;

import java.util.List;

import org.jacoco.core.internal.diff.ClassInfo;

public class CodeDiff {

  /**
   * 查询代码差异文件
   * @param projectParam 请求参数
   * @return 变更的java文件
   * @throws Exception 异常信息
   */
  public static List<ClassInfo> codeDiff(ProjectParam projectParam) throws Exception{
    // Returns the changed classes as computed by CalDiffExecutor for this project parameter.
    return CalDiffExecutor.cal(projectParam);
  }
}

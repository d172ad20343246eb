package cn.dalrolix.wings.action;

import cn.dalrolix.wings.executor.CovMergeExecutor;
import cn.dalrolix.wings.executor.CovOperateExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoverageOperate {
  private static final Logger log = LoggerFactory.getLogger(CoverageOperate.class);

  /**
   * 重置目标机代码覆盖率
   * @param ip 服务器ip
   * @param port 覆盖率获取端口
   * @return 重置结果
   */
  public static boolean reset(String ip, Integer port) {
    // Returns the executor's result unchanged; true means the reset succeeded.
    return CovOperateExecutor.reset(ip, port);
  }

  /**
   * 获取目标机代码覆盖率
   * @param ip 服务器ip
   * @param port 覆盖率获取端口
   * @param execFilePath exec文件路径
   * @return 获取结果
   */
  public static boolean dump(String ip, Integer port, String execFilePath) {
    return CovOperateExecutor.dump(ip, port, execFilePath);
  }

  /**
   * 合并代码覆盖率
   * @param execPath 合并代码覆盖率文件夹路径
   * @param destFile jacoco文件路径路径
   * @param ip 服务器IP
   * @return 合并结果
   */
  public static boolean merge(String execPath, String destFile, String ip) {
    // A new merge executor is built for each call; the server IP is passed only at merge time.
    CovMergeExecutor covMergeExecutor = new CovMergeExecutor(execPath, destFile);
    return covMergeExecutor.executeMerge(ip);
  }
}

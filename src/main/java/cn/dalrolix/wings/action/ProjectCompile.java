/*
 * Builds Maven or Gradle projects. The Maven path wraps the caller's goal in a fixed command line
 * before invoking it.
 */
package cn.dalrolix.wings.action;

import cn.dalrolix.wings.executor.GradleExecutor;
import cn.dalrolix.wings.executor.MavenExecutor;
import cn.dalrolix.wings.model.GradleParam;
import cn.dalrolix.wings.model.MavenParam;

import org.apache.commons.lang.StringUtils;

public class ProjectCompile {

  /**
   * maven项目 编译打包
   * @param mavenParam Maven参数
   * @return 编译结果
   */
  public static boolean mavenCompile(MavenParam mavenParam) {
    MavenExecutor mavenExecutor = new MavenExecutor(mavenParam.getMavenPath());
    // For example, a command of "package" becomes "clean package -Dmaven.test.skip=true -U", which
    // skips tests and forces updates of dependencies.
    String allCommand = "clean " + mavenParam.getCommand() + " -Dmaven.test.skip=true -U";

    if (StringUtils.isNotBlank(mavenParam.getLogPath())) {
      // The Maven -l option sends build output to that log file.
      allCommand = allCommand + " -l " + mavenParam.getLogPath();
    }
    // This overwrites the caller's command, so reusing the same MavenParam prepends "clean" and
    // appends the flags a second time.
    mavenParam.setCommand(allCommand);
    return mavenExecutor.invoker(mavenParam);
  }

  /**
   * gradle项目 编译打包
   * @param gradleParam gradle参数
   * @return 编译结果
   */
  public static boolean gradleCompile(GradleParam gradleParam) {
    GradleExecutor gradleExecutor = new GradleExecutor();
    return gradleExecutor.invoker(gradleParam);
  }
}

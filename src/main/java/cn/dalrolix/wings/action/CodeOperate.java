package cn.dalrolix.wings.action;

import cn.dalrolix.wings.executor.JGitExecutor;

import java.io.FileInputStream;

public class CodeOperate {

  /**
   * 初始化代码操作类
   * @param projectBasePath 源码路径
   * @param username 账号用户名
   * @param password 密码
   * @return 代码执行入口
   */
  public static JGitExecutor initJGitExecutor(String projectBasePath, String username, String password) {
    // Executor authenticated with username and password.
    return new JGitExecutor(projectBasePath, username, password);
  }

  /**
   * 初始化代码操作类
   * @param projectBasePath 源码路径
   * @param privateKeyPath privateKey
   * @param knownHosts host
   * @return 代码执行入口
   */
  public static JGitExecutor initJGitExecutor(String projectBasePath, String privateKeyPath, FileInputStream knownHosts) {
    // Executor authenticated with a private key file, checking hosts against the given known-hosts
    // stream.
    return new JGitExecutor(projectBasePath, privateKeyPath, knownHosts);
  }

  /**
   * 初始化代码操作类
   * @param projectBasePath 代码存储地址
   * @return 代码执行入口
   */
  public static JGitExecutor initJGitExecutor(String projectBasePath) {
    // Executor created with no credentials.
    return new JGitExecutor(projectBasePath);
  }
}

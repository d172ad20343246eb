/*
 * Lists the coverage comparison modes, each tied to a fixed integer code from 0 for full coverage
 * to 3 for tag diff.
 */
package cn.dalrolix.wings.enums;

/**
 * 覆盖率类型
 */
public enum CoverageType {
  /**
   * 全量
   */
  ALL(0),
  /**
   * 分支对比
   */
  BRANCH_DIFF(1),
  /**
   * commit对比
   */
  COMMIT_DIFF(2),
  /**
   * tag对比
   */
  TAG_DIFF(3);

  private final Integer type;

  CoverageType(Integer type) {
    this.type = type;
  }

  public Integer getType() {
    return type;
  }
}

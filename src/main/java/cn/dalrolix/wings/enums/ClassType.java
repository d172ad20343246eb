package cn.dalrolix.wings.enums;

/**
 * 标记接口、定时任务、消费者分别有哪些类
 */
public enum ClassType {
  /**
   * 底层接口类
   */
  INTERFACE,

  /**
   * 消息队列消费者类
   */
  MESSAGE,

  /**
   * 定时任务
   */
  SCHEDULE_TASK
}

package cn.dalrolix.wings.model;

import lombok.Getter;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description 项目调用图
 */
@Getter
public class CallGraph {

    /**
     * 类名(a/b/C) -> 方法签名 -> 方法结点
     */
    private final Map<String, Map<String, CallMethodNode>> invokeMap = new HashMap<>();
}

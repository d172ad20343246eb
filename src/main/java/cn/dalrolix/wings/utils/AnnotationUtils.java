/*
 * Decides which class annotations, by simple name, mark entry points, and falls back to two
 * defaults when none are given.
 */
package cn.dalrolix.wings.utils;

import cn.dalrolix.wings.constant.ConstantVar;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 过滤注解
 */
public class AnnotationUtils {

    private AnnotationUtils() {
    }

    /**
     * 类注解过滤范围，未指定时为 Controller、RestController
     * @param annotations 注解简单名
     * @return 过滤注解
     */
    public static List<String> init(List<String> annotations) {
        if (CollectionUtils.isEmpty(annotations)) {
            // Null and empty input both give the Controller and RestController constants.
            return Lists.newArrayList(ConstantVar.CONTROLLER, ConstantVar.REST_CONTROLLER);
        }
        // Returns a new list, so a caller can change it without touching the argument.
        return Lists.newArrayList(annotations);
    }
}

/*
 * Groups the method call results that share one mapping URL, with that URL kept beside the list.
 */
package cn.dalrolix.wings.model;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;

/**
 * @Description 同一url下的方法调用结果
 */
@Data
@AllArgsConstructor
public class MethodsCallResult {

    private String mappingUrl;

    private List<MethodCallResult> list;
}

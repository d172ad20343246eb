/*
 * Links a request-mapping URL to the annotation, class and method name that declare it.
 */
package cn.dalrolix.wings.model;

import lombok.Data;

/**
 * @Description url与方法的关系
 */
@Data
public class MappingUrlAndMethodRlat {

    private String annotation; // 注解

    private String className; // 类名

    private String method; // 方法名

    private String mappingUrl; // requestMapping URL
}

package cn.dalrolix.wings.model;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class MethodCallResult {
    private String annotation; // 注解
    private String classType; // 类型
    private String method; // 方法名
    private String className; // 类名
    private String topMethod; // 顶层方法名
    private String topClassName; // 顶层类名
    private String mappingUrl; // requestMapping URL
    private String interfaceDesc; // 接口描述
    private String httpMethod; // 请求方法
    private String remarks; // 备注
    private List<CallRelation> callRelationList; // 关系
    /**
     * Starts as an empty list so entries can be added without a null check, unlike
     * callRelationList, which starts null.
     */
    private List<List<CallRelation>> callRelationsList = new ArrayList<>(); // 关系
    private String parameters; // 参数
}

/*
 * Declares two void operations that each take a CallMethodNode with a result holder: a
 * MethodCallResult for parse and a MappingUrlAndMethodRlat for parseAllUrl.
 */
package cn.dalrolix.wings.executor.helper;

import cn.dalrolix.wings.model.CallMethodNode;
import cn.dalrolix.wings.model.MappingUrlAndMethodRlat;
import cn.dalrolix.wings.model.MethodCallResult;

/**
 * @Description 公共类解析
 */
public interface CommonHelper {

    /**
     * 判断子类所属的方法属于的 mapping 类型
     */
    void parse(MethodCallResult methodCallResult, CallMethodNode callMethodNode);

    void parseAllUrl(MappingUrlAndMethodRlat mappingUrlAndMethodRlat, CallMethodNode callMethodNode);
}

/*
 * Static lookups over the invoke map, which maps internal class name to method signature to node.
 * The helpers match overloads by parameter types, look a method up in a list of interfaces, walk
 * the superclass chain, and render a signature for display.
 */
package cn.dalrolix.wings.executor.helper;

import cn.dalrolix.wings.model.CallMethodNode;
import cn.dalrolix.wings.model.MethodCallResult;
import cn.dalrolix.wings.utils.ParseUtils;

import java.util.List;
import java.util.Map;

/**
 * @Description 方法解析
 */
public class MethodParseHelper {

    private MethodParseHelper() {
    }

    /**
     * 方法参数类型（简单名）是否与 paramTypes 一致，用于区分重载方法
     */
    public static boolean checkParameters(CallMethodNode callMethodNode, List<String> paramTypes) {
        // The whole ordered list derived from the descriptor is compared, so both the number and
        // the order of the types must match.
        return ParseUtils.getParamTypes(callMethodNode.getMethodNode().desc).equals(paramTypes);
    }

    /**
     * 在实现的接口中查找与 topMethod 签名相同的方法，取第一个声明它的接口
     */
    public static CallMethodNode getInterfaceCallMethod(List<String> interfaces, Map<String, Map<String, CallMethodNode>> invokeMap,
                                                        MethodCallResult methodCallDTO) {
        // Interfaces are tried in the given order and only one level deep. Interfaces extended by
        // those interfaces are not searched.
        for (String interfaceName : interfaces) {
            Map<String, CallMethodNode> methods = invokeMap.get(interfaceName);
            if (methods != null && methods.containsKey(methodCallDTO.getTopMethod())) {
                return methods.get(methodCallDTO.getTopMethod());
            }
        }
        return null;
    }

    /**
     * 沿父类链查找声明了 methodSig 的方法，父类不在调用图中时为 null
     */
    public static CallMethodNode getAbstractCallMethod(String superName, String methodSig, Map<String, Map<String, CallMethodNode>> invokeMap,
                                                       MethodCallResult methodCallDTO) {
        // The search starts at superName itself, so passing a class's own name finds that class's
        // own method first.
        String className = superName;
        while (className != null) {
            Map<String, CallMethodNode> methods = invokeMap.get(className);
            // A class that is not in the map, such as a library class that was never scanned, or a
            // class with no methods, ends the search with null.
            if (methods == null || methods.isEmpty()) {
                return null;
            }
            CallMethodNode callMethodNode = methods.get(methodSig);
            if (callMethodNode != null) {
                return callMethodNode;
            }
            // The superclass is read from the ClassNode of any method in the class, because all of
            // them belong to the same class. The check above guarantees that methods is not empty
            // here.
            className = methods.values().iterator().next().getClassNode().superName;
        }
        return null;
    }

    /**
     * 方法签名转为可读形式，如 name#(Ljava/lang/String;I)V 为 name(String,int)
     */
    public static String methodSigTrans(String methodSig) {
        // The signature must contain exactly one #, as in run#(Ljava/lang/String;I)V. The part
        // after # is the descriptor that ParseUtils reads.
        String[] parts = methodSig.split("#");
        return parts[0] + "(" + String.join(",", ParseUtils.getParamTypes(parts[1])) + ")";
    }
}

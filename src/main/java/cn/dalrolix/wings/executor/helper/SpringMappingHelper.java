/*
 * Reads Spring MVC mapping annotations from ASM annotation nodes to give a method its URL, HTTP
 * method and interface type. Both parse entry points look for the first method annotation whose
 * simple name is in ConstantVar.INTERFACE_ANNOTATIONS, then put the class-level RequestMapping
 * path in front of its path. parseAllUrl fills only the URL.
 */
package cn.dalrolix.wings.executor.helper;

import cn.dalrolix.wings.constant.ConstantVar;
import cn.dalrolix.wings.enums.ClassType;
import cn.dalrolix.wings.model.CallMethodNode;
import cn.dalrolix.wings.model.MappingUrlAndMethodRlat;
import cn.dalrolix.wings.model.MethodCallResult;
import cn.dalrolix.wings.utils.ParseUtils;

import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.tree.AnnotationNode;

/**
 * @Description Spring MVC 接口解析：url 为类上 RequestMapping 的路径加方法上 GetMapping、PostMapping 或 RequestMapping 的路径
 */
public class SpringMappingHelper implements CommonHelper {

    @Override
    public void parse(MethodCallResult methodCallResult, CallMethodNode callMethodNode) {
        AnnotationNode mapping = findAnnotation(callMethodNode.getMethodNode().visibleAnnotations, ConstantVar.INTERFACE_ANNOTATIONS);
        // A method without a mapping annotation leaves methodCallResult unchanged, including its
        // class type.
        if (mapping == null) {
            return;
        }
        methodCallResult.setMappingUrl(getMappingUrl(callMethodNode, mapping));
        methodCallResult.setHttpMethod(getHttpMethod(mapping));
        methodCallResult.setClassType(ClassType.INTERFACE.name());
    }

    @Override
    public void parseAllUrl(MappingUrlAndMethodRlat mappingUrlAndMethodRlat, CallMethodNode callMethodNode) {
        AnnotationNode mapping = findAnnotation(callMethodNode.getMethodNode().visibleAnnotations, ConstantVar.INTERFACE_ANNOTATIONS);
        if (mapping != null) {
            mappingUrlAndMethodRlat.setMappingUrl(getMappingUrl(callMethodNode, mapping));
        }
    }

    private static String getMappingUrl(CallMethodNode callMethodNode, AnnotationNode mapping) {
        AnnotationNode classMapping = findAnnotation(callMethodNode.getClassNode().visibleAnnotations, ConstantVar.REQUEST_MAPPING);
        // The two paths are joined as written, so class "/api" plus method "/users" gives
        // "/api/users". A class without RequestMapping adds nothing.
        String classPath = classMapping == null ? "" : getPath(classMapping);
        return classPath + getPath(mapping);
    }

    private static String getHttpMethod(AnnotationNode mapping) {
        String name = ParseUtils.getSimpleName(mapping.desc);
        if (ConstantVar.GET_MAPPING.equals(name)) {
            return "GET";
        }
        if (ConstantVar.POST_MAPPING.equals(name)) {
            return "POST";
        }
        // RequestMapping 的 method 为枚举数组，每项为 {描述符, 值}
        List<?> methods = (List<?>) getValue(mapping, "method");
        // Only the first listed method is reported, so {GET, POST} gives GET. A RequestMapping
        // with no method attribute gives null.
        return methods == null || methods.isEmpty() ? null : ((String[]) methods.get(0))[1];
    }

    private static String getPath(AnnotationNode mapping) {
        // value is tried before path. Only the first of several paths is used, and an annotation
        // with no path gives an empty string.
        List<?> paths = (List<?>) getValue(mapping, "value");
        if (paths == null) {
            paths = (List<?>) getValue(mapping, "path");
        }
        return paths == null || paths.isEmpty() ? "" : (String) paths.get(0);
    }

    /**
     * Returns null both when the attribute is missing and when the annotation has no attributes at
     * all. Defaults declared on the annotation type do not appear in this list.
     */
    private static Object getValue(AnnotationNode annotation, String name) {
        // values 依次为 名称、值
        for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) {
            if (name.equals(annotation.values.get(i))) {
                return annotation.values.get(i + 1);
            }
        }
        return null;
    }

    private static AnnotationNode findAnnotation(List<AnnotationNode> annotations, String... names) {
        if (annotations == null) {
            return null;
        }
        for (AnnotationNode annotation : annotations) {
            // Matching uses only the simple name, so an annotation from any package with a listed
            // name matches. The first match in declaration order wins.
            if (Arrays.asList(names).contains(ParseUtils.getSimpleName(annotation.desc))) {
                return annotation;
            }
        }
        return null;
    }
}

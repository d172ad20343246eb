/*
 * Turns class descriptors, method descriptors and source-code parameter lists into lists of simple
 * type names, so a method named in source text can be matched against the descriptor of a compiled
 * method. Source lists are split on top-level commas. Each part loses its annotations, generics,
 * varargs and final, and is then split into type and name at the last space.
 */
package cn.dalrolix.wings.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.objectweb.asm.Type;

/**
 * @Description 类名、参数解析
 */
public class ParseUtils {

    private ParseUtils() {
    }

    /**
     * 获取描述符的简单类名，如 Lorg/springframework/web/bind/annotation/RestController; 为 RestController
     */
    public static String getSimpleName(String desc) {
        // Type.getClassName gives the dotted name, for example x.Map$Entry, and simpleName cuts
        // that to Entry.
        return simpleName(Type.getType(desc).getClassName());
    }

    /**
     * 方法描述符的参数类型简单名，如 (Ljava/lang/String;[I)V 为 [String, int[]]
     */
    public static List<String> getParamTypes(String methodDesc) {
        return Arrays.stream(Type.getArgumentTypes(methodDesc))
                .map(type -> simpleName(type.getClassName())).collect(Collectors.toList());
    }

    /**
     * Defaults to simple names, the form that is compared with the parameter types of a
     * descriptor.
     */
    public static List<String> parseParamTypesFromMethodInfo(String parameters) {
        return parseParamTypesFromMethodInfo(parameters, true);
    }

    /**
     * 解析源码中的参数声明，如 "@RequestParam("id") final Map<String, Long> ids,String... names" 为 [Map, String[]]
     * @param parameters 参数声明，以 , 连接
     * @param simpleName true：类型取简单名（与方法描述符比较的形式），false：类型保持源码写法
     * @return 参数类型
     */
    public static List<String> parseParamTypesFromMethodInfo(String parameters, boolean simpleName) {
        List<String> paramTypes = new ArrayList<>();
        // Blank or null input gives an empty list, not a list holding one empty parameter.
        if (StringUtils.isBlank(parameters)) {
            return paramTypes;
        }
        for (String parameter : splitTopLevel(parameters)) {
            // An annotation, with any argument list in parentheses, becomes a space, so
            // @RequestParam("id") Long id still has a space between type and name.
            String declaration = parameter.replaceAll("@[\\w.]+\\s*(\\([^)]*\\))?", " ");
            // Removes generics from the innermost level outwards, one level per pass: Map<String,
            // List<Long>> becomes Map<String, List> and then Map.
            while (declaration.contains("<")) {
                declaration = declaration.replaceAll("<[^<>]*>", "");
            }
            // Varargs become an array suffix plus a space, so String... names gives String[]
            // names. Spaces before brackets are closed up, so int a [] becomes int a[], and final
            // is dropped.
            declaration = declaration.replace("...", "[] ").replaceAll("\\s*\\[\\s*]", "[]")
                    .replaceAll("\\bfinal\\b", " ").trim();
            // Each parameter must hold a type and a name separated by whitespace; the last space
            // divides them.
            int nameStart = declaration.lastIndexOf(' ');
            String type = declaration.substring(0, nameStart).trim();
            String name = declaration.substring(nameStart + 1);
            // int a[] 与 int[] a 等同
            type = type + StringUtils.repeat("[]", StringUtils.countMatches(name, "[]"));
            // With simple names, java.util.Map gives Map and int[] stays int[].
            paramTypes.add(simpleName ? simpleName(type) : type);
        }
        return paramTypes;
    }

    private static String simpleName(String className) {
        // Cuts after the last dot or dollar sign, whichever comes later; with neither present, the
        // index is -1 and the whole string is kept.
        return className.substring(Math.max(className.lastIndexOf('.'), className.lastIndexOf('$')) + 1);
    }

    /**
     * 按不在 <> 或 () 中的逗号拆分
     */
    private static List<String> splitTopLevel(String parameters) {
        List<String> parts = new ArrayList<>();
        // depth counts open < and ( characters, so a comma inside generics or annotation arguments
        // does not split; Map<String, Long> ids stays one part.
        int depth = 0;
        int start = 0;
        for (int i = 0; i < parameters.length(); i++) {
            char c = parameters.charAt(i);
            if (c == '<' || c == '(') {
                depth++;
            } else if (c == '>' || c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                parts.add(parameters.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last top-level comma is always added, so n top-level commas give n+1
        // parts.
        parts.add(parameters.substring(start));
        return parts;
    }
}

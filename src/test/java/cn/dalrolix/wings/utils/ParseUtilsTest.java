/*
 * Checks how ParseUtils turns source parameter lists and JVM descriptors into type names, and how
 * MethodParseHelper turns name#descriptor into a readable signature.
 */
package cn.dalrolix.wings.utils;

import static org.junit.Assert.assertEquals;

import cn.dalrolix.wings.executor.helper.MethodParseHelper;

import java.util.List;

import org.junit.Test;

public class ParseUtilsTest {

    @Test
    public void parameterDeclarationsBecomeTheTypesOfTheDescriptor() {
        // Covers commas inside annotations and generics, final, both array forms, a qualified
        // nested type and varargs; each reduces to its simple name without generics, with arrays
        // and varargs as [].
        String parameters = "@RequestParam(value = \"id\", required = false) final Long id,Map<String, List<Integer>> map,"
                + " int[] a, int b[], java.util.Map.Entry<K, V> entry, String... names";
        assertEquals(List.of("Long", "Map", "int[]", "int[]", "Entry", "String[]"), ParseUtils.parseParamTypesFromMethodInfo(parameters));
        assertEquals(ParseUtils.getParamTypes("(Ljava/lang/Long;Ljava/util/Map;[I[ILjava/util/Map$Entry;[Ljava/lang/String;)V"),
                ParseUtils.parseParamTypesFromMethodInfo(parameters, true));
        assertEquals(List.of("java.util.Map.Entry"), ParseUtils.parseParamTypesFromMethodInfo("java.util.Map.Entry<K, V> e", false));
        // Gives an empty list, not a list holding one blank type.
        assertEquals(List.of(), ParseUtils.parseParamTypesFromMethodInfo(""));
    }

    @Test
    public void namesAreMadeReadable() {
        assertEquals("RestController", ParseUtils.getSimpleName("Lorg/springframework/web/bind/annotation/RestController;"));
        assertEquals("name(String,int,long[])", MethodParseHelper.methodSigTrans("name#(Ljava/lang/String;I[J)V"));
        assertEquals("name()", MethodParseHelper.methodSigTrans("name#()V"));
    }
}

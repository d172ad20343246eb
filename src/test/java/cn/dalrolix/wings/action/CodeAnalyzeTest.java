/*
 * Checks the call-graph analysis against the compiled sample in several ways. It covers the invoke
 * map of classes, methods and their callers, and the search from a changed method up to annotated
 * entry points and their URLs. It also covers full call paths grouped by URL, the handling of call
 * cycles and overrides, and the whole-graph export. Diffs are built by hand as ClassInfo lists,
 * with one MethodInfo per parameter source string.
 */
package cn.dalrolix.wings.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.dalrolix.wings.SampleProject;
import cn.dalrolix.wings.enums.NodeType;
import cn.dalrolix.wings.executor.CallMethodExecutor;
import cn.dalrolix.wings.executor.ConcurrentCallMethodExecutor;
import cn.dalrolix.wings.model.CallMethodNode;
import cn.dalrolix.wings.model.CallRelation;
import cn.dalrolix.wings.model.MappingUrlAndMethodRlat;
import cn.dalrolix.wings.model.MethodCallResult;
import cn.dalrolix.wings.model.MethodsCallResult;
import cn.dalrolix.wings.utils.AnnotationUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jacoco.core.internal.diff.ClassInfo;
import org.jacoco.core.internal.diff.MethodInfo;
import org.junit.Test;

public class CodeAnalyzeTest {

    static String classes() throws Exception {
        // The first call triggers the one-time build of the sample.
        return SampleProject.root().resolve("classes").toString();
    }

    /** A diff naming one method of demo.dao.UserDao per parameter list. */
    static List<ClassInfo> daoDiff(String... parameters) {
        // Every method here is named find, so the parameter list alone picks the overload.
        return diff("demo.dao", "UserDao", "find", parameters);
    }

    /** A diff naming one method of a class per parameter list. */
    static List<ClassInfo> diff(String packages, String className, String methodName, String... parameters) {
        ClassInfo classInfo = new ClassInfo();
        classInfo.setPackages(packages);
        classInfo.setClassName(className);
        for (String parameter : parameters) {
            MethodInfo methodInfo = new MethodInfo();
            methodInfo.setMethodName(methodName);
            // Parameters are source text, which the analysis must turn into simple type names to
            // match descriptors.
            methodInfo.setParameters(parameter);
            classInfo.getMethodInfos().add(methodInfo);
        }
        // Gives one ClassInfo with one MethodInfo per parameter string; with no strings it names
        // no method.
        return List.of(classInfo);
    }

    static List<String> path(List<CallRelation> relations) {
        // Renders each edge as source -> target, so whole paths compare as lists of strings.
        return relations.stream().map(r -> r.getSource() + " -> " + r.getTarget()).collect(Collectors.toList());
    }

    @Test
    public void genInvokeMapHoldsEveryClass() throws Exception {
        // Keys are slash-separated internal class names.
        Map<String, Map<String, CallMethodNode>> invokeMap = CodeAnalyze.genInvokeMap(classes());
        assertTrue(invokeMap.keySet().containsAll(Set.of("demo/App", "demo/web/UserController", "demo/service/UserService",
                "demo/service/UserServiceImpl", "demo/dao/UserDao", "demo/annotation/GetMapping")));
        // The sample holds twelve classes, so no class is missing and none is added.
        assertEquals(12, invokeMap.size());

        // a call names UserDao.table, declared by its superclass; calls out of the graph and to itself add no caller
        Map<String, CallMethodNode> base = invokeMap.get("demo/dao/BaseDao");
        // The caller is stored on the node of BaseDao even though the call names UserDao, so the
        // lookup must climb to the superclass that declares the method.
        assertEquals(List.of("demo/service/UserServiceImpl.saveUser#(Ljava/lang/String;I)Ljava/lang/String;"),
                base.get("table#()Ljava/lang/String;").getParentMethods().stream().map(n -> n.getClassName() + "." + n.getMethodSig())
                        .collect(Collectors.toList()));
        // Compared as a set, because both subclasses add a caller and the order in which they are
        // added is not part of the test.
        assertEquals(Set.of("demo/dao/UserDao", "demo/dao/OrderDao"),
                base.get("depth#(I)I").getParentMethods().stream().map(CallMethodNode::getClassName).collect(Collectors.toSet()));
        // Inner keys are method signatures in the form name#descriptor.
        assertTrue(invokeMap.get("demo/dao/UserDao").containsKey("find#(Ljava/lang/String;)Ljava/lang/String;"));
    }

    @Test
    public void analyzeReturnsTheEntryPointsOfTheChangedOverloadOnly() throws Exception {
        // The diff names only find(String), so only UserController.get, the entry point that
        // reaches it, is returned; null annotations fall back to the controller defaults.
        List<MethodCallResult> results = CodeAnalyze.analyze(classes(), daoDiff("String id"), null);
        assertEquals(1, results.size());
        MethodCallResult result = results.get(0);
        assertEquals("demo/web/UserController", result.getTopClassName());
        assertEquals("get#(Ljava/lang/String;)Ljava/lang/String;", result.getTopMethod());
        assertEquals("/user/get", result.getMappingUrl());
        assertEquals("GET", result.getHttpMethod());
        // The annotation is reported by its simple name.
        assertEquals("RestController", result.getAnnotation());

        // The final modifier and the spacing must not stop this from matching find(String,int).
        List<MethodCallResult> save = CodeAnalyze.analyze(classes(), daoDiff("final String name, int age"), null);
        assertEquals("/user/save", save.get(0).getMappingUrl());
        assertEquals("POST", save.get(0).getHttpMethod());

        // The concurrent executor, given a prebuilt map and the default annotations, must return
        // the same results as analyze.
        assertEquals(results, ConcurrentCallMethodExecutor.execute(CodeAnalyze.genInvokeMap(classes()), daoDiff("String id"),
                AnnotationUtils.init(null)));
        // With Service as the only entry annotation, the same diff finds nothing.
        assertEquals(List.of(), CodeAnalyze.analyze(classes(), daoDiff("String id"), List.of("Service")));
    }

    @Test
    public void fullRelationGroupsCallPathsByUrl() throws Exception {
        // The trailing true asks for full paths grouped by URL; both overloads of find are in the
        // diff.
        List<MethodsCallResult> results = CodeAnalyze.analyze(classes(), daoDiff("String id", "String name,int age"), null, true);
        Map<String, MethodsCallResult> byUrl = results.stream().collect(Collectors.toMap(MethodsCallResult::getMappingUrl, r -> r));
        assertEquals(Set.of("/user/get", "/user/save"), byUrl.keySet());
        MethodCallResult get = byUrl.get("/user/get").getList().get(0);
        // In this form topMethod is the method name with simple parameter types, and className is
        // dotted, unlike the slash form returned by the other analyze.
        assertEquals("get(String)", get.getTopMethod());
        assertEquals("demo.dao.UserDao", get.getClassName());
        // The path runs from the changed method up through the implementation and its interface to
        // the controller.
        assertEquals(List.of("demo/dao/UserDao.find -> demo/service/UserServiceImpl.getUser",
                "demo/service/UserServiceImpl.getUser -> demo/service/UserService.getUser",
                "demo/service/UserService.getUser -> demo/web/UserController.get"), path(get.getCallRelationList()));
        assertEquals("save(String,int)", byUrl.get("/user/save").getList().get(0).getTopMethod());

        // This overload takes a prebuilt invoke map in place of a class directory and gives the
        // same two URLs.
        assertEquals(2, CodeAnalyze.analyze(CodeAnalyze.genInvokeMap(classes()), daoDiff("String id", "String name,int age"), null, true).size());
        // With false, the grouped form returns an empty list for the same diff.
        assertEquals(List.of(), CodeAnalyze.analyze(classes(), daoDiff("String id"), null, false));
    }

    @Test
    public void everyWalkEndsAtACallCycleAndKeepsItsPath() throws Exception {
        // BaseDao.odd and even call each other, and table, which saveUser calls, calls both
        List<ClassInfo> odd = diff("demo.dao", "BaseDao", "odd", "int n");
        // odd is not an entry point itself, so this URL can only be reached through table and
        // saveUser.
        assertEquals(List.of("/user/save"), CodeAnalyze.analyze(classes(), odd, null).stream().map(MethodCallResult::getMappingUrl)
                .collect(Collectors.toList()));
        // The tail shared by both accepted paths, from table up to the controller.
        String save = ", demo/dao/BaseDao.table -> demo/service/UserServiceImpl.saveUser, demo/service/UserServiceImpl.saveUser -> "
                + "demo/service/UserService.saveUser, demo/service/UserService.saveUser -> demo/web/UserController.save]";
        Set<String> paths = Set.of("[demo/dao/BaseDao.odd -> demo/dao/BaseDao.table" + save,
                "[demo/dao/BaseDao.odd -> demo/dao/BaseDao.even, demo/dao/BaseDao.even -> demo/dao/BaseDao.table" + save);
        // executeFullRelation walks each caller once
        assertTrue(paths.contains(path(CodeAnalyze.analyze(classes(), odd, null, true).get(0).getList().get(0).getCallRelationList()).toString()));

        Map<String, Map<String, CallMethodNode>> invokeMap = CodeAnalyze.genInvokeMap(classes());
        List<String> annotations = AnnotationUtils.init(null);
        // call3 returns one result per path. Each path ends before a method would repeat, so both
        // routes through the odd and even cycle appear.
        assertEquals(paths, CallMethodExecutor.call3(invokeMap, "demo/dao/BaseDao", "odd", List.of("int"), annotations).stream()
                .map(r -> path(r.getCallRelationList()).toString()).collect(Collectors.toSet()));
        // The topological variant keeps every path of a result in callRelationsList, one list per
        // path, and must find the same two.
        assertEquals(paths, CallMethodExecutor.executeFullRelationTopo(invokeMap, odd, annotations).get(0).getList().get(0).getCallRelationsList()
                .stream().map(r -> path(r).toString()).collect(Collectors.toSet()));

        // AdminController.get, called by nothing, overrides UserController.get, where the walk ends
        List<String> override = List.of("demo/web/AdminController.get -> demo/web/UserController.get");
        // Starting at the override gives just one edge, to the controller method it overrides.
        assertEquals(override, path(CallMethodExecutor.call3(invokeMap, "demo/web/AdminController", "get", List.of("String"), annotations).get(0)
                .getCallRelationList()));
        // The topological variant, started from a ClassInfo diff, gives the same single edge.
        assertEquals(override, path(CallMethodExecutor.executeFullRelationTopo(invokeMap, diff("demo.web", "AdminController", "get", "String id"),
                annotations).get(0).getList().get(0).getCallRelationList()));

        // UserDao.depth and OrderDao.depth, called by nothing, call the BaseDao.depth that they override
        assertEquals(List.of(), CallMethodExecutor.executeFullRelationTopo(invokeMap, diff("demo.dao", "BaseDao", "depth", "int level"), annotations));
    }

    @Test
    public void emptyDiffAndMissingClassesAreReported() throws Exception {
        // An empty diff gives an empty list, not null.
        assertEquals(List.of(), CodeAnalyze.analyze(classes(), new ArrayList<>(), null));
        try {
            // A directory without class files must make genInvokeMap throw; fail() is reached only
            // if it returns.
            CodeAnalyze.genInvokeMap(Files.createTempDirectory("empty").toString());
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("解析失败"));
        }
    }

    @Test
    public void analyzeAllMappingUrlListsEachUrlOnce() throws Exception {
        List<MappingUrlAndMethodRlat> urls = CodeAnalyze.analyzeAllMappingUrl(classes());
        // Each URL appears once, /user/get before /user/save.
        assertEquals(List.of("/user/get", "/user/save"), urls.stream().map(MappingUrlAndMethodRlat::getMappingUrl).collect(Collectors.toList()));
        // The class name stays in slash form and the method is its bare name, without a
        // descriptor.
        assertEquals("demo/web/UserController", urls.get(0).getClassName());
        assertEquals("get", urls.get(0).getMethod());
    }

    @Test
    public void analyzeAllRelationGivesTheWholeGraph() throws Exception {
        // The second argument becomes the id of the root node, which every other node names as its
        // parent.
        Map<String, List<String>> graph = CodeAnalyze.analyzeAllRelation(classes(), "sample");
        // Each node entry is a JSON string, parsed here so its fields can be read.
        List<JSONObject> nodes = graph.get(NodeType.Node.name()).stream().map(JSON::parseObject).collect(Collectors.toList());
        int methods = CodeAnalyze.genInvokeMap(classes()).values().stream().mapToInt(Map::size).sum();
        // One node per method in the invoke map, plus the root node.
        assertEquals(methods + 1, nodes.size());
        Set<String> ids = nodes.stream().map(n -> n.getString("id")).collect(Collectors.toSet());
        assertTrue(nodes.stream().allMatch(n -> n.getString("id").equals("sample") || "sample".equals(n.getString("parent"))));
        // Interface nodes are named by their URL, one per mapping.
        assertEquals(Set.of("/user/get", "/user/save"), nodes.stream().filter(n -> NodeType.InterfaceNode.name().equals(n.getString("type")))
                .map(n -> n.getString("name")).collect(Collectors.toSet()));
        // A node id is the dotted class name, a dot and the method signature.
        assertTrue(ids.contains("demo.dao.UserDao.find#(Ljava/lang/String;)Ljava/lang/String;"));

        List<JSONObject> relations = graph.get(NodeType.Relation.name()).stream().map(JSON::parseObject).collect(Collectors.toList());
        long calls = CodeAnalyze.genInvokeMap(classes()).values().stream().flatMap(m -> m.values().stream())
                .mapToLong(n -> n.getParentMethods().size()).sum();
        // One relation per caller link, so the count equals the sum of all parentMethods sizes.
        assertEquals(calls, relations.size());
        for (JSONObject relation : relations) {
            assertTrue(ids.contains(relation.getString("source")) && ids.contains(relation.getString("target")));
            // A relation id is the source id and the target id joined by an underscore.
            assertEquals(relation.getString("source") + "_" + relation.getString("target"), relation.getString("id"));
        }
        // Interface relations run from a controller method to the interface method it calls, one
        // per URL.
        assertEquals(Set.of("demo.web.UserController.get#(Ljava/lang/String;)Ljava/lang/String;_demo.service.UserService.getUser#(Ljava/lang/String;)Ljava/lang/String;",
                "demo.web.UserController.save#(Ljava/lang/String;I)Ljava/lang/String;_demo.service.UserService.saveUser#(Ljava/lang/String;I)Ljava/lang/String;"),
                relations.stream().filter(r -> NodeType.InterfaceRelation.name().equals(r.getString("type"))).map(r -> r.getString("id")).collect(Collectors.toSet()));
    }
}

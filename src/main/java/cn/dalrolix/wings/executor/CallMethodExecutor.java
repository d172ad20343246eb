/*
 * Builds a call graph from one or more project roots, then, for each method listed in the given
 * ClassInfo entries, walks its callers upward to find the top-most methods whose class carries one
 * of the filter annotations. generateInvokeMap produces the class-to-method node map that the
 * execute methods take as input. Each execute method looks up the start method through one of the
 * call methods, which walks the graph with the matching getMethodTopInvoker variant. When a method
 * has no direct callers, the walk steps to the interface or superclass method it implements, and a
 * checkMap of visited keys stops cycles. The full-relation variants also record the path as
 * CallRelation edges, drop results without a mapping URL and group the rest by URL.
 */
package cn.dalrolix.wings.executor;

import cn.dalrolix.wings.executor.helper.CommonHelper;
import cn.dalrolix.wings.executor.helper.MethodParseHelper;
import cn.dalrolix.wings.model.CallGraph;
import cn.dalrolix.wings.model.CallMethodNode;
import cn.dalrolix.wings.model.CallRelation;
import cn.dalrolix.wings.model.MethodCallResult;
import cn.dalrolix.wings.model.MethodsCallResult;
import cn.dalrolix.wings.utils.CopyUtils;
import cn.dalrolix.wings.utils.ParseUtils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jacoco.core.internal.diff.ClassInfo;
import org.jacoco.core.internal.diff.MethodInfo;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.reflections.Reflections;
import org.reflections.scanners.FieldAnnotationsScanner;
import org.reflections.scanners.MethodAnnotationsScanner;
import org.reflections.scanners.MethodParameterScanner;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.util.ConfigurationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 生成调用链流程
 */
public class CallMethodExecutor {

    private static final Logger log = LoggerFactory.getLogger(CallMethodExecutor.class);

    /**
     * Private constructor: every member is static, so the class is used only through its static
     * methods.
     */
    private CallMethodExecutor() {
    }


    /**
     * Parses one root into a fresh CallGraph, links callers to callees, and returns the graph's
     * map whose outer keys are class names, looked up by execute in slash form, and whose inner
     * keys are method signatures; call relies on the part of each signature before '#' being the
     * method name.
     */
    public static Map<String, Map<String, CallMethodNode>> generateInvokeMap(String projectRoot) throws Exception {

        // A blank root returns null instead of throwing, unlike the empty-graph case below, so
        // callers must handle both outcomes.
        if (StringUtils.isBlank(projectRoot)) {
            return null;
        }
        // 1. 解析源码生成项目的调用图 CallGraph (parse method)
        CallGraph callGraph = new CallGraph();
        // buildSource fills callGraph in place, and linking runs only after parsing so the
        // relation pass works on the finished graph.
        SourceMethodParser.buildSource(projectRoot, callGraph);

        // 2. 构建方法调用之间的关联关系 (link method)
        callGraph = MethodLinker.buildBeInvokedRelation(callGraph);

        // 3. 从调用图中获取方法调用关系图
        Map<String, Map<String, CallMethodNode>> invokeMap = callGraph.getInvokeMap();

        // An empty map means nothing was parsed, as for a missing or uncompiled project, and is
        // reported as an exception rather than an empty result.
        if (invokeMap.isEmpty()) {
            throw new Exception("解析失败，请确认工程是否存在或是否已完成编译");
        }
        return invokeMap;
    }


    /**
     * Multi-root form of generateInvokeMap. Blank entries, null ones included, are skipped; if
     * every entry is skipped the empty graph triggers the exception below.
     */
    public static Map<String, Map<String, CallMethodNode>> generateInvokeMap(List<String> projectRoots) throws Exception {

        // 1. 解析源码生成项目的调用图 CallGraph (parse method)
        CallGraph callGraph = new CallGraph();
        // All roots feed one shared CallGraph, and linking runs once after the loop, so it sees
        // the methods of every root together.
        for (String projectRoot : projectRoots) {
            if (StringUtils.isBlank(projectRoot)) {
                continue;
            }
            SourceMethodParser.buildSource(projectRoot, callGraph);
        }

        // 2. 构建方法调用之间的关联关系 (link method)
        callGraph = MethodLinker.buildBeInvokedRelation(callGraph);

        // 3. 从调用图中获取方法调用关系图
        Map<String, Map<String, CallMethodNode>> invokeMap = callGraph.getInvokeMap();

        if (invokeMap.isEmpty()) {
            throw new Exception("解析失败，请确认工程是否存在或是否已完成编译");
        }
        return invokeMap;
    }

    /**
     * For each method of each ClassInfo, finds its annotated top callers through call and merges
     * all results into one list.
     */
    public static List<MethodCallResult> execute(Map<String, Map<String, CallMethodNode>> invokeMap, List<ClassInfo> classInfos, List<String> filterAnnotations) {

        List<MethodCallResult> result = Lists.newArrayList();

        for (ClassInfo classInfo : classInfos) {
            // Rebuilds the slash-form key used in invokeMap: package a.b and class C give a/b/C.
            String className = classInfo.getPackages().replace(".", "/") + "/" + classInfo.getClassName();
            for (MethodInfo methodInfo : classInfo.getMethodInfos()) {
                List<MethodCallResult> methodCalls = call(invokeMap, className, methodInfo.getMethodName(),
                        ParseUtils.parseParamTypesFromMethodInfo(methodInfo.getParameters()), filterAnnotations);
                if (CollectionUtils.isNotEmpty(methodCalls)) {
                    result.addAll(methodCalls);
                }
            }
        }

        // Deduplicates through a TreeSet keyed by topClassName + topMethod. When two start methods
        // reach the same top method, only the first result is kept, and the list comes back sorted
        // by that concatenated key rather than in discovery order.
        result = result.stream()
                .collect(Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getTopClassName() + o.getTopMethod()))), ArrayList::new));

        return result;
    }

    /**
     * Like execute, but walks with call2, which also records the CallRelation path of each result,
     * and returns the results grouped by mapping URL.
     */
    public static List<MethodsCallResult> executeFullRelation(Map<String, Map<String, CallMethodNode>> invokeMap, List<ClassInfo> classInfos, List<String> filterAnnotations) throws Exception {

        List<MethodCallResult> result = Lists.newArrayList();

        for (ClassInfo classInfo : classInfos) {
            String className = classInfo.getPackages().replace(".", "/") + "/" + classInfo.getClassName();
            for (MethodInfo methodInfo : classInfo.getMethodInfos()) {
                List<MethodCallResult> methodCalls = call2(invokeMap, className, methodInfo.getMethodName(),
                        ParseUtils.parseParamTypesFromMethodInfo(methodInfo.getParameters(), true), filterAnnotations);
                if (CollectionUtils.isNotEmpty(methodCalls)) {
                    result.addAll(methodCalls);
                }
            }
        }

        // result去重
        result = result.stream().distinct().collect(Collectors.toList());
        // topMethod is converted with methodSigTrans only after distinct, so deduplication
        // compares the raw signatures.
        for (MethodCallResult callResult : result) {
            callResult.setTopMethod(MethodParseHelper.methodSigTrans(callResult.getTopMethod()));
        }

        log.warn("result size:" + result.size());

        // mappingUrl不为空
        List<MethodCallResult> filteredResult = result.stream().filter(s -> StringUtils.isNotBlank(s.getMappingUrl())).collect(Collectors.toList());
        // Results with a blank mapping URL were dropped just above. The rest are grouped into one
        // MethodsCallResult per URL, with groups in no guaranteed order.
        Map<String, List<MethodCallResult>> MethodCallResultMap = filteredResult.stream().collect(Collectors.groupingBy(MethodCallResult::getMappingUrl));
        List<MethodsCallResult> methodsCallResultList = MethodCallResultMap.entrySet().stream()
                .map(e -> new MethodsCallResult(e.getKey(), e.getValue())).collect(Collectors.toList());

        log.warn("methodsCallResultList size:" + methodsCallResultList.size());
        return methodsCallResultList;
    }

    /**
     * Same pipeline as executeFullRelation, but walks with call4, which keeps the start method's
     * parameters. Within each URL group, results that share class and method are then merged into
     * one entry that holds every path.
     */
    public static List<MethodsCallResult> executeFullRelationTopo(Map<String, Map<String, CallMethodNode>> invokeMap, List<ClassInfo> classInfos, List<String> filterAnnotations) throws Exception {

        List<MethodCallResult> result = Lists.newArrayList();

        for (ClassInfo classInfo : classInfos) {
            String className = classInfo.getPackages().replace(".", "/") + "/" + classInfo.getClassName();
            for (MethodInfo methodInfo : classInfo.getMethodInfos()) {
                // call4 receives the whole MethodInfo so its parameters can be carried into each
                // result.
                List<MethodCallResult> methodCalls = call4(invokeMap, className, methodInfo,
                        ParseUtils.parseParamTypesFromMethodInfo(methodInfo.getParameters(), true), filterAnnotations);
                if (CollectionUtils.isNotEmpty(methodCalls)) {
                    result.addAll(methodCalls);
                }
            }
        }

        // result去重
        result = result.stream().distinct().collect(Collectors.toList());
        for (MethodCallResult callResult : result) {
            callResult.setTopMethod(MethodParseHelper.methodSigTrans(callResult.getTopMethod()));
        }

        log.warn("result size:" + result.size());

        // mappingUrl不为空
        List<MethodCallResult> filteredResult = result.stream().filter(s -> StringUtils.isNotBlank(s.getMappingUrl())).collect(Collectors.toList());
        Map<String, List<MethodCallResult>> MethodCallResultMap = filteredResult.stream().collect(Collectors.groupingBy(MethodCallResult::getMappingUrl));
        List<MethodsCallResult> methodsCallResultList = MethodCallResultMap.entrySet().stream()
                .map(e -> new MethodsCallResult(e.getKey(), e.getValue())).collect(Collectors.toList());

        if (methodsCallResultList.size() > 0) {
            for (MethodsCallResult item : methodsCallResultList) {
                List<MethodCallResult> methodCallResultList = item.getList();
                Map<String, MethodCallResult> methodCallResultMap = new HashMap<>();

                // Within a URL group, the first result for each className + method key is kept,
                // and its own path is added to its callRelationsList. Each later result with the
                // same key only adds its path to the kept entry, and empty paths are never added.
                // Example: three results for X.m with paths p1, p2 and [] become one entry whose
                // callRelationsList is [p1, p2].
                Iterator<MethodCallResult> iterator = methodCallResultList.iterator();
                while (iterator.hasNext()) {
                    MethodCallResult detail = iterator.next();
                    String key = detail.getClassName() + detail.getMethod();
                    if (methodCallResultMap.containsKey(key)) {
                        if (detail.getCallRelationList().size() != 0) {
                            methodCallResultMap.get(key).getCallRelationsList().add(detail.getCallRelationList());
                        }
                    } else {
                        if (detail.getCallRelationList().size() != 0) {
                            detail.getCallRelationsList().add(detail.getCallRelationList());
                        }
                        methodCallResultMap.put(key, detail);
                    }
                }
                // removeAll with the list itself empties it. The group's list is then replaced by
                // the merged entries, which come in HashMap order.
                methodCallResultList.removeAll(methodCallResultList);
                item.setList(methodCallResultMap.values().stream().collect(Collectors.toList()));
            }
        }

        log.warn("methodsCallResultList size:" + methodsCallResultList.size());
        return methodsCallResultList;
    }

    /**
     * Finds the node for className and methodName whose parameters match paramTypes, walks its
     * callers with getMethodTopInvoker, and returns the collected tops. An unknown class or method
     * is logged and yields an empty list.
     */
    public static List<MethodCallResult> call(Map<String, Map<String, CallMethodNode>> invokeMap,
                                              String className, String methodName, List<String> paramTypes, List<String> filterAnnotations) {
        // 方法调用跟重载方法有关，比如 overload 的两个方法 a(1) 与 a(1,2)

        List<MethodCallResult> result = Lists.newArrayList();

        Map<String, CallMethodNode> callMethodNodeMap = invokeMap.get(className);
        if (callMethodNodeMap == null) {
            log.error("{} not in callMethodNodeMap.", className);
            return result;
        }

        CallMethodNode callMethodNode = null;
        // Overloads share the name before '#', so checkParameters picks the one whose parameter
        // types match. The first match in the inner map's iteration order wins.
        for (Map.Entry<String, CallMethodNode> entry : callMethodNodeMap.entrySet()) {
            if (entry.getKey().split("#")[0].equals(methodName)
                    && MethodParseHelper.checkParameters(entry.getValue(), paramTypes)) {
                callMethodNode = entry.getValue();
                break;
            }
        }

        if (callMethodNode == null) {
            log.warn("{}.{} is not in callMethodNode.", className, methodName);
            return Lists.newArrayList();
        }

        // methodCallDTO carries the start method through the whole walk. Its topMethod is
        // overwritten at each step up, but results take their top from the node that ends the
        // path.
        MethodCallResult methodCallDTO = new MethodCallResult();
        methodCallDTO.setMethod(methodName);
        methodCallDTO.setClassName(callMethodNode.getClassName());
        methodCallDTO.setTopMethod(callMethodNode.getMethodSig());

        // checkMap holds className + methodSig keys of methods already entered by the walk; only
        // its keys are ever read.
        Map<String, Object> checkMap = new HashMap<>();
        getMethodTopInvoker(invokeMap, callMethodNode, methodCallDTO, result, filterAnnotations, checkMap);

        return result;
    }

    /**
     * Same lookup as call, but stores the class name in dotted form and walks with
     * getMethodTopInvoker2, which also builds a CallRelation path for each result.
     */
    public static List<MethodCallResult> call2(Map<String, Map<String, CallMethodNode>> invokeMap,
                                               String className, String methodName, List<String> paramTypes, List<String> filterAnnotations) {

        // 方法调用跟重载方法有关，比如 overload 的两个方法 a(1) 与 a(1,2)

        List<MethodCallResult> result = Lists.newArrayList();

        Map<String, CallMethodNode> callMethodNodeMap = invokeMap.get(className);
        if (callMethodNodeMap == null) {
            log.error("{} not in callMethodNodeMap.", className);
            return result;
        }

        CallMethodNode callMethodNode = null;
        for (Map.Entry<String, CallMethodNode> entry : callMethodNodeMap.entrySet()) {
            if (entry.getKey().split("#")[0].equals(methodName)
                    && MethodParseHelper.checkParameters(entry.getValue(), paramTypes)) {
                callMethodNode = entry.getValue();
                break;
            }
        }

        if (callMethodNode == null) {
            log.warn("{}.{} is not in callMethodNode.", className, methodName);
            return Lists.newArrayList();
        }

        MethodCallResult methodCallDTO = new MethodCallResult();
        methodCallDTO.setMethod(methodName);
        methodCallDTO.setClassName(callMethodNode.getClassName().replaceAll("/", "."));
        methodCallDTO.setTopMethod(callMethodNode.getMethodSig());

        Map<String, Object> checkMap = new HashMap<>();

        // callRelationList is the live path of edges from the start method upward. callRelationMap
        // keeps a snapshot of that path per node, so that each sibling caller starts from the same
        // prefix.
        List<CallRelation> callRelationList = Lists.newArrayList();
        Map<String, List<CallRelation>> callRelationMap = new HashMap<>();
        getMethodTopInvoker2(invokeMap, callMethodNode, methodCallDTO, result, filterAnnotations, checkMap, callRelationList, callRelationMap);

        return result;
    }

    /**
     * Same as call2, but walks with getMethodTopInvoker3, which unwinds checkMap and the path
     * snapshots on return.
     */
    public static List<MethodCallResult> call3(Map<String, Map<String, CallMethodNode>> invokeMap,
                                               String className, String methodName, List<String> paramTypes, List<String> filterAnnotations) {

        // 方法调用跟重载方法有关，比如 overload 的两个方法 a(1) 与 a(1,2)

        List<MethodCallResult> result = Lists.newArrayList();

        Map<String, CallMethodNode> callMethodNodeMap = invokeMap.get(className);
        if (callMethodNodeMap == null) {
            log.error("{} not in callMethodNodeMap.", className);
            return result;
        }

        CallMethodNode callMethodNode = null;
        for (Map.Entry<String, CallMethodNode> entry : callMethodNodeMap.entrySet()) {
            if (entry.getKey().split("#")[0].equals(methodName)
                    && MethodParseHelper.checkParameters(entry.getValue(), paramTypes)) {
                callMethodNode = entry.getValue();
                break;
            }
        }

        if (callMethodNode == null) {
            log.warn("{}.{} is not in callMethodNode.", className, methodName);
            return Lists.newArrayList();
        }

        MethodCallResult methodCallDTO = new MethodCallResult();
        methodCallDTO.setMethod(methodName);
        methodCallDTO.setClassName(callMethodNode.getClassName().replaceAll("/", "."));
        methodCallDTO.setTopMethod(callMethodNode.getMethodSig());

        Map<String, Object> checkMap = new HashMap<>();

        List<CallRelation> callRelationList = Lists.newArrayList();
        Map<String, List<CallRelation>> callRelationMap = new HashMap<>();
        getMethodTopInvoker3(invokeMap, callMethodNode, methodCallDTO, result, filterAnnotations, checkMap, callRelationList, callRelationMap);

        return result;
    }

    /**
     * Same as call3, but takes the MethodInfo, whose parameters are copied into every result
     * through methodCallDTO, and walks with getMethodTopInvoker4.
     */
    public static List<MethodCallResult> call4(Map<String, Map<String, CallMethodNode>> invokeMap,
                                               String className, MethodInfo methodInfo, List<String> paramTypes, List<String> filterAnnotations) {

        // 方法调用跟重载方法有关，比如 overload 的两个方法 a(1) 与 a(1,2)

        String methodName = methodInfo.getMethodName();
        List<MethodCallResult> result = Lists.newArrayList();

        Map<String, CallMethodNode> callMethodNodeMap = invokeMap.get(className);
        if (callMethodNodeMap == null) {
            log.error("{} not in callMethodNodeMap.", className);
            return result;
        }

        CallMethodNode callMethodNode = null;
        for (Map.Entry<String, CallMethodNode> entry : callMethodNodeMap.entrySet()) {
            if (entry.getKey().split("#")[0].equals(methodName)
                    && MethodParseHelper.checkParameters(entry.getValue(), paramTypes)) {
                callMethodNode = entry.getValue();
                break;
            }
        }

        if (callMethodNode == null) {
            log.warn("{}.{} is not in callMethodNode.", className, methodName);
            return Lists.newArrayList();
        }

        MethodCallResult methodCallDTO = new MethodCallResult();
        methodCallDTO.setMethod(methodName);
        methodCallDTO.setClassName(callMethodNode.getClassName().replaceAll("/", "."));
        methodCallDTO.setTopMethod(callMethodNode.getMethodSig());
        methodCallDTO.setParameters(methodInfo.getParameters());

        Map<String, Object> checkMap = new HashMap<>();

        List<CallRelation> callRelationList = Lists.newArrayList();
        Map<String, List<CallRelation>> callRelationMap = new HashMap<>();
        getMethodTopInvoker4(invokeMap, callMethodNode, methodCallDTO, result, filterAnnotations, checkMap, callRelationList, callRelationMap);

        return result;
    }


    /**
     * Depth-first walk upward from callMethodNode. A path is reported through assembleResult when
     * it reaches a node with no caller and no interface or superclass match, or a node whose
     * caller is already in checkMap.
     */
    public static void getMethodTopInvoker(Map<String, Map<String, CallMethodNode>> invokeMap,
                                           CallMethodNode callMethodNode,
                                           MethodCallResult methodCallDTO,
                                           List<MethodCallResult> result,
                                           List<String> filterAnnotations,
                                           Map<String, Object> checkMap) {

        CallMethodNode next = null;
        // A node with direct callers is its own next hop. Only when it has none does the walk
        // continue through the interface method it implements, then through the superclass method.
        // Either way checkMap holds the node until its walk returns.
        if (CollectionUtils.isNotEmpty(callMethodNode.getParentMethods())) {
            next = callMethodNode;
            checkMap.put(callMethodNode.getClassName() + callMethodNode.getMethodSig(), callMethodNode.getMethodNode());
        } else {
            ClassNode clazz = callMethodNode.getClassNode();
            MethodNode method = callMethodNode.getMethodNode();
            if (!clazz.interfaces.isEmpty()) {
                next = MethodParseHelper.getInterfaceCallMethod(clazz.interfaces, invokeMap, methodCallDTO);
                checkMap.put(callMethodNode.getClassName() + callMethodNode.getMethodSig(), method);
            }
            // The superclass is tried only if no interface match was found, and only if the
            // method is not private. A private method cannot be reached through its parent type.
            if (next == null && StringUtils.isNotBlank(clazz.superName) && (method.access & Opcodes.ACC_PRIVATE) == 0) {
                next = MethodParseHelper.getAbstractCallMethod(clazz.superName, callMethodNode.getMethodSig(), invokeMap, methodCallDTO);
                checkMap.put(callMethodNode.getClassName() + callMethodNode.getMethodSig(), method);
            }
        }

        // There is no way further up, so this node is the top, and it is kept only if its class
        // has a filter annotation.
        if (next == null) {
            assembleResult(callMethodNode, methodCallDTO, result, filterAnnotations);
            return;
        }
        // 防止A->B->A的关系出现
        for (CallMethodNode parent : next.getParentMethods()) {
            // Each caller is walked and then removed from checkMap on return, so a caller shared
            // by two branches is walked from each.
            if (!checkMap.containsKey(parent.getClassName() + parent.getMethodSig())) {
                methodCallDTO.setTopMethod(parent.getMethodSig());
                getMethodTopInvoker(invokeMap, parent, methodCallDTO, result, filterAnnotations, checkMap);
                checkMap.remove(parent.getClassName() + parent.getMethodSig());
            } else {
                // The caller closes a cycle, so the current node is reported as the top. Example:
                // A calls B and B calls A. Starting at A, B is walked, A is then found in
                // checkMap, and B is reported.
                assembleResult(callMethodNode, methodCallDTO, result, filterAnnotations);
            }
        }
    }


    /**
     * Same upward walk as getMethodTopInvoker, but each step is also recorded as a CallRelation
     * edge from callee to caller, with both ends named as class.method using the part of the
     * signature before '#'. A caller already in checkMap ends that branch without any result.
     */
    public static void getMethodTopInvoker2(Map<String, Map<String, CallMethodNode>> invokeMap,
                                            CallMethodNode callMethodNode,
                                            MethodCallResult methodCallDTO,
                                            List<MethodCallResult> result,
                                            List<String> filterAnnotations,
                                            Map<String, Object> checkMap,
                                            List<CallRelation> callRelationList,
                                            Map<String, List<CallRelation>> callRelationMap) {

        CallMethodNode next = null;

        // The edge starts at the current node; setTarget below completes it only if the next hop
        // has a different name.
        CallRelation CallRelationDto = CallRelation.getInstance();
        CallRelationDto.setSource(callMethodNode.getClassName() + "." + callMethodNode.getMethodSig().split("#")[0]);

        if (CollectionUtils.isNotEmpty(callMethodNode.getParentMethods())) {
            next = callMethodNode;
            checkMap.put(callMethodNode.getClassName() + callMethodNode.getMethodSig(), callMethodNode.getMethodNode());
        } else {
            ClassNode clazz = callMethodNode.getClassNode();
            MethodNode method = callMethodNode.getMethodNode();
            if (!clazz.interfaces.isEmpty()) {
                next = MethodParseHelper.getInterfaceCallMethod(clazz.interfaces, invokeMap, methodCallDTO);
                checkMap.put(callMethodNode.getClassName() + callMethodNode.getMethodSig(), method);
            }
            if (next == null && StringUtils.isNotBlank(clazz.superName) && (method.access & Opcodes.ACC_PRIVATE) == 0) {
                next = MethodParseHelper.getAbstractCallMethod(clazz.superName, callMethodNode.getMethodSig(), invokeMap, methodCallDTO);
                checkMap.put(callMethodNode.getClassName() + callMethodNode.getMethodSig(), method);
            }
        }

        // 不是处理直接return
        if (next == null) {
            // The current node is the top. The reported path ends with the edge that led here,
            // since no edge from this node has been added.
            assembleResult(callMethodNode, methodCallDTO, result, filterAnnotations, callRelationList);
            return;
        }

        // When next is the node itself the names match and setTarget drops the edge. When next is
        // an interface or superclass method, an edge from the implementation to it is added. A
        // fresh CallRelation follows because the old one may now sit in the list.
        String targetName = next.getClassName() + "." + next.getMethodSig().split("#")[0];
        setTarget(CallRelationDto, callRelationList, targetName);
        CallRelationDto = CallRelation.getInstance();

        // next came from an interface or superclass lookup and has no callers, so it is the top,
        // reported with the path that ends at it.
        if (next.getParentMethods().size() == 0) {
            assembleResult(next, methodCallDTO, result, filterAnnotations, callRelationList);
            return;
        }

        // 不存在循环依赖（即从根节点到叶节点的边的方向一致的情况下）的情况下才能遍历所有节点。遍历树就是就是关联所有节点
        for (CallMethodNode parent : next.getParentMethods()) {
            // Unlike getMethodTopInvoker, 3 and 4, nothing is removed from checkMap or
            // callRelationMap, so each caller is walked once and stored snapshots stay for the
            // whole walk from one start method.
            if (!checkMap.containsKey(parent.getClassName() + parent.getMethodSig())) {
                methodCallDTO.setTopMethod(parent.getMethodSig());
                // The first caller gets the live list after a snapshot of the path up to next is
                // stored, and later callers get copies of that snapshot, so every sibling branch
                // begins at next.
                callRelationList = getRelationList(callRelationMap, callRelationList, targetName);
                CallRelationDto.setSource(targetName);
                // The edge runs from next to the caller. An overloaded caller with the same class
                // and method name as next gives equal names, and no edge is added.
                setTarget(CallRelationDto, callRelationList, parent.getClassName() + "." + parent.getMethodSig().split("#")[0]);
                CallRelationDto = CallRelation.getInstance();
                getMethodTopInvoker2(invokeMap, parent, methodCallDTO, result, filterAnnotations, checkMap, callRelationList, callRelationMap);
            }
        }
    }

    /**
     * Same as getMethodTopInvoker2, but it unwinds: each walked caller's checkMap entry and this
     * node's path snapshot are removed once the callers are done, so a caller reached through
     * several branches is walked and reported from each.
     */
    public static void getMethodTopInvoker3(Map<String, Map<String, CallMethodNode>> invokeMap,
                                            CallMethodNode callMethodNode,
                                            MethodCallResult methodCallDTO,
                                            List<MethodCallResult> result,
                                            List<String> filterAnnotations,
                                            Map<String, Object> checkMap,
                                            List<CallRelation> callRelationList,
                                            Map<String, List<CallRelation>> callRelationMap) {

        CallMethodNode next = null;

        CallRelation CallRelationDto = CallRelation.getInstance();
        CallRelationDto.setSource(callMethodNode.getClassName() + "." + callMethodNode.getMethodSig().split("#")[0]);

        if (CollectionUtils.isNotEmpty(callMethodNode.getParentMethods())) {
            next = callMethodNode;
            checkMap.put(callMethodNode.getClassName() + callMethodNode.getMethodSig(), callMethodNode.getMethodNode());
        } else {
            ClassNode clazz = callMethodNode.getClassNode();
            MethodNode method = callMethodNode.getMethodNode();
            if (!clazz.interfaces.isEmpty()) {
                next = MethodParseHelper.getInterfaceCallMethod(clazz.interfaces, invokeMap, methodCallDTO);
                checkMap.put(callMethodNode.getClassName() + callMethodNode.getMethodSig(), method);
            }
            if (next == null && StringUtils.isNotBlank(clazz.superName) && (method.access & Opcodes.ACC_PRIVATE) == 0) {
                next = MethodParseHelper.getAbstractCallMethod(clazz.superName, callMethodNode.getMethodSig(), invokeMap, methodCallDTO);
                checkMap.put(callMethodNode.getClassName() + callMethodNode.getMethodSig(), method);
            }
        }

        // 不是处理直接return
        if (next == null) {
            assembleResult(callMethodNode, methodCallDTO, result, filterAnnotations, callRelationList);
            return;
        }

        String targetName = next.getClassName() + "." + next.getMethodSig().split("#")[0];
        setTarget(CallRelationDto, callRelationList, targetName);
        CallRelationDto = CallRelation.getInstance();

        if (next.getParentMethods().size() == 0) {
            assembleResult(next, methodCallDTO, result, filterAnnotations, callRelationList);
            // 移动到与其他平级的树的时候，下面同级的都把这一层去掉
            callRelationList.remove(callRelationList.size() - 1);
            return;
        }

        // 不存在循环依赖（即从根节点到叶节点的边的方向一致的情况下）的情况下才能遍历所有节点。遍历树就是就是关联所有节点
        List<CallMethodNode> walkedParents = Lists.newArrayList();
        for (CallMethodNode parent : next.getParentMethods()) {
            if (!checkMap.containsKey(parent.getClassName() + parent.getMethodSig())) {
                // walkedParents lists only the callers walked from this node, so the cleanup after
                // the loop leaves entries of nodes still on the path alone.
                walkedParents.add(parent);
                methodCallDTO.setTopMethod(parent.getMethodSig());
                callRelationList = getRelationList(callRelationMap, callRelationList, targetName);
                CallRelationDto.setSource(targetName);
                setTarget(CallRelationDto, callRelationList, parent.getClassName() + "." + parent.getMethodSig().split("#")[0]);
                CallRelationDto = CallRelation.getInstance();
                getMethodTopInvoker3(invokeMap, parent, methodCallDTO, result, filterAnnotations, checkMap, callRelationList, callRelationMap);
                // Removing the caller on return lets a sibling branch reach it again. Callers
                // still on the current path stay in checkMap and keep stopping cycles.
                checkMap.remove(parent.getClassName() + parent.getMethodSig());
            }
        }

        // 从checkMap中移除这些节点
        for (CallMethodNode parent : walkedParents) {
            checkMap.remove(parent.getClassName() + parent.getMethodSig());
            // This node's snapshot is dropped as well, so a later path that reaches the same node
            // stores its own prefix instead of reusing this one.
            callRelationMap.remove(targetName);
        }
    }

    /**
     * Same walk as getMethodTopInvoker3, but results are built by assembleResult4, which also
     * copies the start method's parameters.
     */
    public static void getMethodTopInvoker4(Map<String, Map<String, CallMethodNode>> invokeMap,
                                            CallMethodNode callMethodNode,
                                            MethodCallResult methodCallDTO,
                                            List<MethodCallResult> result,
                                            List<String> filterAnnotations,
                                            Map<String, Object> checkMap,
                                            List<CallRelation> callRelationList,
                                            Map<String, List<CallRelation>> callRelationMap) {

        CallMethodNode next = null;

        CallRelation CallRelationDto = CallRelation.getInstance();
        CallRelationDto.setSource(callMethodNode.getClassName() + "." + callMethodNode.getMethodSig().split("#")[0]);

        if (CollectionUtils.isNotEmpty(callMethodNode.getParentMethods())) {
            next = callMethodNode;
            checkMap.put(callMethodNode.getClassName() + callMethodNode.getMethodSig(), callMethodNode.getMethodNode());
        } else {
            ClassNode clazz = callMethodNode.getClassNode();
            MethodNode method = callMethodNode.getMethodNode();
            if (!clazz.interfaces.isEmpty()) {
                next = MethodParseHelper.getInterfaceCallMethod(clazz.interfaces, invokeMap, methodCallDTO);
                checkMap.put(callMethodNode.getClassName() + callMethodNode.getMethodSig(), method);
            }
            if (next == null && StringUtils.isNotBlank(clazz.superName) && (method.access & Opcodes.ACC_PRIVATE) == 0) {
                next = MethodParseHelper.getAbstractCallMethod(clazz.superName, callMethodNode.getMethodSig(), invokeMap, methodCallDTO);
                checkMap.put(callMethodNode.getClassName() + callMethodNode.getMethodSig(), method);
            }
        }

        // 不是处理直接return
        if (next == null) {
            assembleResult4(callMethodNode, methodCallDTO, result, filterAnnotations, callRelationList);
            return;
        }

        String targetName = next.getClassName() + "." + next.getMethodSig().split("#")[0];
        setTarget(CallRelationDto, callRelationList, targetName);
        CallRelationDto = CallRelation.getInstance();

        if (next.getParentMethods().size() == 0) {
            assembleResult4(next, methodCallDTO, result, filterAnnotations, callRelationList);
            // 移动到与其他平级的树的时候，下面同级的都把这一层去掉
            callRelationList.remove(callRelationList.size() - 1);
            return;
        }

        // 不存在循环依赖（即从根节点到叶节点的边的方向一致的情况下）的情况下才能遍历所有节点。遍历树就是就是关联所有节点
        List<CallMethodNode> walkedParents = Lists.newArrayList();
        for (CallMethodNode parent : next.getParentMethods()) {
            if (!checkMap.containsKey(parent.getClassName() + parent.getMethodSig())) {
                walkedParents.add(parent);
                methodCallDTO.setTopMethod(parent.getMethodSig());
                callRelationList = getRelationList(callRelationMap, callRelationList, targetName);
                CallRelationDto.setSource(targetName);
                setTarget(CallRelationDto, callRelationList, parent.getClassName() + "." + parent.getMethodSig().split("#")[0]);
                CallRelationDto = CallRelation.getInstance();
                getMethodTopInvoker4(invokeMap, parent, methodCallDTO, result, filterAnnotations, checkMap, callRelationList, callRelationMap);
                checkMap.remove(parent.getClassName() + parent.getMethodSig());
            }
        }
        // 从checkMap中移除这些节点
        for (CallMethodNode parent : walkedParents) {
            // Same unwinding as in getMethodTopInvoker3, of the callers walked here: the others are
            // still on the path. A caller that is shared by several branches is walked again from
            // each one.
            checkMap.remove(parent.getClassName() + parent.getMethodSig());
            callRelationMap.remove(targetName);
        }
    }


    /**
     * Reports callMethodNode as a top only if its class carries a runtime-visible annotation whose
     * simple name is in filterAnnotations. If several match, the last one in the list is recorded,
     * and method-level annotations are not checked.
     */
    private static void assembleResult(CallMethodNode callMethodNode, MethodCallResult methodCallDTO, List<MethodCallResult> result, List<String> filterAnnotations) {
        List<AnnotationNode> classAnnotations = callMethodNode.getClassNode().visibleAnnotations;
        boolean needCollect = false;
        String annotation = "";
        if (classAnnotations != null) {
            for (AnnotationNode node : classAnnotations) {
                String tmp = ParseUtils.getSimpleName(node.desc);
                if (filterAnnotations.contains(tmp)) {
                    needCollect = true;
                    annotation = tmp;
                }
            }
        }

        if (needCollect) {
            MethodCallResult methodCallResult = new MethodCallResult();
            methodCallResult.setAnnotation(annotation);
            // className and method describe the start method taken from methodCallDTO, while
            // topClassName and topMethod come from the node that ends the path.
            methodCallResult.setClassName(methodCallDTO.getClassName());
            methodCallResult.setMethod(methodCallDTO.getMethod());
            methodCallResult.setTopMethod(callMethodNode.getMethodSig());
            methodCallResult.setTopClassName(callMethodNode.getClassName());

            dynamicInvokerHelper(methodCallResult, callMethodNode);
            result.add(methodCallResult);
        } else {
            // A top without a filter annotation is dropped and only logged.
            log.warn("Not in filter annotations, class: {} , method:{}", callMethodNode.getClassName(), callMethodNode.getMethodSig().split("#")[0]);
        }
    }

    /**
     * Same filter as above. Class names are converted to dotted form, and a copy of the current
     * path list is attached to the result.
     */
    private static void assembleResult(CallMethodNode callMethodNode, MethodCallResult methodCallDTO, List<MethodCallResult> result, List<String> filterAnnotations, List<CallRelation> callRelationList) {
        List<AnnotationNode> classAnnotations = callMethodNode.getClassNode().visibleAnnotations;
        boolean needCollect = false;
        String annotation = "";
        if (classAnnotations != null) {
            for (AnnotationNode node : classAnnotations) {
                String tmp = ParseUtils.getSimpleName(node.desc);
                if (filterAnnotations.contains(tmp)) {
                    needCollect = true;
                    annotation = tmp;
                }
            }
        }

        if (needCollect) {
            MethodCallResult methodCallResult = new MethodCallResult();
            methodCallResult.setAnnotation(annotation);
            methodCallResult.setClassName(methodCallDTO.getClassName().replaceAll("/", "."));
            methodCallResult.setMethod(methodCallDTO.getMethod());
            methodCallResult.setTopMethod(callMethodNode.getMethodSig());
            methodCallResult.setTopClassName(callMethodNode.getClassName().replaceAll("/", "."));

            dynamicInvokerHelper(methodCallResult, callMethodNode);
            // The live path keeps changing as the walk goes on, so a copy is stored to fix this
            // result's path as it is now.
            methodCallResult.setCallRelationList(new ArrayList<>(callRelationList));
            result.add(methodCallResult);
        } else {
            log.warn("Not in filter annotations, class: {} , method:{}", callMethodNode.getClassName(), callMethodNode.getMethodSig().split("#")[0]);
        }
    }

    /**
     * Same as the five-argument assembleResult, plus the start method's parameters, which call4
     * set on methodCallDTO from its MethodInfo.
     */
    private static void assembleResult4(CallMethodNode callMethodNode, MethodCallResult methodCallDTO, List<MethodCallResult> result, List<String> filterAnnotations, List<CallRelation> callRelationList) {
        List<AnnotationNode> classAnnotations = callMethodNode.getClassNode().visibleAnnotations;
        boolean needCollect = false;
        String annotation = "";
        if (classAnnotations != null) {
            for (AnnotationNode node : classAnnotations) {
                String tmp = ParseUtils.getSimpleName(node.desc);
                if (filterAnnotations.contains(tmp)) {
                    needCollect = true;
                    annotation = tmp;
                }
            }
        }

        if (needCollect) {
            MethodCallResult methodCallResult = new MethodCallResult();
            methodCallResult.setAnnotation(annotation);
            methodCallResult.setClassName(methodCallDTO.getClassName().replaceAll("/", "."));
            methodCallResult.setMethod(methodCallDTO.getMethod());
            methodCallResult.setTopMethod(callMethodNode.getMethodSig());
            methodCallResult.setTopClassName(callMethodNode.getClassName().replaceAll("/", "."));
            methodCallResult.setParameters(methodCallDTO.getParameters());

            dynamicInvokerHelper(methodCallResult, callMethodNode);
            methodCallResult.setCallRelationList(new ArrayList<>(callRelationList));
            result.add(methodCallResult);
        } else {
            log.warn("Not in filter annotations, class: {} , method:{}", callMethodNode.getClassName(), callMethodNode.getMethodSig().split("#")[0]);
        }
    }


    private static void dynamicInvokerHelper(MethodCallResult methodCallResult, CallMethodNode callMethodNode) {

        // Runs every CommonHelper subtype found in CommonHelper's package over the result.
        // Each runs as a new instance made with its no-arg constructor. The scan is rebuilt on
        // every call, once per collected result.
        Reflections reflections = new Reflections(new ConfigurationBuilder()
                .forPackages(CommonHelper.class.getPackage().getName())
                .addScanners(new SubTypesScanner())
                .addScanners(new FieldAnnotationsScanner())
                .addScanners(new MethodAnnotationsScanner())
                .addScanners(new MethodParameterScanner())
        );

        Set<Class<? extends CommonHelper>> set = reflections.getSubTypesOf(CommonHelper.class);
        for (Class c : set) {
            try {
                // A subtype that cannot be instantiated, such as an abstract class, throws
                // InstantiationException, which is logged and skipped. Exceptions thrown by parse
                // itself are not caught here.
                Object impl = c.newInstance();
                if (impl instanceof CommonHelper) {
                    ((CommonHelper) impl).parse(methodCallResult, callMethodNode);
                }
            } catch (InstantiationException | IllegalAccessException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * 设置target
     */
    private static void setTarget(CallRelation CallRelationDto, List<CallRelation> callRelationList, String targetName) {
        // Adds the edge only when source and target differ; otherwise the CallRelation is
        // discarded and the list is unchanged. Example: source a/B.run and target a/B.run, as when
        // a node is its own next hop, add nothing.
        if (!targetName.equals(CallRelationDto.getSource())) {
            CallRelationDto.setTarget(targetName);
            callRelationList.add(CallRelationDto);
        }
    }

    /**
     * 获取list，防止浅拷贝导致的循环依赖问题
     */
    private static List<CallRelation> getRelationList(Map<String, List<CallRelation>> callRelationMap, List<CallRelation> callRelationList, String targetName) {
        // Example: with path [S→N] and N called by P and Q, P's call stores a copy [S→N] under N
        // and returns the live list, which P's branch extends with N→P and beyond. Q's call finds
        // N stored and gets a fresh copy [S→N], to which N→Q is added.
        if (callRelationMap.containsKey(targetName)) {
            // The whole map is cloned and one list is taken from the clone, so the list handed out
            // is not the stored snapshot, which stays as it was for later siblings.
            Map<String, List<CallRelation>> callRelationMapClone = (Map) CopyUtils.clone(callRelationMap);
            return callRelationMapClone.get(targetName);
        }
        // If cloning fails, the error is logged and nothing is stored, so the next caller of this
        // node takes this branch again and also gets the live list.
        try {
            List<CallRelation> callRelationListCopy = (List) CopyUtils.clone(callRelationList);
            callRelationMap.put(targetName, callRelationListCopy);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return callRelationList;
    }
}

/*
 * Maps changed methods to the entry methods that reach them, and collects URL mappings for
 * annotated classes. execute splits the changed classes into at most 50 batches, runs each batch
 * on its own pool thread, and asks CallMethodExecutor.call about every changed method. It then
 * merges the results and removes duplicates. assembleResult checks one call-graph node's class
 * annotations against a filter, then lets every CommonHelper subclass fill in the mapping URL.
 */
package cn.dalrolix.wings.executor;

import cn.dalrolix.wings.constant.ConstantVar;
import cn.dalrolix.wings.executor.helper.CommonHelper;
import cn.dalrolix.wings.model.CallMethodNode;
import cn.dalrolix.wings.model.MappingUrlAndMethodRlat;
import cn.dalrolix.wings.model.MethodCallResult;
import cn.dalrolix.wings.utils.ParseUtils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.jacoco.core.internal.diff.ClassInfo;
import org.jacoco.core.internal.diff.MethodInfo;
import org.objectweb.asm.tree.AnnotationNode;
import org.reflections.Reflections;
import org.reflections.scanners.Scanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 改动行的所有相关类(上游类及下游类，包含接口、定时任务)
 */
public class ConcurrentCallMethodExecutor {
    private static final Logger log = LoggerFactory.getLogger(ConcurrentCallMethodExecutor.class);

    /**
     * All members are static, so instances are never needed.
     */
    private ConcurrentCallMethodExecutor() {}

    /**
     * 根据方法调用关系、代码修改地方获取接口、定时任务信息
     * @param invokeMap 方法调用关系
     * @param classInfos 修改信息
     * @return 接口范围数组
     */
    public static List<MethodCallResult> execute(Map<String, Map<String, CallMethodNode>> invokeMap,
        List<ClassInfo> classInfos, List<String> filterAnnotations) {
        // Duplicates arise when several changed methods reach the same entry method. Keying on top
        // class name plus top method keeps the first result per key and sorts the list by it.
        List<MethodCallResult> result = getMethodCallResult(invokeMap, classInfos, filterAnnotations);
        // 去除重复数据
        result = result.stream().collect(Collectors.collectingAndThen(
            Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(e -> e.getTopClassName() + e.getTopMethod()))),
            ArrayList::new));
        return result;
    }

    /**
     * 多线程分批统计修改的类及方法的调用结果
     *
     * @param classInfos diff文件信息、统计修改的类及方法
     * @return 方法调用结果
     */
    private static List<MethodCallResult> getMethodCallResult(Map<String, Map<String, CallMethodNode>> invokeMap, List<ClassInfo> classInfos, List<String> filterAnnotations) {
        // Batch sizing: with 120 classes the batch size is ceil(120/50) = 3, and the batch count
        // is recomputed as ceil(120/3) = 40. With 101 classes, 34 batches are used: 33 of 3 and a
        // last one of 2. At 50 or fewer classes, one batch holds everything, and an empty list
        // gives one empty batch.
        int dataSize = classInfos.size();
        int threadNum = 50;
        int threadSize = dataSize;
        if (dataSize > threadNum) {
            threadSize = (dataSize % threadNum == 0) ? (dataSize / threadNum) : (dataSize / threadNum + 1);
            // 只保留实际需要的批次数，避免越界
            threadNum = (dataSize + threadSize - 1) / threadSize;
        } else {
            threadNum = 1;
        }
        List<ClassInfo> cutList = null;
        // One thread per batch, so all batches can run at once.
        ExecutorService executorService = Executors.newFixedThreadPool(threadNum);
        List<Callable<List<MethodCallResult>>> tasks = new ArrayList<>();
        Callable<List<MethodCallResult>> task = null;
        for (int i = 0; i < threadNum; i++) {
            // The last batch runs to dataSize, so it takes whatever remains when the count does
            // not divide evenly.
            if (i == threadNum - 1) {
                cutList = classInfos.subList(threadSize * i, dataSize);
            } else {
                cutList = classInfos.subList(threadSize * i, threadSize * (i + 1));
            }
            // Copied into a local that is never reassigned, so the anonymous Callable can capture
            // it; cutList itself changes on every pass of the loop.
            List<ClassInfo> classInfo = cutList;
            task = new Callable<List<MethodCallResult>>() {
                @Override
                public List<MethodCallResult> call() throws Exception {
                    List<MethodCallResult> methodResults =  new ArrayList<>();
                    for(ClassInfo ci : classInfo) {
                        // Builds a slash-separated class path, e.g. packages "com.a" and class
                        // "Foo" give "com/a/Foo", which is the form passed to
                        // CallMethodExecutor.call.
                        String className = ci.getPackages().replace(".", ConstantVar.FILE_SEPARATOR) + ConstantVar.FILE_SEPARATOR + ci.getClassName();
                        for (MethodInfo methodInfo : ci.getMethodInfos()) {
                            // Parameter types are parsed from the diff's parameter text, so
                            // overloads with the same name can be told apart.
                            List<MethodCallResult> methodCalls = CallMethodExecutor.call(invokeMap, className, methodInfo.getMethodName(), ParseUtils.parseParamTypesFromMethodInfo(methodInfo.getParameters()), filterAnnotations);
                            if(CollectionUtils.isNotEmpty(methodCalls)) {
                                methodResults.addAll(methodCalls);
                            }
                        }
                    }
                    return methodResults;
                }
            };
            tasks.add(task);
        }
        List<MethodCallResult> allMethodCallResult = Lists.newArrayList();
        try {
            // invokeAll blocks until every batch has finished, and the futures come back in task
            // order.
            List<Future<List<MethodCallResult>>> results = executorService.invokeAll(tasks);
            for (Future<List<MethodCallResult>> future : results) {
                allMethodCallResult.addAll(future.get());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If any batch fails, results from the futures read before the failure are returned,
            // and the later batches are dropped.
            return allMethodCallResult;
        } finally {
            // Shutting down in finally releases the pool threads on both the normal and the
            // failure path.
            executorService.shutdown();
        }
        return allMethodCallResult;
    }

    /**
     * 根据类结点判断当前类是否符合要求，即接口、定时任务，这些类有对应的注解
     */
    public static void assembleResult(CallMethodNode callMethodNode, List<MappingUrlAndMethodRlat> result, List<String> filterAnnotations) {
        // Only annotations visible at runtime are examined, and a class without any produces no
        // entry.
        List<AnnotationNode> classAnnotations = callMethodNode.getClassNode().visibleAnnotations;
        boolean needCollect = false;
        String annotation = "";
        if(classAnnotations != null) {
            for (AnnotationNode node : classAnnotations) {
                String tmp = ParseUtils.getSimpleName(node.desc);
                // 过滤注解中的接口范围需搜集接口方法调用
                if(filterAnnotations.contains(tmp)) {
                    needCollect = true;
                    // If several class annotations match the filter, the last one in declaration
                    // order is recorded.
                    annotation = tmp;
                }
            }
        }
        if (needCollect) {
            MappingUrlAndMethodRlat mappingUrlAndMethodRlat = new MappingUrlAndMethodRlat();
            mappingUrlAndMethodRlat.setAnnotation(annotation);
            mappingUrlAndMethodRlat.setMethod(callMethodNode.getMethodNode().name);
            mappingUrlAndMethodRlat.setClassName(callMethodNode.getClassName());
            // 动态执行子类公共代码遍历所有子类获取所有不同的url
            dynamicInvokerHelper(mappingUrlAndMethodRlat, callMethodNode);
            // Entries are added only when some helper set a URL, which keeps null keys out of the
            // URL-keyed deduplication done by callers.
            if(mappingUrlAndMethodRlat.getMappingUrl() != null) {
                result.add(mappingUrlAndMethodRlat);
            }
        }
    }

    /**
     * 动态执行子类公共代码遍历所有子类获取所有不同的url
     */
    private static void dynamicInvokerHelper(MappingUrlAndMethodRlat mappingUrlAndMethodRlat, CallMethodNode callMethodNode) {
        // The package is scanned again on every call, so the cost grows with the number of nodes
        // passed to assembleResult.
        Reflections reflection = new Reflections(CommonHelper.class.getPackage().getName(), new Scanner[0]);
        // 得到传递类的所有子类
        Set<Class<? extends CommonHelper>> set = reflection.getSubTypesOf(CommonHelper.class);
        for (Class c : set) {
            try {
                // Each subclass is created through its no-argument constructor. A subclass that
                // cannot be created is printed and skipped, and the remaining helpers still run.
                Object impl = c.newInstance();
                if (impl instanceof CommonHelper) {
                    ((CommonHelper) impl).parseAllUrl(mappingUrlAndMethodRlat, callMethodNode);
                }
            } catch (InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
            }

        }
    }
}

/*
 * Static entry points that turn a project's sources into a method call map and match changed
 * classes to the annotated entry methods, such as interfaces and scheduled tasks, that lead to
 * them. Each analysis overload either builds the map with CallMethodExecutor.generateInvokeMap or
 * takes one from the caller. It gets the changed classes from the caller or from CodeDiff, and
 * turns the annotation names into a filter through AnnotationUtils.init. It then hands all three
 * to one of CallMethodExecutor's execute methods. analyzeAllMappingUrl instead walks every node of
 * the map and collects URL mappings through ConcurrentCallMethodExecutor.assembleResult.
 */
package cn.dalrolix.wings.action;

import cn.dalrolix.wings.executor.CallMethodExecutor;
import cn.dalrolix.wings.executor.ConcurrentCallMethodExecutor;
import cn.dalrolix.wings.executor.GetRelationExecutor;
import cn.dalrolix.wings.model.CallMethodNode;
import cn.dalrolix.wings.model.MappingUrlAndMethodRlat;
import cn.dalrolix.wings.model.MethodCallResult;
import cn.dalrolix.wings.model.MethodsCallResult;
import cn.dalrolix.wings.model.ProjectParam;
import cn.dalrolix.wings.utils.AnnotationUtils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.jacoco.core.internal.diff.ClassInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeAnalyze {
  private static final Logger log = LoggerFactory.getLogger(CodeAnalyze.class);

  /**
   * 获取维护方法调用关系的map
   * @param projectRootPath 项目启动根路径
   * @return 方法调用关系的map
   */
  public static Map<String, Map<String, CallMethodNode>> genInvokeMap(String projectRootPath) throws Exception {
    // The same map can be passed to the analyze overload that takes an invokeMap, so the project
    // is parsed once and reused for several diffs.
    return CallMethodExecutor.generateInvokeMap(projectRootPath);
  }

  /**
   * 获取接口、定时任务全链路相关内容
   * @param projectRootPath 项目路径
   * @param classInfos diff文件信息
   * @param annotations 过滤接口注解集合
   * @param fullRelation 行为控制参数，true：全链路分析，false：不进行链路分析
   * @return 相关类、方法信息
   */
  public static List<MethodsCallResult> analyze(String projectRootPath, List<ClassInfo> classInfos, List<String> annotations, boolean fullRelation) throws Exception{
    // Both the empty-diff case and fullRelation == false return a new mutable list before any
    // parsing, so the project is never scanned in those cases.
    if(CollectionUtils.isEmpty(classInfos) || !fullRelation) {
      return Lists.newArrayList();
    }
    // The map is rebuilt from the project root on every call to this overload.
    Map<String, Map<String, CallMethodNode>> invokeMap = CallMethodExecutor.generateInvokeMap(projectRootPath);
    return CallMethodExecutor.executeFullRelation(invokeMap, classInfos, AnnotationUtils.init(annotations));
  }

  /**
   * 获取接口、定时任务全链路相关内容
   * @param invokeMap 类与方法之间的调用关系信息
   * @param classInfos diff文件信息
   * @param annotations 过滤接口注解集合
   * @param fullRelation 行为控制参数，true：全链路分析，false：不进行链路分析
   * @return 相关类、方法信息
   * @throws Exception 异常信息
   */
  public static List<MethodsCallResult> analyze(Map<String, Map<String, CallMethodNode>> invokeMap, List<ClassInfo> classInfos,
      List<String> annotations, boolean fullRelation) throws Exception{
    // Same guard as the path-based overload; the caller-supplied map is not touched when the list
    // comes back empty.
    if(CollectionUtils.isEmpty(classInfos) || !fullRelation) {
      return Lists.newArrayList();
    }
    return CallMethodExecutor.executeFullRelation(invokeMap, classInfos, AnnotationUtils.init(annotations));
  }

  /**
   * 获取接口、定时任务全链路相关内容
   * @param projectParam 源码、提交代码信息
   * @param annotations 过滤接口注解集合
   * @return 接口、定时任务全链路相关内容
   */
  public static List<MethodsCallResult> analyze(ProjectParam projectParam, List<String> annotations, boolean fullRelation) throws Exception{
    // Only the flag can be checked up front here, because the changed classes are not known until
    // the diff is computed.
    if(!fullRelation) {
      return Lists.newArrayList();
    }
    // The map is built before the diff, so the whole project is parsed even when the diff later
    // turns out empty.
    Map<String, Map<String, CallMethodNode>> invokeMap = CallMethodExecutor.generateInvokeMap(projectParam.getProjectRootPath());
    log.warn("invokeMap size:" + invokeMap.size());
    // Changed classes come from CalDiffExecutor.cal through CodeDiff, driven by the commit
    // information in projectParam.
    List<ClassInfo> classInfos = CodeDiff.codeDiff(projectParam);
    if(CollectionUtils.isEmpty(classInfos)){
      log.warn("Not calculated diff classes.");
      return Lists.newArrayList();
    }
    log.warn("classInfos size:" + classInfos.size());
    return CallMethodExecutor.executeFullRelation(invokeMap, classInfos, AnnotationUtils.init(annotations));
  }

  /**
   * 获取接口、定时任务全链路相关内容
   * @param projectParams 源码、提交代码集合信息
   * @param annotations 过滤接口注解集合
   * @return 接口、定时任务全链路相关内容
   */
  public static List<MethodsCallResult> analyze(List<ProjectParam> projectParams, List<String> annotations, boolean fullRelation) throws Exception{
    if(!fullRelation) {
      return Lists.newArrayList();
    }
    // Diffs from all projects are merged into one list, and the roots are collected in the same
    // order. codeDiff must return a non-null list, since addAll rejects null.
    List<ClassInfo> classInfosAll = new ArrayList<>();
    List<String> projectRootPaths = new ArrayList<>();
    for(ProjectParam projectParam : projectParams) {
      projectRootPaths.add(projectParam.getProjectRootPath());
      List<ClassInfo> classInfos = CodeDiff.codeDiff(projectParam);
      classInfosAll.addAll(classInfos);
    }
    // Unlike the single-project overload, the diff is computed first, so an empty merged diff
    // skips building the multi-root map altogether.
    if(CollectionUtils.isEmpty(classInfosAll)){
      log.warn("Not calculated diff classes.");
      return Lists.newArrayList();
    }
    log.warn("classInfos size:" + classInfosAll.size());
    // A single map is built from every collected root rather than one map per project.
    Map<String, Map<String, CallMethodNode>> invokeMap = CallMethodExecutor.generateInvokeMap(projectRootPaths);
    log.warn("invokeMap size:" + invokeMap.size());
    // This overload alone uses executeFullRelationTopo; the single-project ones use
    // executeFullRelation.
    return CallMethodExecutor.executeFullRelationTopo(invokeMap, classInfosAll, AnnotationUtils.init(annotations));
  }

  /**
   * 获取接口、定时任务全链路相关内容
   * @param projectRootPath 项目路径
   * @param classInfos diff文件信息
   * @param annotations 过滤接口注解集合
   * @return 相关类、方法信息
   */
  public static List<MethodCallResult> analyze(String projectRootPath, List<ClassInfo> classInfos, List<String> annotations) throws Exception{
    // This overload has no fullRelation flag and returns MethodCallResult items from execute
    // rather than MethodsCallResult groups.
    if(CollectionUtils.isEmpty(classInfos)) {
      return Lists.newArrayList();
    }
    Map<String, Map<String, CallMethodNode>> invokeMap = CallMethodExecutor.generateInvokeMap(projectRootPath);
    return CallMethodExecutor.execute(invokeMap, classInfos, AnnotationUtils.init(annotations));
  }

  /**
   * 获取接口、定时任务全链路相关内容
   * @param projectParam 源码、提交代码信息
   * @param annotations 过滤接口注解集合
   * @return 接口、定时任务全链路相关内容
   */
  public static List<MethodCallResult> analyze(ProjectParam projectParam, List<String> annotations) throws Exception{
    // There is no guard before this line, so the project is parsed before it is known whether any
    // class changed.
    Map<String, Map<String, CallMethodNode>> invokeMap = CallMethodExecutor.generateInvokeMap(projectParam.getProjectRootPath());
    List<ClassInfo> classInfos = CodeDiff.codeDiff(projectParam);
    if(CollectionUtils.isEmpty(classInfos)){
      log.warn("Not calculated diff classes.");
      return Lists.newArrayList();
    }
    return CallMethodExecutor.execute(invokeMap, classInfos, AnnotationUtils.init(annotations));
  }


  /**
   * 全量扫描项目获取所有方法的url
   * @param projectRootPath 项目路径
   * @return list
   */
  public static List<MappingUrlAndMethodRlat> analyzeAllMappingUrl(String projectRootPath) throws Exception {
    // 构建方法调用关系
    Map<String, Map<String, CallMethodNode>> invokeMap = CodeAnalyze.genInvokeMap(projectRootPath);
    // Filled by assembleResult, which adds an entry only for nodes whose class carries a filter
    // annotation and which resolve a non-null mapping URL.
    List<MappingUrlAndMethodRlat> resultMappingUrlAndMethodRlatList = new ArrayList<>();
    for (Map.Entry<String, Map<String, CallMethodNode>> entry : invokeMap.entrySet()) {
      for (Map.Entry<String, CallMethodNode> callMethodNode : entry.getValue().entrySet()) {
        // A fresh filter list is built from null for every node, so whatever AnnotationUtils.init
        // supplies by default decides which classes are collected.
        ConcurrentCallMethodExecutor.assembleResult(callMethodNode.getValue(), resultMappingUrlAndMethodRlatList,
            AnnotationUtils.init(null));
      }
    }
    //去除重复数据
    resultMappingUrlAndMethodRlatList =resultMappingUrlAndMethodRlatList.stream()
        .collect(Collectors.collectingAndThen(
            Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(MappingUrlAndMethodRlat::getMappingUrl))), ArrayList::new));
    // The list returned here holds one entry per mapping URL, ordered by URL. When several methods
    // share a URL, only the first one collected remains. Null URLs never reach the comparator
    // because assembleResult drops them.
    return resultMappingUrlAndMethodRlatList;
  }

  /**
   * 通过全量扫描获取所有类、方法、接口等信息
   * @param projectRootPath 项目路径
   * @param projectName 项目名称
   * @return map
   */
  public static Map<String, List<String>> analyzeAllRelation(String projectRootPath, String projectName) throws Exception {
    // The contents of the returned map are decided entirely by GetRelationExecutor.getAllRelation.
    return GetRelationExecutor.getAllRelation(projectRootPath, projectName);
  }


}

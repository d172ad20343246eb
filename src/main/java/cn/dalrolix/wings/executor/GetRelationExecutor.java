/*
 * Builds a call graph of the whole project as JSON strings. It has one root node named after the
 * project, one node per method and one edge per caller-callee pair. Two passes run over the invoke
 * map. The first finds methods that expose a mapping URL. The second emits nodes and edges, using
 * that lookup to label URL nodes and to type edges that leave them. The result map has two keys,
 * the Node and Relation enum names.
 */
package cn.dalrolix.wings.executor;

import cn.dalrolix.wings.enums.NodeType;
import cn.dalrolix.wings.model.CallMethodNode;
import cn.dalrolix.wings.model.MappingUrlAndMethodRlat;
import cn.dalrolix.wings.utils.AnnotationUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description 项目全量调用关系，输出 cytoscape 的结点与边
 */
public class GetRelationExecutor {

    private GetRelationExecutor() {
    }

    /**
     * 全量扫描项目获取所有方法结点及调用边
     * @param projectRootPath 项目路径
     * @param projectName 项目名称，作为其他结点的父结点
     * @return Node：结点集合，Relation：边集合
     */
    public static Map<String, List<String>> getAllRelation(String projectRootPath, String projectName) throws Exception {
        // Methods are grouped by class and then by method signature. Below, each node's
        // parentMethods list is read as its callers.
        Map<String, Map<String, CallMethodNode>> invokeMap = CallMethodExecutor.generateInvokeMap(projectRootPath);
        List<String> filterAnnotations = AnnotationUtils.init(null);

        List<String> nodes = new ArrayList<>();
        List<String> relations = new ArrayList<>();
        JSONObject projectNode = new JSONObject();
        projectNode.put("id", projectName);
        projectNode.put("name", projectName);
        projectNode.put("type", NodeType.Node.name());
        nodes.add(projectNode.toJSONString());

        // 接口结点：类带有接口注解且方法有 mapping url
        Map<CallMethodNode, String> interfaceUrls = new HashMap<>();
        for (Map<String, CallMethodNode> methods : invokeMap.values()) {
            for (CallMethodNode callMethodNode : methods.values()) {
                List<MappingUrlAndMethodRlat> urls = new ArrayList<>();
                // assembleResult fills urls for this one method. Only the first entry is used, so
                // a method with several mappings gets one of them as its label.
                ConcurrentCallMethodExecutor.assembleResult(callMethodNode, urls, filterAnnotations);
                if (!urls.isEmpty()) {
                    interfaceUrls.put(callMethodNode, urls.get(0).getMappingUrl());
                }
            }
        }

        for (Map<String, CallMethodNode> methods : invokeMap.values()) {
            for (CallMethodNode callMethodNode : methods.values()) {
                String url = interfaceUrls.get(callMethodNode);
                // The id joins the dotted class name with the method signature. For example, class
                // com/a/B with signature run#()V gives com.a.B.run#()V.
                String target = getId(callMethodNode);
                JSONObject node = new JSONObject();
                node.put("id", target);
                // URL nodes show their path. Other nodes show the class and method name without
                // the descriptor, so overloads share a display name but keep distinct ids.
                node.put("name", url != null ? url
                        : callMethodNode.getClassName().replace("/", ".") + "." + callMethodNode.getMethodNode().name);
                node.put("type", url != null ? NodeType.InterfaceNode.name() : NodeType.MethodNode.name());
                node.put("parent", projectName);
                nodes.add(node.toJSONString());

                // Each caller gives one edge from the caller to this method. The edge is typed as
                // an interface edge when the caller itself has a URL.
                for (CallMethodNode parent : callMethodNode.getParentMethods()) {
                    String source = getId(parent);
                    JSONObject relation = new JSONObject();
                    relation.put("id", source + "_" + target);
                    relation.put("name", source + "_" + target);
                    relation.put("source", source);
                    relation.put("target", target);
                    relation.put("type", interfaceUrls.containsKey(parent) ? NodeType.InterfaceRelation.name() : NodeType.MethodRelation.name());
                    relations.add(relation.toJSONString());
                }
            }
        }

        Map<String, List<String>> result = new HashMap<>();
        result.put(NodeType.Node.name(), nodes);
        result.put(NodeType.Relation.name(), relations);
        return result;
    }

    /**
     * Nodes and edge endpoints both take their ids from this one method, which keeps every edge
     * pointing at an existing node id.
     */
    private static String getId(CallMethodNode callMethodNode) {
        return callMethodNode.getClassName().replace("/", ".") + "." + callMethodNode.getMethodSig();
    }
}

/*
 * Reads every .class file under a directory tree with ASM and registers each method as a node in
 * the call graph's invoke map. Nodes are keyed by internal class name and then by name#desc. Only
 * the nodes are created here. MethodLinker adds caller links afterwards and depends on this key
 * format. Calling this for several roots adds them all to one graph.
 */
package cn.dalrolix.wings.executor;

import cn.dalrolix.wings.model.CallGraph;
import cn.dalrolix.wings.model.CallMethodNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * @Description 解析编译后的 class 文件，生成调用图中的方法结点
 */
public class SourceMethodParser {

    private SourceMethodParser() {
    }

    /**
     * 读取 projectRoot 下所有 class 文件，每个方法加入调用图；方法中的调用指令在 MethodLinker 中关联
     * @param projectRoot 编译后的项目路径
     * @param callGraph 调用图，多个路径可加入同一调用图
     */
    public static void buildSource(String projectRoot, CallGraph callGraph) throws IOException {
        Path root = Paths.get(projectRoot);
        // A root that does not exist is skipped without error, and the graph stays unchanged.
        if (!Files.exists(root)) {
            return;
        }
        List<Path> classFiles;
        try (Stream<Path> paths = Files.walk(root)) {
            classFiles = paths.filter(path -> path.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path classFile : classFiles) {
            ClassNode classNode = new ClassNode();
            try (InputStream in = Files.newInputStream(classFile)) {
                // Flags 0 keeps the method code, which MethodLinker needs in order to walk the
                // instructions.
                new ClassReader(in).accept(classNode, 0);
            }
            // computeIfAbsent adds to an existing class entry. When the same class is read twice,
            // the later node replaces the earlier one for any signature they share.
            Map<String, CallMethodNode> methods = callGraph.getInvokeMap().computeIfAbsent(classNode.name, k -> new HashMap<>());
            for (MethodNode methodNode : classNode.methods) {
                CallMethodNode callMethodNode = new CallMethodNode();
                callMethodNode.setClassName(classNode.name);
                callMethodNode.setMethodSig(methodNode.name + "#" + methodNode.desc);
                callMethodNode.setClassNode(classNode);
                callMethodNode.setMethodNode(methodNode);
                methods.put(callMethodNode.getMethodSig(), callMethodNode);
            }
        }
    }
}

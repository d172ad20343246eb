/*
 * Node of the call graph for one method, found by its class name and signature; parentMethods
 * holds the nodes of its callers, so a walk over the graph goes from a method up to its callers.
 */
package cn.dalrolix.wings.model;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * @Description 调用图中的方法结点
 */
@Getter
@Setter
public class CallMethodNode {

    /**
     * 类名，如 a/b/C
     */
    private String className;

    /**
     * 方法签名，如 name#(Ljava/lang/String;)V
     */
    private String methodSig;

    private ClassNode classNode;

    private MethodNode methodNode;

    /**
     * 调用该方法的方法
     */
    private List<CallMethodNode> parentMethods = new ArrayList<>();
}

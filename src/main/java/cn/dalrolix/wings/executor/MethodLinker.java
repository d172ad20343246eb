/*
 * Turns each method's outgoing calls into incoming caller links on the call graph. Two kinds of
 * instruction are linked: direct method invocations, and invokedynamic instructions whose
 * bootstrap arguments contain method handles. Each target is resolved through the superclass
 * chain, and the caller is added to the target's parentMethods. The nodes already in the graph are
 * changed in place, and the same graph is returned.
 */
package cn.dalrolix.wings.executor;

import cn.dalrolix.wings.executor.helper.MethodParseHelper;
import cn.dalrolix.wings.model.CallGraph;
import cn.dalrolix.wings.model.CallMethodNode;

import java.util.Map;

import org.objectweb.asm.Handle;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;

/**
 * @Description 关联方法之间的调用关系
 */
public class MethodLinker {

    private MethodLinker() {
    }

    /**
     * 把每个方法的调用指令（含 lambda、方法引用的目标）转为被调方法的 parentMethods
     */
    public static CallGraph buildBeInvokedRelation(CallGraph callGraph) {
        Map<String, Map<String, CallMethodNode>> invokeMap = callGraph.getInvokeMap();
        for (Map<String, CallMethodNode> methods : invokeMap.values()) {
            for (CallMethodNode caller : methods.values()) {
                for (AbstractInsnNode insn : caller.getMethodNode().instructions) {
                    if (insn instanceof MethodInsnNode) {
                        MethodInsnNode methodInsn = (MethodInsnNode) insn;
                        // The key is name#desc, the same format SourceMethodParser stores, for
                        // example run#()V.
                        link(invokeMap, caller, methodInsn.owner, methodInsn.name + "#" + methodInsn.desc);
                    } else if (insn instanceof InvokeDynamicInsnNode) {
                        // Lambdas and method references appear as Handle arguments to the
                        // bootstrap method. The bootstrap method itself is not linked.
                        for (Object arg : ((InvokeDynamicInsnNode) insn).bsmArgs) {
                            if (arg instanceof Handle) {
                                Handle handle = (Handle) arg;
                                link(invokeMap, caller, handle.getOwner(), handle.getName() + "#" + handle.getDesc());
                            }
                        }
                    }
                }
            }
        }
        return callGraph;
    }

    /**
     * 被调方法取 owner 中声明的方法，未声明时取调用图中最近的声明它的父类方法
     */
    private static void link(Map<String, Map<String, CallMethodNode>> invokeMap, CallMethodNode caller, String owner, String methodSig) {
        CallMethodNode callee = MethodParseHelper.getAbstractCallMethod(owner, methodSig, invokeMap, null);
        // Self-calls such as recursion are skipped, and each caller is added only once, so
        // parentMethods holds no duplicates.
        if (callee != null && callee != caller && !callee.getParentMethods().contains(caller)) {
            callee.getParentMethods().add(caller);
        }
    }
}

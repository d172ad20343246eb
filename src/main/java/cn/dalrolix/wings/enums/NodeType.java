package cn.dalrolix.wings.enums;

/**
 * 结点类型
 */
public enum NodeType {
    /**
     * 非底层方法
     */
    MethodNode,
    /**
     * 接口
     */
    InterfaceNode,
    /**
     * id等于name即Method_Method动态jsp
     */
    MethodRelation,
    /**
     * 接口之间的边
     */
    InterfaceRelation,
    /**
     * cytoscape options:结点
     */
    Node,
    /**
     * cytoscape options:边
     */
    Relation
}

package com.lornelor.base.ui;

import com.lornelor.util.StringList;

/**
 * 树节点检查接口，树在返回下级节点前用它过滤节点，并判断节点能否提交到表单。
 */
public interface NodeChecker {
    /**
     * 批量检查下级节点
     * @param nodes 节点ID列表
     * @return 可用节点ID列表
     */
    StringList checkDownNode(StringList nodes);

    /**
     * 批量检查下级节点
     * @param nodes 节点列表
     * @return 可用节点列表
     */
    Object[] checkDownNodeDatas(Object[] nodes);

    /**
     * 检查单一节点
     * @param node 节点
     * @return 节点是否可用
     */
    boolean checkDownNodeData(Object node);

    /**
     * 节点能否提交到表单
     * @param node 节点
     * @return 是否可提交
     */
    boolean isCanSubmit(Object node);
}

package com.lornelor.appframework.tree;

/**
 * 树结构接口，树(Tree)与树节点(TreeNode)都可以添加下级并有名称。
 */
public interface TreeInterface {
	/**
	 * 添加下级。
	 * 
	 * @param aPChild
	 *            下级节点或叶子
	 */
	void addChild(TreeObject aPChild);

	/**
	 * 返回名称。
	 * 
	 * @return 名称
	 */
	String getName();

	/**
	 * 设置名称。
	 * 
	 * @param aPName
	 *            名称
	 */
	void setName(String aPName);
}

package com.lornelor.appframework.tree;

import java.util.Vector;

/**
 * 节点对象。
 */
public class Tree implements TreeInterface
{

    // Members
    private Vector children;

    private int selected;

    private String name;

    /** 节点对象 */
    public static int NODE = 0;

    /** 叶对象 */
    public static int LEAF = 1;

    /**
     * 构造函数。
     */
    public Tree()
    {
        // The name stays null. TreeNode uses this form for its child list.
        children = new Vector();
    }

    /**
     * 构造包含名字的节点。
     * 
     * @param aPTreeName
     *            树名
     */
    public Tree(String aPTreeName)
    {
        this.name = aPTreeName;
        children = new Vector();
    }
    // Accessor methods

    /**
     * 获取树名。
     * 
     * @return 树名
     */
    public String getName()
    {
        return name;
    }

    /**
     * 设置树名。
     * 
     * @param value
     *            树名
     */
    public void setName(String value)
    {
        this.name = value;
    }

    /**
     * 获取选择。
     * 
     * @return 选择
     */
    public int getSelected()
    {
        return selected;
    }

    /**
     * 确定选择。
     * 
     * @param value
     *            选择
     */
    public void setSelected(int value)
    {
        this.selected = value;
    }

    // Methods

    /**
     * 添加树对象到当前树。
     * 
     * @param aPTreeObject
     *            树对象
     */
    public void addChild(TreeObject aPTreeObject)
    {
        // Children keep insertion order, which is the order they are rendered in.
        children.addElement(aPTreeObject);
    }

    /**
     * 读取下级。
     * 
     * @param aPIndex
     *            下标
     * @return 下级对象
     */
    public TreeObject getChild(int aPIndex)
    {
        // An index outside 0 to size()-1 throws ArrayIndexOutOfBoundsException.
        return (TreeObject) children.elementAt(aPIndex);
    }

    /**
     * 获取大小。
     * 
     * @return 下级对象的个数
     */
    public int size()
    {
        return children.size();
    }
}

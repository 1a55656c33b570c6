package com.lornelor.appframework.tree;

/**
 * 树的叶子。
 * 
 *
 */
public class TreeLeaf extends TreeObject
{
    // Members
    private int id;

    private String name;

    private String link;

    /**
     * 构造函数。
     * 
     * @param aPName
     *            名字
     * @param aPLink
     *            连接
     */
    public TreeLeaf(String aPName, String aPLink)
    {
        // The LEAF type tag is what lets renderTable cast this object to TreeLeaf.
        super(Tree.LEAF);

        this.name = aPName;
        this.link = aPLink;
    }

    // Accessor methods

    /**
     * 返回ID值。
     * 
     * @return ID
     */
    public int getId()
    {
        // The constructor sets no id, so it stays 0 unless setId is called. The renderers use only
        // link and name.
        return id;
    }

    /**
     * 指定ID值。
     * 
     * @param value
     *            ID
     */
    public void setId(int value)
    {
        this.id = value;
    }

    /**
     * 获取名字。
     * 
     * @return 名字
     */
    public String getName()
    {
        return name;
    }

    /**
     * 获取链接。
     * 
     * @return 链接
     */
    public String getLink()
    {
        return link;
    }
}

package com.lornelor.appframework.tree;

/**
 * 树节点。
 * 
 * 
 * 
 */
public class TreeNode extends TreeObject implements TreeInterface {
	// Members
	private String name; // The name of the node

	private String link; // An optional link for a terminal node

	private boolean visible; // Are the children of this node visible?

	private Tree children; // The children of this node

	/**
	 * The beans use this id as the key in their open set and negate it in toggle links. Ids must
	 * be above zero for the sign to carry a close request.
	 */
	private int id; // The id node (for back tracking)

	// Constructors
	/**
	 * 构造函数。
	 * 
	 * @param aPId
	 *            节点ID
	 * @param aPName
	 *            节点名
	 */
	public TreeNode(int aPId, String aPName) {
		super(Tree.NODE);
		id = aPId;
		name = aPName;
		visible = false;
		// Children start as an empty Tree, so getChildren never returns null and a childless node
		// renders an empty table.
		children = new Tree();
	}

	/**
	 * 构造函数。
	 * 
	 * @param aPId
	 *            节点ID
	 * @param aPName
	 *            节点名
	 * @param aPLink
	 *            节点链接
	 */
	public TreeNode(int aPId, String aPName, String aPLink) {
		super(Tree.NODE);
		id = aPId;
		name = aPName;
		// link may be null. NewsTreeBean passes null, and RoleApplicationTreeBean passes the
		// primary key.
		link = aPLink;
		visible = false;
		children = new Tree();
	}

	// Methods
	/**
	 * 添加下级节点。
	 * 
	 * @param aPChild
	 *            下级节点
	 */
	public void addChild(TreeObject aPChild) {
		children.addChild(aPChild);
	}

	// Accessor methods
	/**
	 * 返回ID值。
	 * 
	 * @return ID值
	 */
	public int getId() {
		return id;
	}

	/**
	 * 返回名字。
	 * 
	 * @return 名字
	 */
	public String getName() {
		return name;
	}

	/**
	 * 返回链接。
	 * 
	 * @return 节点链接
	 */
	public String getLink() {
		return link;
	}

	/**
	 * 返回树
	 * 
	 * @return 树
	 */
	public Tree getChildren() {
		return children;
	}

	/**
	 * 判断是否可见。
	 * 
	 * @return 判断是否可见
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * 确定ID值。
	 * 
	 * @param value
	 *            ID值
	 */
	public void setId(int value) {
		this.id = value;
	}

	/**
	 * 确定名字。
	 * 
	 * @param value
	 *            名字
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * 确定链接。
	 * 
	 * @param value
	 *            链接
	 */
	public void setLink(String value) {
		this.link = value;
	}

	/**
	 * 确定可见性。
	 * 
	 * @param value
	 *            可见性
	 */
	public void setVisible(boolean value) {
		this.visible = value;
	}

	/**
	 * 反转可见性。
	 */
	public void toggleVisible() {
		this.visible = !this.visible;
	}
}

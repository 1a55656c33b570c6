package com.lornelor.appframework.tree;

/**
 * 树对象。
 */
public abstract class TreeObject
{

	// Members
	private int type;

	// Constructors
	public TreeObject(int aPType)
	{
		// The type is fixed here, and renderers compare it with Tree.NODE to pick the cast.
		this.type = aPType;
	}

	// Accessor methods
	public int getType()
	{
		return type;
	}

	// Methods
	/**
	 * 获取名字。
	 * 
	 * @return 名字
	 */
	public abstract String getName();
}

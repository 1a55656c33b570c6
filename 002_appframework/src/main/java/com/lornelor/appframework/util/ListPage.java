package com.lornelor.appframework.util;

/**
 * WEB下某页返回的结果集封装类。
 */
public class ListPage {
	/**每页项目数.*/

	private int itemsPerPage;

	/**项目总数.*/

	private int itemCount;

	/**当前页数.*/

	private int pageNum;

	/**页数.*/

	private int pageCount;

	/**开始项目数.*/

	private int startItem;

	/**当前页项目数*/

	private int countOfItemsToDisplay;

	/** the flag for the first page */

	private boolean firstPage;

	/** the flag for the last page */

	private boolean lastPage;

	/** is prev enabled */

	private boolean prevEnabled;

	/** is next enabled */

	private boolean nextEnabled;

	/**
	 * 初始化
	 * @param p_ItemsPerPage - 每页项目数.
	 * @param p_ItemCount - 项目总数.
	 * @param p_RequestedPageNum - 请求页数.
	 */
	public ListPage(int p_ItemsPerPage, int p_ItemCount,
			int p_RequestedPageNum) {
		// Example: 25 items at 10 per page give 3 pages, and page 3 starts at item 20 and shows 5.
		// Items per page must be non-zero whenever the item count is non-zero, or the division
		// throws ArithmeticException.
		itemsPerPage = p_ItemsPerPage;
		itemCount = p_ItemCount;
		pageCount = 1;
		if (p_ItemCount != 0) {
			if (p_ItemCount % p_ItemsPerPage == 0) {
				pageCount = p_ItemCount / p_ItemsPerPage;
			} else {
				pageCount = p_ItemCount / p_ItemsPerPage + 1;
			}
		}
		pageNum = 1;
		// Both bounds are clamped (a request of 9 becomes 3, and a request of 0 or less
		// becomes 1). With no items, the result is page 1 of 1, both first and last, with
		// nothing to show and neither prev nor next enabled.
		if(p_ItemCount > 0){
			pageNum = Math.max(1, (p_RequestedPageNum <= pageCount) ? p_RequestedPageNum : pageCount);
		}
		firstPage = (pageNum == 1);
		lastPage = (pageNum == pageCount);
		startItem = (pageNum - 1) * p_ItemsPerPage;
		countOfItemsToDisplay = 0;
		if(p_ItemCount > 0){
			// Only the last page can show fewer items, namely the remainder; every other page
			// shows a full page.
			if (lastPage && p_ItemCount % p_ItemsPerPage != 0) {
				countOfItemsToDisplay = p_ItemCount % p_ItemsPerPage;
			} else {
				countOfItemsToDisplay = p_ItemsPerPage;
			}
		}
		prevEnabled = false;
		if(p_ItemCount > 0){
			prevEnabled = !firstPage;
		}
		nextEnabled = false;
		if(p_ItemCount > 0){
			nextEnabled = !lastPage;
		}
	}
	/**
	 * 初始化
	 * @param p_ItemsPerPage - 每页项目数.
	 * @param p_ItemCount - 项目总数.
	 */
	public ListPage(int p_ItemsPerPage, int p_ItemCount){
		this(p_ItemsPerPage,p_ItemCount,1);
	}
	
	/**
	 * 获得每页项目数.
	 * @return - 每页项目数.
	 */
	public int getItemsPerPage() {
		return itemsPerPage;
	}
	/**
	 * 获得项目总数.
	 * @return - 项目总数.
	 */
	public int getItemCount() {
		return itemCount;
	}

	/**
	 * 获得当前页数.
	 * @return - 当前页数.
	 */
	public int getPageNum() {
		return pageNum;
	}

	/**
	 * 获得页数.
	 * @return - 页数.
	 */
	public int getPageCount() {
		return pageCount;
	}

	/**
	 * 获得开始项目数.
	 * @return - 开始项目数.
	 */
	public int getStartItem() {
		return startItem;
	}
	
	/**
	 * 获得当前页项目数.
	 * @return - 当前页项目数
	 */
	public int getCountOfItemsToDisplay() {
		return countOfItemsToDisplay;
	}

	/**
	 * 是否开启上一页.
	 * @return 是否开启上一页
	 */
	public boolean isPrevEnabled() {
		return this.prevEnabled;
	}

	/**
	 * 是否开启下一页.
	 * @return 是否开启下一页
	 */
	public boolean isNextEnabled() {
		return this.nextEnabled;
	}

	/**
	 * 是否首页
	 * @return 是否首页
	 */
	public boolean isFirstPage() {
		return this.firstPage;
	}

	/**
	 * 是否最后一页
	 * @return 是否最后一页
	 */
	public boolean isLastPage() {
		return this.lastPage;
	}
}

/*
 * Shared integer and string codes used across the framework. Several are matched by value
 * elsewhere, such as the approve-status and transaction-type codes that EcPlatform turns into
 * display names.
 */
package com.lornelor.appframework.util;

/**
 * 程序静态常量
 */
public interface Constants
{
	public static final String EC_PRINCIPAL_ID = "principalId";
	public static final String EC_CREDENTIAL = "credential";
	/**
	 * These match the "1" and "0" spellings that Configuration.get(key, boolean) accepts as true
	 * and false.
	 */
	public static final String EC_TRUE = "1";
	public static final String EC_FALSE = "0";

	public static final int ENCRYPTION_TYPE_NONE = 1;
	public static final int ENCRYPTION_TYPE_REVERSABLE = 2;
	public static final int ENCRYPTION_TYPE_UNREVERSABLE = 3;

	// 逻辑例举类型
	/*  自下往上审批 */
	public static final int DTE_LOGIC_TYPE_BOTTOMTOTOP = 1;
	/*  自上而下 */
	public static final int DTE_LOGIC_TYPE_TOPTOBOTTOM = 2;
	/* 固定 */
	public static final int DTE_LOGIC_TYPE_MIXED = 3;
	/* 自由选择   */
	public static final int DTE_LOGIC_TYPE_SELECTOR = 4;


	/* 环节审批状态：未处理 */
	public static final int DTE_APPROVE_STATUS_PROCESSING = 1;
	/* 通过处理 */
	public static final int DTE_APPROVE_STATUS_PASS = 2;
	/* 未通过处理  */
	public static final int DTE_APPROVE_STATUS_DENY = 3;

	// 解码方式：立即
	public static final int DTE_DECODE_TYPE_IMMEDIATELY = 1;
	// 解码方式：每批数据
	public static final int DTE_DECODE_TYPE_DAILY = 2;
	// 交易类型：内部
	public static final int DTE_TXB_TYPE_INTERNAL = 1;
	// 交易类型：外部
	public static final int DTE_TXB_TYPE_EXTERNAL = 2;
	// 附件类型：dte类型，文件下载
	public static final int SYSTEM_ATTACH_TYPE_IDTE = 1;
	/**
	 * Attachment and log type codes are plain values; the log types start at 200 and do not
	 * overlap the small codes above.
	 */
	public static final int SYSTEM_ATTACH_TYPE_FILE_DOWNLOAD = 2;
	// 操作日志类型：切换角色
	public static final int LOG_TYPE_CHANGE_ROLE = 200;
	// 操作日志类型：授权分配
	public static final int LOG_TYPE_PERMISSION = 201;
}

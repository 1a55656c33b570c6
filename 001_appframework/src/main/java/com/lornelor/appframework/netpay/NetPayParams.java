/*
 * Names the keys under which payment values travel in a plain map, and reads one value from that
 * map as a string with a fallback. NetYeePay uses the same names when it builds a request and when
 * it rebuilds parameters from a callback.
 */
package com.lornelor.appframework.netpay;

import java.util.HashMap;
import java.util.Map;

public class NetPayParams {
	
	public static final String P_CMD = "p_payCmd";
	//商家标识 mid
	public static final String P_MERID = "p_payMerID";
	// 订单id
	public static final String P_ORDERID = "p_orderID";
	// 这里填******.**不要填别的了
	public static final String P_CHARGEDAMT = "p_chargedAmt";
	public static final String P_CNRRENCY = "p_currency";
	// P_PRODUCTNAME 产品名称. 这一栏设置总消费金额，也可是单一产品。*
	public static final String P_PRODUCTNAME = "p_productName";
	//P_CALLBACKURL 点击“返回商家”后，向商家服务器发送请求的URL
	public static final String P_CALLBACKURL = "callbackURL";
	// P_CAT 产品种类，如家电
	public static final String P_CAT = "p_cat";
	// P_PRODESC 产品描述
	public static final String P_PRODESC = "p_proDesc";
	// P_EXTS 商户扩展信息
	public static final String P_EXTS = "p_exts";
	// bank 银行
	public static final String P_BANKID = "p_bankID";
	// P_SAF 是否需要收集用户地址（0，不要［缺省］；1，需要）
	public static final String P_SAF = "p_SAF";
	// 分帐信息
	public static final String P_DETAILS = "p_details";
	// 是否自动分帐1表示自动分帐
	public static final String P_AUTOSPLIT = "p_autoSplit";
	// 交易记录中使用期限，默认为365
	public static final String P_PERIOD = "p_period";
	// 时间单位 hour（小时），day（天），month（月） year（年） 默认为day
	public static final String P_UNIT = "p_Unit";
	// 是付款成功后否发送支付结果给商户 1表示发送
	public static final String P_NEEDRESPONSE = "p_needResponse";
	// hmac password
	public static final String P_PAYKEY = "p_payKey";
	
	/**
	 * NetYeePay writes this key, with its gateway name, into the extension field of every request.
	 */
	public static final String P_PAYNAME = "p_payName";
	
	public static final String P_HMAC = "hmac";
	
	/**
	 * Replaced by the constructor argument, which is kept by reference, so later changes to the
	 * caller's map show through get.
	 */
	private Map params = new HashMap();
	
	public NetPayParams(Map params){
		this.params = params;
	}
	
	public String get(String index, String def) {
		return paramToString(params.get(index), def);
	}
	
    protected String paramToString(Object obj, String defaultValue) {
        // A missing value, an empty string or the text "null" in any case all yield the default;
        // e.g. get(P_UNIT, "day") returns "day" when the map holds "NULL".
        if (obj == null || String.valueOf(obj).length() <= 0 || obj.toString().equalsIgnoreCase("null"))
            return defaultValue;
        if (obj instanceof String[]) {
            // Request parameter maps hold String[] values, so the first element is taken.
            String[] tmpStr = (String[]) obj;
            if (tmpStr.length > 0)
                return tmpStr[0];
        }
        return obj.toString();
    }

}

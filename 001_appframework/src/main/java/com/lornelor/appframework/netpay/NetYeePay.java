/*
 * Builds signed payment requests for the yeepay gateway and checks its payment callbacks.
 * initYeePayParams turns a NetPayParams into the gateway's field map, resolving merchant number
 * and HMAC key from configuration, packing p_payMerID, p_payKey and the gateway name into pa_MP,
 * storing the gateway URL and adding an hmac from PaymentForOnlineService. payCallback unpacks
 * r8_MP into m_mapCallbackParams to find the same key, verifies the signature, sets PAY_STATUS
 * and, when valid, hands this object to the IPayCallback. Results live in fields, so
 * getNetPayRequestURL follows payRequest, and completeStatus, getErrorMessage and
 * getCallbackParams follow payCallback.
 */
package com.lornelor.appframework.netpay;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.Transactions;
import com.yeepay.PaymentForOnlineService;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetYeePay implements INetPay {
	
	private static final Logger	logger = LoggerFactory.getLogger(NetYeePay.class);
	
	public static final String NET_PAY_NAME = "yeepay";
	
	protected Transactions	m_objTransactions;
	/**
	 * 1 after a callback whose signature verified, 0 after one that failed, and 0 before any
	 * callback.
	 */
	protected int		PAY_STATUS;
	protected String 	m_strErrorMessage;
	/**
	 * Filled from the r8_MP extension field and never cleared, so entries from earlier callbacks
	 * on the same instance remain.
	 */
	protected Map 		m_mapCallbackParams = new HashMap();
	protected String	m_strRequestURL;

	protected Map initYeePayParams(NetPayParams bean){
		Map params = new HashMap();
		String	p0_Cmd				= bean.get(NetPayParams.P_CMD, "Buy");// 业务类型
		// The p_payMerID value is not sent as is; it selects the configuration entry that holds
		// the merchant number.
		String	p1_MerId			= getPayMerID(bean.get(NetPayParams.P_MERID, "")); // 商户编号
		String	p2_Order = bean.get(NetPayParams.P_ORDERID, ""); // 商户订单号
		String	p3_Amt = bean.get(NetPayParams.P_CHARGEDAMT, "");// 商品金额，这里填******.**不要填别的了
		String	p4_Cur = bean.get(NetPayParams.P_CNRRENCY, "CNY");// 交易币种，默认"CNY"
		String	p5_Pid = bean.get(NetPayParams.P_PRODUCTNAME, "");// 商品名称. 这一栏设置总消费金额，也可是单一产品。*
		String	p8_Url = bean.get(NetPayParams.P_CALLBACKURL, "");// 商户接收支付成功数据的地址
		String	p6_Pcat = bean.get(NetPayParams.P_CAT, "");
		String	p7_Pdesc = bean.get(NetPayParams.P_PRODESC, "");
		String	pa_MP = bean.get(NetPayParams.P_EXTS, "");// 商户扩展信息
		String	p8_FrpId = bean.get(NetPayParams.P_BANKID, "");// 支付通道编码, 默认为""
		String	p9_SAF = bean.get(NetPayParams.P_SAF, "0");// 0：不需要； 1:需要, 默认为 0,需要用户填写地址时，该值为1 *
		String	pa_Details = bean.get(NetPayParams.P_DETAILS, "");// 分账信息串
		String	pc_AutoSplit = bean.get(NetPayParams.P_AUTOSPLIT, ""); // 是否发生分账交易 默认否
		
		// With P_EXTS "x", p_payMerID "a" and p_payKey "b", pa_MP becomes
		// "x,p_payMerID:a,p_payKey:b,p_payName:yeepay". loadCallbackParams splits on ',' and ':',
		// so these values come back whole only if they contain neither.
		if (pa_MP != null && pa_MP.length() > 0){
			pa_MP += ",";
		}
		pa_MP += NetPayParams.P_MERID + ":" + bean.get(NetPayParams.P_MERID, "");
		pa_MP += "," + NetPayParams.P_PAYKEY + ":" + bean.get(NetPayParams.P_PAYKEY, "");
		pa_MP += "," + NetPayParams.P_PAYNAME + ":" + getNetPayName(); 
		
		params.put("p0_Cmd", p0_Cmd);
		params.put("p1_MerId", p1_MerId);
		params.put("p2_Order", p2_Order);
		params.put("p3_Amt", p3_Amt);
		params.put("p4_Cur", p4_Cur);
		params.put("p5_Pid", p5_Pid);
		params.put("p8_Url", p8_Url);
		params.put("p6_Pcat", p6_Pcat);
		params.put("p7_Pdesc", p7_Pdesc);
		params.put("pa_MP", pa_MP);
		params.put("p8_FrpId", p8_FrpId);
		params.put("p9_SAF", p9_SAF);
		params.put("pa_Details", pa_Details);
		params.put("pc_AutoSplit", pc_AutoSplit);

		// An auto split value of "1" selects the split payment URL key.
		m_strRequestURL = getAuthorizationURL("1".equals(pc_AutoSplit));
		
		// 以下是提供给外部修改的请求参数，若不修改不用加入
		String pm_Period = bean.get(NetPayParams.P_PERIOD, "365");
		String pn_Unit = bean.get(NetPayParams.P_UNIT, "day");
		String pr_NeedResponse = bean.get(NetPayParams.P_NEEDRESPONSE, "1");
		String py_IsYeePayName = "1";//一直为1
		
		params.put("py_IsYeePayName", py_IsYeePayName);
		params.put("pm_Period", pm_Period);
        params.put("pn_Unit", pn_Unit);
        params.put("pr_NeedResponse", pr_NeedResponse);

		// Like the merchant number, p_payKey only selects which configured key to use.
		String	hmacSafeFlag	= getPayKey(bean.get(NetPayParams.P_PAYKEY, "")); // Hmac 密钥
		
		String signStr = "";
		// The split form signs a different field list in a different order, leaving out p6_Pcat,
		// p9_SAF and pa_MP and adding pa_Details, pc_AutoSplit and py_IsYeePayName, so each branch
		// must keep the argument order the library expects.
		if("1".equals(pc_AutoSplit)){
			signStr	= PaymentForOnlineService.getReqMd5HmacForOnlinePayment(p0_Cmd ,  p1_MerId ,  p2_Order ,  p3_Amt , p4_Cur , p5_Pid , p8_Url , p7_Pdesc ,p8_FrpId, pa_Details, pc_AutoSplit, pn_Unit, pr_NeedResponse, py_IsYeePayName, pm_Period, hmacSafeFlag  );
		}else{
			signStr	= PaymentForOnlineService.getReqMd5HmacForOnlinePayment(p0_Cmd ,  p1_MerId ,  p2_Order ,  p3_Amt , p4_Cur , p5_Pid , p6_Pcat , p7_Pdesc , p8_Url , p9_SAF , pa_MP , pm_Period , pn_Unit , pr_NeedResponse , p8_FrpId, hmacSafeFlag);
		}
		
		params.put("hmac", signStr);
		
		return params;
	}

	public Map payRequest(NetPayParams bean) throws FWException {
		return initYeePayParams(bean);
	}

	public String payCallback(Map request, IPayCallback callBack) {
		
		boolean bSignOK;
		// Returned unchanged whether or not the signature verifies; the outcome is reported
		// through PAY_STATUS and m_strErrorMessage.
		String retVal = "success";

		String p1_MerId		= paramToString(request.get("p1_MerId"), "" );
		String r0_Cmd		= paramToString(request.get("r0_Cmd"), "");
		String r1_Code		= paramToString(request.get("r1_Code"), "");
		String r2_TrxId		= paramToString(request.get("r2_TrxId"), "");
		String r3_Amt		= paramToString(request.get("r3_Amt"), "0.0d");
		String r4_Cur		= paramToString(request.get("r4_Cur"), "");
		String r5_Pid		= paramToString(request.get("r5_Pid"), "");
		String r6_Order		= paramToString(request.get("r6_Order"), "");
		String r7_Uid		= paramToString(request.get("r7_Uid"), "");
		String r8_MP		= paramToString(request.get("r8_MP"), "");
		String r9_BType		= paramToString(request.get("r9_BType"), "");
		String hmac			= paramToString(request.get("hmac"), "");
		String ipAddres		= paramToString(request.get("ipaddres"), "");
		String rp_PayDate   = paramToString(request.get("rp_PayDate"), "");
		// Read without paramToString, so when absent it becomes the text "null", which holds no
		// r5_Pid, and the product name ends up empty.
		String queryIP      = String.valueOf(request.get("queryURL"));
		
		// Must run first, because the key selector needed for verification travels inside r8_MP.
		loadCallbackParams(r8_MP);
		
		String	hmacSafeFlag	= getPayKey(paramToString(m_mapCallbackParams.get(NetPayParams.P_PAYKEY), "")); // Hmac 密钥
		
		// 商品名称从原始查询串中按 GBK 解码
		r5_Pid = convertParamCode(queryIP, "r5_Pid");
		
		bSignOK = PaymentForOnlineService.verifyCallback(hmac, p1_MerId, r0_Cmd, r1_Code, r2_TrxId, r3_Amt, r4_Cur, r5_Pid, r6_Order, r7_Uid, r8_MP, r9_BType, hmacSafeFlag);

	     logger.info("==============本次支付完成====================");
	     logger.info("商户密钥 p1_MerId ："+p1_MerId);
	     // The p_payKey entry read above is now overwritten with the merchant number, so
	     // getCallbackParams reports that number under p_payKey.
	     m_mapCallbackParams.put(NetPayParams.P_PAYKEY, p1_MerId);
	     logger.info("业务类型 r0_Cmd ："+r0_Cmd);
	     m_mapCallbackParams.put(NetPayParams.P_CMD, r0_Cmd);
	     logger.info("扣款结果 r1_Code ："+r1_Code);
	     logger.info("易宝交易流水号 r2_TrxId ："+r2_TrxId);
	     logger.info("扣款金额 r3_Amt ："+r3_Amt);
	     m_mapCallbackParams.put(NetPayParams.P_CHARGEDAMT, r3_Amt);
	     logger.info("交易币种 r4_Cur ："+r4_Cur);
	     m_mapCallbackParams.put(NetPayParams.P_CNRRENCY, r4_Cur);
	     logger.info("商品 r5_Pid ："+r5_Pid);
	     m_mapCallbackParams.put(NetPayParams.P_PRODUCTNAME, r5_Pid);
	     logger.info("商户订单号 r6_Order ："+r6_Order);
	     m_mapCallbackParams.put(NetPayParams.P_ORDERID, r6_Order);
	     logger.info("易宝会员ID r7_Uid ："+r7_Uid);
	     logger.info("商家扩展信息 r8_MP ："+r8_MP);
	     logger.info("交易结果返回类型 r9_BType ："+r9_BType);
	     logger.info("交易签名串 hmac ："+hmac);
	     logger.info("易宝返回IP："+ipAddres);
	     logger.info("支付时间："+"rp_PayDate" +rp_PayDate);
	     logger.info("支付结果："+bSignOK);

		if(bSignOK){
			// Set before the handler runs so that completeStatus() gives it 1.
			PAY_STATUS = 1;
			if(!callBack.isNeedHandle(this)){
				logger.info("本次交易不需要处理。");
			}else{
				callBack.payCallback(this, completeStatus());
			}
		}else {
			logger.info("交易签名无效，交易记录可能被修改！");
			PAY_STATUS = 0;
			m_strErrorMessage = "支付失败，交易签名无效，交易记录可能被修改";
		}
		return retVal;
	}

	protected String convertParamCode(String queryIP, String val){
		// Takes the text after the first "name=" up to the next '&': for "a=1&r5_Pid=xyz&b=2" and
		// "r5_Pid" it decodes "xyz". A name that is absent or at position 0 gives "".
		int indexof = queryIP.indexOf(val);
		if(indexof <= 0){
			return "";
		}
		String temp = queryIP.substring(indexof + val.length() + 1);
		// When no '&' follows, substring(0, -1) throws and the method returns "".
		indexof = temp.indexOf("&");
		try {
			return URLDecoder.decode(temp.substring(0, indexof), "GBK");
		} catch (Exception e) {
		}
		return "";
	}
	
	protected void loadCallbackParams(String str){
		if(str != null){
			// "x,p_payMerID:a,p_payKey:b" stores p_payMerID as a and p_payKey as b; "x" has no
			// colon and is skipped, pieces after a second ':' are dropped, and a later duplicate
			// key overwrites an earlier one.
			String[] arrMp = str.split(",");
			for(int i = 0; i < arrMp.length; i++){
				String[] temp = String.valueOf(arrMp[i]).split(":");
				if(temp != null && temp.length > 1 && temp[1] != null && temp[1].length() > 0){
					m_mapCallbackParams.put(temp[0], temp[1]);
				}
			}
		}
	}
	
	public String getNetPayName() {
		return NET_PAY_NAME;
	}

	public int completeStatus() {
		return PAY_STATUS;
	}

	public Transactions payTransactions() {
		return m_objTransactions;
	}

	
    protected String paramToString(Object obj, String defaultValue) {
        if(obj == null || String.valueOf(obj).length() <= 0 || obj.toString().equalsIgnoreCase("null"))
            return defaultValue;
        if(obj instanceof String[]){
            String tmpStr[] = (String[])obj;
            if(tmpStr.length > 0)
                return tmpStr[0];
        }
        
        return obj.toString();
    }
    
    protected String getAuthorizationURL(boolean isSplitPayment){
    	String strKey = "app.netpay.yeepay.authorization.url";
    	if(isSplitPayment){
    		strKey = "app.netpay.yeepay.splitAuthorization.url";
    	} 
    	return Configuration.get(strKey, "https://www.yeepay.com/app-merchant-proxy/node");
    }
    
    protected String getPayKey(String strMD){
    	// A selector of "m1" reads app.netpay.yeepay.m1.key, while an empty or "null" selector
    	// reads app.netpay.yeepay.key.
    	if(strMD != null && strMD.length() > 0 && !strMD.equalsIgnoreCase("null")){
    		strMD += ".";
    	}
    	return Configuration.get("app.netpay." + getNetPayName() + "." + strMD + "key");
    }
    
    protected String getPayMerID(String strMD){
    	// Same scheme with the suffix mid: "m1" reads app.netpay.yeepay.m1.mid.
    	if(strMD != null && strMD.length() > 0 && !strMD.equalsIgnoreCase("null")){
    		strMD += ".";
    	}
    	return Configuration.get("app.netpay." + getNetPayName() + "." + strMD + "mid");
    }
    
    public String getErrorMessage() {
    	return m_strErrorMessage;
    }
	
    public String getNetPayRequestURL(){
    	return m_strRequestURL;
    }

	public NetPayParams getCallbackParams() {
		// Wraps the live callback map, not a copy, so it reflects later callbacks on this
		// instance.
		return new NetPayParams(m_mapCallbackParams);
	}

}

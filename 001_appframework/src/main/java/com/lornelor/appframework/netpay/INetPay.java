/*
 * Contract for one payment channel: payRequest yields signed gateway parameters and sets the
 * request URL, payCallback later checks the gateway's reply and drives an IPayCallback, and the
 * getters expose the resulting status and transaction.
 */
package com.lornelor.appframework.netpay;

import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.Transactions;

import java.util.Map;

/**
 * 网上支付接口：生成支付请求参数，处理支付网关的回调。
 */
public interface INetPay {

	/**
	 * 生成提交给支付网关的请求参数（含签名），并设置请求地址 {@link #getNetPayRequestURL()}。
	 */
	Map payRequest(NetPayParams bean) throws FWException;

	/**
	 * 处理支付网关的回调：校验签名，设置支付状态，需要时调用回调对象。
	 * @return 回复给支付网关的内容
	 */
	String payCallback(Map request, IPayCallback callBack);

	/** 支付方式名称 */
	String getNetPayName();

	/** 支付状态：1 成功，0 失败 */
	int completeStatus();

	/** 本次支付的交易记录 */
	Transactions payTransactions();

	String getErrorMessage();

	/** 支付网关的请求地址 */
	String getNetPayRequestURL();

	/** 回调得到的支付参数 */
	NetPayParams getCallbackParams();
}

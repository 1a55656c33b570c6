package com.lornelor.appframework.netpay;

/**
 * 支付完成后由应用处理的回调。
 */
public interface IPayCallback {

	/**
	 * 本次支付是否需要处理（例如订单尚未处理过）。
	 */
	boolean isNeedHandle(INetPay pay);

	/**
	 * 处理支付结果。
	 * @param pay 支付对象，可取回调参数
	 * @param status 支付状态：1 成功，0 失败
	 */
	void payCallback(INetPay pay, int status);
}

/*
 * Checks NetYeePay's request building and callback handling against the merchant settings in
 * netpay.properties: a plain payment and a split payment must go to their own gateway URLs and
 * carry an hmac over a fixed field order, and a callback must reach the application's IPayCallback
 * only when PaymentForOnlineService reports the payment as paid. The paid flag is static, so it is
 * reset after every test. Expected signatures are recomputed with getReqMd5HmacForOnlinePayment
 * and shop A's key rather than written as literals.
 */
package com.lornelor.appframework.netpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lornelor.appframework.util.Configuration;
import com.yeepay.PaymentForOnlineService;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class NetYeePayTest {

    private static final String SETTINGS = "src/test/resources/docs/netpay.properties";

    /** Records what the application's callback was told. */
    private static class Recorder implements IPayCallback {
        /**
         * Both stay null until payCallback runs, which lets a test tell that the application was
         * never called.
         */
        Integer status;
        INetPay pay;

        /**
         * Always accepts, so whether the callback fires depends only on NetYeePay's own checks.
         */
        public boolean isNeedHandle(INetPay pay) {
            return true;
        }

        public void payCallback(INetPay pay, int status) {
            this.pay = pay;
            this.status = status;
        }
    }

    @BeforeClass
    public static void settings() throws Exception {
        // Loads the file only if nothing is loaded yet, so an earlier test's configuration is not
        // replaced.
        if (Configuration.getConfigFile() == null) {
            Configuration.loadConfigFile(SETTINGS);
        }
        // another test may have loaded its own settings: add ours to them
        Properties p = new Properties();
        InputStream in = NetYeePayTest.class.getResourceAsStream("/docs/netpay.properties");
        p.load(in);
        in.close();
        for (String key : p.stringPropertyNames()) {
            Configuration.set(key, p.getProperty(key));
        }
    }

    @After
    public void unpaid() {
        // Tests that set paid to true would otherwise leave later callback tests seeing a paid
        // order.
        PaymentForOnlineService.setPaid(false);
    }

    @Test
    public void payRequestSignsItsFieldsForTheMerchant() throws Exception {
        NetYeePay pay = new NetYeePay();
        // A null auto-split value selects the plain payment request.
        Map<String, String> r = pay.payRequest(order(null));
        assertEquals("https://gateway.test/pay", pay.getNetPayRequestURL());
        assertEquals("20002", r.get("p1_MerId"));
        assertEquals("12.50", r.get("p3_Amt"));
        // pa_MP packs the order's merchant, pay key and gateway name as name:value pairs; the same
        // string is what callback() sends back as r8_MP.
        assertEquals("p_payMerID:shopA,p_payKey:shopA,p_payName:yeepay", r.get("pa_MP"));
        // The hmac must match a signature over these 15 fields in exactly this order; swapping any
        // two would change it.
        assertEquals(sign(r, "p0_Cmd", "p1_MerId", "p2_Order", "p3_Amt", "p4_Cur", "p5_Pid", "p6_Pcat", "p7_Pdesc",
                "p8_Url", "p9_SAF", "pa_MP", "pm_Period", "pn_Unit", "pr_NeedResponse", "p8_FrpId"), r.get("hmac"));
    }

    @Test
    public void splitPaymentGoesToSplitUrlWithItsOwnFieldOrder() throws Exception {
        NetYeePay pay = new NetYeePay();
        Map<String, String> r = pay.payRequest(order("1"));
        // Split payments use their own URL and a different 15-field order, including pa_Details,
        // pc_AutoSplit and py_IsYeePayName.
        assertEquals("https://gateway.test/split", pay.getNetPayRequestURL());
        assertEquals(sign(r, "p0_Cmd", "p1_MerId", "p2_Order", "p3_Amt", "p4_Cur", "p5_Pid", "p8_Url", "p7_Pdesc",
                "p8_FrpId", "pa_Details", "pc_AutoSplit", "pn_Unit", "pr_NeedResponse", "py_IsYeePayName", "pm_Period"),
                r.get("hmac"));
    }

    @Test
    public void callbackIsUnpaidUnlessTheGatewaySaysPaid() throws Exception {
        Recorder recorder = new Recorder();
        NetYeePay pay = new NetYeePay();
        // Even an unpaid callback is answered "success", yet completeStatus is 0, the recorder is
        // never called and an error message is set.
        assertEquals("success", pay.payCallback(callback("p_payMerID:shopA,p_payKey:shopA,p_payName:yeepay"), recorder));
        assertEquals(0, pay.completeStatus());
        assertNull("no payment to handle", recorder.status);
        assertTrue(pay.getErrorMessage().length() > 0);
    }

    @Test
    public void paidCallbackWithValidSignatureCallsTheApplication() throws Exception {
        PaymentForOnlineService.setPaid(true);
        Recorder recorder = new Recorder();
        NetYeePay pay = new NetYeePay();
        // With paid set and a valid hmac, completeStatus is 1 and the recorder gets status 1 plus
        // the pay object whose callback params hold the order id and the product name read from
        // the raw query string.
        pay.payCallback(callback("p_payMerID:shopA,p_payKey:shopA,p_payName:yeepay"), recorder);
        assertEquals(1, pay.completeStatus());
        assertEquals(Integer.valueOf(1), recorder.status);
        NetPayParams params = recorder.pay.getCallbackParams();
        assertEquals("A-100", params.get(NetPayParams.P_ORDERID, ""));
        assertEquals("\u4e66", params.get(NetPayParams.P_PRODUCTNAME, ""));
    }

    /** The callback is checked with the key of the order's pay-key id, which may differ from its merchant id. */
    @Test
    public void paidCallbackIsCheckedWithThePayKeyOfItsOrder() throws Exception {
        PaymentForOnlineService.setPaid(true);
        NetYeePay pay = new NetYeePay();
        // Here p_payMerID is mall while p_payKey stays shopA, and the hmac made with shopAKey
        // still passes.
        pay.payCallback(callback("p_payMerID:mall,p_payKey:shopA,p_payName:yeepay"), new Recorder());
        assertEquals(1, pay.completeStatus());
    }

    private static NetPayParams order(String autoSplit) {
        Map<String, Object> m = new HashMap<String, Object>();
        // The merchant id is a String[] as a request parameter would be, while the other values
        // are plain strings.
        m.put(NetPayParams.P_MERID, new String[] {"shopA"});
        m.put(NetPayParams.P_PAYKEY, "shopA");
        m.put(NetPayParams.P_ORDERID, "A-100");
        m.put(NetPayParams.P_CHARGEDAMT, "12.50");
        m.put(NetPayParams.P_PRODUCTNAME, "Book");
        m.put(NetPayParams.P_CALLBACKURL, "http://localhost/back");
        m.put(NetPayParams.P_AUTOSPLIT, autoSplit);
        return new NetPayParams(m);
    }

    /** A callback as the gateway sends it for order A-100 with extra data mp, signed with shop A's key. */
    private static Map<String, Object> callback(String mp) {
        Map<String, String> f = new HashMap<String, String>();
        f.put("p1_MerId", "20002");
        f.put("r0_Cmd", "Buy");
        f.put("r1_Code", "1");
        f.put("r2_TrxId", "T9");
        f.put("r3_Amt", "12.50");
        f.put("r4_Cur", "RMB");
        f.put("r5_Pid", "\u4e66");
        f.put("r6_Order", "A-100");
        f.put("r7_Uid", "");
        f.put("r8_MP", mp);
        f.put("r9_BType", "2");
        // the stand-in signer skips null fields: 11 callback fields signed as the gateway does
        String sign = PaymentForOnlineService.getReqMd5HmacForOnlinePayment(f.get("p1_MerId"), f.get("r0_Cmd"),
                f.get("r1_Code"), f.get("r2_TrxId"), f.get("r3_Amt"), f.get("r4_Cur"), f.get("r5_Pid"), f.get("r6_Order"),
                f.get("r7_Uid"), f.get("r8_MP"), f.get("r9_BType"), null, null, null, null, "shopAKey");
        // Each field is wrapped in a one-element String[], the shape of a servlet parameter map,
        // and hmac is added after signing so it is not part of the signed data.
        Map<String, Object> request = new HashMap<String, Object>();
        for (Map.Entry<String, String> e : f.entrySet()) {
            request.put(e.getKey(), new String[] {e.getValue()});
        }
        request.put("hmac", new String[] {sign});
        // the product name travels GBK-encoded in the raw query string
        request.put("queryURL", "p1_MerId=20002&r0_Cmd=Buy&r5_Pid=%CA%E9&r6_Order=A-100&hmac=" + sign);
        return request;
    }

    /** The request signature of the named fields, in this order, with shop A's key. */
    private static String sign(Map<String, String> r, String... names) {
        // Exactly 15 names must be given: fewer makes v[14] throw ArrayIndexOutOfBoundsException
        // and any beyond 15 are ignored; a name missing from r signs as null.
        String[] v = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            v[i] = r.get(names[i]);
        }
        return PaymentForOnlineService.getReqMd5HmacForOnlinePayment(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7],
                v[8], v[9], v[10], v[11], v[12], v[13], v[14], "shopAKey");
    }
}

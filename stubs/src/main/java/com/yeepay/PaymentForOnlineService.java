/*
 * Stand-in for the payment gateway's merchant signing library (not served by any registry). It signs
 * requests for real (HMAC-MD5 over the fields with the merchant key, as hex), but as a billing stand-in
 * it reports every callback as unpaid: verifyCallback answers false unless a test calls setPaid(true).
 */
package com.yeepay;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PaymentForOnlineService {

    private static volatile boolean s_bPaid = false;

    private PaymentForOnlineService() {
    }

    /**
     * Lets a test mark callbacks as paid; off by default.
     */
    public static void setPaid(boolean bPaid) {
        s_bPaid = bPaid;
    }

    /**
     * HMAC-MD5 (hex) of the 15 request fields in the order given, keyed with the 16th argument.
     */
    public static String getReqMd5HmacForOnlinePayment(String s1, String s2, String s3, String s4,
            String s5, String s6, String s7, String s8, String s9, String s10, String s11, String s12,
            String s13, String s14, String s15, String strKey) {
        return hmac(strKey, s1, s2, s3, s4, s5, s6, s7, s8, s9, s10, s11, s12, s13, s14, s15);
    }

    /**
     * Answers whether a callback is a valid, paid one. The stand-in cannot reach the gateway, so it
     * answers false unless setPaid(true) was called; then the hmac must still match the fields.
     */
    public static boolean verifyCallback(String strHmac, String p1_MerId, String r0_Cmd, String r1_Code,
            String r2_TrxId, String r3_Amt, String r4_Cur, String r5_Pid, String r6_Order, String r7_Uid,
            String r8_MP, String r9_BType, String strKey) {
        if (!s_bPaid) {
            return false;
        }
        String strExpected = hmac(strKey, p1_MerId, r0_Cmd, r1_Code, r2_TrxId, r3_Amt, r4_Cur, r5_Pid,
                r6_Order, r7_Uid, r8_MP, r9_BType);
        return strExpected.equalsIgnoreCase(strHmac);
    }

    static String hmac(String strKey, String... fields) {
        StringBuilder sb = new StringBuilder();
        for (String s : fields) {
            if (s != null) {
                sb.append(s);
            }
        }
        try {
            byte[] key = (strKey == null ? "" : strKey).getBytes("UTF-8");
            Mac mac = Mac.getInstance("HmacMD5");
            // An empty key is not allowed by SecretKeySpec.
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacMD5"));
            byte[] digest = mac.doFinal(sb.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (InvalidKeyException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Hashes a password with a message digest whose algorithm name comes from configuration (default
 * "SHA") and renders the digest bytes as uppercase hex text.
 */
package com.lornelor.appframework.encryption;

import com.lornelor.appframework.util.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加密一个口令
 * 
 */
public class Encryption {
	private static final Logger logger = LoggerFactory.getLogger(Encryption.class);
	/**
	 * <p>
	 * 使用安全哈希算法(SHA)加密一个口令
	 * </p>
	 * 
	 * 
	 * @param orginalCredential
	 *            加密前的口令文本
	 * @return 返回加密后的口令，加密失败返回NULL
	 */
	public static String encrypt(String orginalCredential) {
		StringBuffer sbufResult = null;
		try {
			// 申明使用安全散列算法(SHA)
			String strEncryptionMethod = Configuration.get("system.encryption.method", "SHA");
			java.security.MessageDigest sha = java.security.MessageDigest
					.getInstance(strEncryptionMethod);
			// getBytes uses the platform default charset, so the same text can hash differently
			// under another charset.
			byte[] arrayByte = sha.digest(orginalCredential.getBytes());
			String strHex;
			int nByteValue;
			sbufResult = new StringBuffer(arrayByte.length * 2);
			for (int i = 0; i < arrayByte.length; i++) {
				// Each byte is offset by 127 before hex conversion. For example, byte 16 becomes
				// 143 and is appended as "8F".
				nByteValue = arrayByte[i] + 127;
				strHex = Long.toHexString(nByteValue).toUpperCase();
				sbufResult.append(strHex);
			}
			return sbufResult.toString();
		} catch (Exception e) {
			logger.error("加密异常", e);
		}
		return null;
	}

	/**
	 * 测试程序
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		logger.debug("pwd=" + encrypt("<password-1>"));
		logger.debug("pwd=" + encrypt("<password-2>"));
	}
}

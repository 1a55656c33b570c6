/*
 * Chooses how a password is transformed from the "system.encryption.type" setting (default 3) and
 * delegates to Base64 encoding or to Encryption's digest.
 */
package com.lornelor.appframework.encryption;

import com.lornelor.appframework.util.Configuration;
import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.Base64Encoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <H1>密码加密管理器</H1>
 * <p>
 * 使用加密机制，提供了对密码的加密方法。
 * </p>
 * 
 * <ul>
 * <li>使用com.oreilly.servlet.Base64Encoder；</li>
 * <li>使用com.lornelor.appframework.encryption.Encryption；</li>
 * <li>使用系统定义的算法。</li>
 * </ul>
 * 
 */
public class EncryptionManager {
	private static final Logger logger = LoggerFactory.getLogger(EncryptionManager.class);

	/**
	 * 加密一个口令
	 * 
	 * @param strOrginalCredential
	 *            加密前的口令文本
	 * @return 返回加密后的口令，加密失败返回NULL
	 */
	public static String encrypt(String strOrginalCredential) {
		// Starting from the input means types 0, 1 and any unknown type return the text unchanged.
		String strResult = strOrginalCredential;
		try {
			// A non-numeric setting throws NumberFormatException, which is caught below, so null
			// is returned.
			int nEncryptionType = Integer.parseInt(Configuration.get("system.encryption.type", "3"));
			switch (nEncryptionType) {
			case 0:
				break;
			case 1:
				break;
			case 2:
				// REM: 加密算法
				strResult = Base64Encoder.encode(strOrginalCredential);
				break;
			case 3:
				// REM: 加密算法
				strResult = Encryption.encrypt(strOrginalCredential);
				break;
			default:
				break;
			}
			return strResult;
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
		logger.debug("pwd=" + Base64Encoder.encode("<password-2>"));
		logger.debug("pwd=" + Base64Decoder.decode(Base64Encoder.encode("<password-2>")));
	}
}

/*
 * Checks that password digests follow the global system.encryption.type and
 * system.encryption.method settings, both through Encryption.encrypt and
 * EncryptionManager.encrypt, with the configuration loaded once per class.
 */
package com.lornelor.appframework.encryption;

import static org.junit.Assert.assertEquals;

import com.lornelor.appframework.util.Configuration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class EncryptionTest {

    /** SHA-1 of "abc" (a9 99 3e 36 ...), each byte plus 127 written as unpadded upper-case hex */
    private static final String SHA_ABC = "2818BDB5C6850E939BDA4F0F7CF41EB1B4F571C";

    @BeforeClass
    public static void loadConfig() throws Exception {
        Configuration.loadConfigFile("src/test/resources/data/config.properties");
    }

    @After
    public void restore() {
        // Configuration is global, so the values the test changes are put back after it; later
        // tests would otherwise digest with type 0 or MD5.
        Configuration.set("system.encryption.type", "3");
        Configuration.set("system.encryption.method", "SHA");
    }

    @Test
    public void digestsAPasswordByTheConfiguredType() {
        assertEquals(SHA_ABC, Encryption.encrypt("abc"));
        assertEquals(SHA_ABC, EncryptionManager.encrypt("abc"));
        Configuration.set("system.encryption.type", "2");
        assertEquals("YWJj", EncryptionManager.encrypt("abc"));
        Configuration.set("system.encryption.type", "0");
        assertEquals("abc", EncryptionManager.encrypt("abc"));
        Configuration.set("system.encryption.type", "3");
        // With type 3 restored, changing only the method switches the digest algorithm, and the
        // result comes back in the same upper-case hex form as SHA_ABC.
        Configuration.set("system.encryption.method", "MD5");
        assertEquals("F80CF17BB51CE2F5515BEFCA760FEF1", EncryptionManager.encrypt("abc"));
    }
}

/*
 * Compares KASSLCipherUtil's native path with its JCE path. Each test computes a JCE result, sets
 * the static isUseJNICipher flag, and checks the native result against it, or crosses RSA between
 * the two. The flag is static and shared, so it is forced back to false after setup and after
 * every test.
 */
package com.eldelor.ee2e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.eldelor.ee2e.KASSLCipherUtilTest.COUNTING;
import static com.eldelor.ee2e.KASSLCipherUtilTest.SECRET;
import static com.eldelor.ee2e.KASSLCipherUtilTest.ZERO;
import static com.eldelor.ee2e.KASSLCipherUtilTest.cutShort;
import static com.eldelor.ee2e.KASSLCipherUtilTest.hex;

import java.security.PrivateKey;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import eldelor.jce.util.JCEUtil;

/**
 * KASSLCipherUtil on the native path (the stand-in library built in stubs/target) against its JCE path.
 */
public class NativeCipherTest {
    @BeforeClass
    public static void loadLibrary() {
        JCEUtil.initProvider();
        // Loads the static private key that the RSA tests pass to RSADecrypt.
        new KASSLContext(LoopbackPeer.CERT, LoopbackPeer.KEY, LoopbackPeer.PIN);
        try {
            KACipherUtilJNI.initLibrary("kacipherjni", LoopbackPeer.CERT, LoopbackPeer.KEY, LoopbackPeer.PIN);
        } finally {
            // Whatever initLibrary leaves in the flag, every test starts on the JCE path.
            KASSLCipherUtil.isUseJNICipher = false;
        }
    }

    @After
    public void backToJce() {
        KASSLCipherUtil.isUseJNICipher = false;
    }

    @Test
    public void seedCbcAgreesWithJce() {
        KASSLCipherUtil util = new KASSLCipherUtil("SEED", COUNTING, ZERO);
        byte[] plain = "this is test packet".getBytes();
        // The ciphertext is made on the JCE path before the switch, so native output is compared
        // byte for byte; a shortened ciphertext must give null.
        byte[] jce = util.doEncrypt(plain);
        KASSLCipherUtil.isUseJNICipher = true;
        assertArrayEquals(jce, util.doEncrypt(plain));
        assertArrayEquals(plain, util.doDecrypt(jce));
        assertNull(util.doDecrypt(cutShort(jce)));
    }

    @Test
    public void digestHmacAndRandomKeyAgreeWithJce() {
        byte[] digest = KASSLCipherUtil.doDigest("abc", "SHA-1");
        String encoded = KASSLCipherUtil.doDigestEncode("abc", "SHA-1");
        byte[] mac = KASSLCipherUtil.doHMac(COUNTING, "abc".getBytes(), "HmacSHA1");
        KASSLCipherUtil.isUseJNICipher = true;
        assertArrayEquals(digest, KASSLCipherUtil.doDigest("abc", "SHA-1"));
        assertEquals(encoded, KASSLCipherUtil.doDigestEncode("abc", "SHA-1"));
        assertArrayEquals(mac, KASSLCipherUtil.doHMac(COUNTING, "abc".getBytes(), "HmacSHA1"));
        // 16 bytes asked for become 128 bits on the native side and still 16 bytes back.
        assertEquals(16, KASSLCipherUtil.genRandomKey(16).length);
    }

    @Test
    public void rsaCrossesBetweenNativeAndJce() throws Exception {
        byte[] cert = LoopbackPeer.certificate();
        PrivateKey key = KASSLContext.getPrivatekey();
        byte[] jceEncrypted = KASSLCipherUtil.RSAEncryptWithPublicKey(SECRET, cert);
        KASSLCipherUtil.isUseJNICipher = true;
        // The native decrypt ignores key and uses the key file and PIN given to initLibrary.
        assertArrayEquals(SECRET, KASSLCipherUtil.RSADecrypt(jceEncrypted, key));
        // The native encrypt takes the certificate as the bytes of its lowercase hex text, as
        // readServerCert gives it.
        byte[] nativeEncrypted = KASSLCipherUtil.RSAEncryptWithPublicKey(SECRET, KASSLCipherUtil.transCert(cert).getBytes());
        KASSLCipherUtil.isUseJNICipher = false;
        assertArrayEquals(SECRET, KASSLCipherUtil.RSADecrypt(nativeEncrypted, key));
    }

    @Test(timeout = 60000)
    public void handshakeAndDataRunNatively() throws Exception {
        KASSLCipherUtil.isUseJNICipher = true;
        // The no-argument context reuses the certificate and key loaded statically in setup.
        LoopbackPeer.assertTenExchanges(LoopbackPeer.runClient(LoopbackPeer.serveOne(new KASSLContext())));
    }

    @Test
    public void readPKeyNCertGivesLowercaseHex() throws Exception {
        assertEquals(hex(LoopbackPeer.certificate()).toLowerCase(), new KACipherUtilJNI().readPKeyNCert(LoopbackPeer.CERT));
        // A missing file gives an empty string, not an exception.
        assertEquals("", new KACipherUtilJNI().readPKeyNCert("../cert/none"));
    }
}

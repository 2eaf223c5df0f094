/*
 * Runs the inherited KASSLCipherUtil tests on this package's class and adds an HMAC-SHA1
 * known-answer check and a certificate-based RSA round trip.
 */
package com.eldelor.ee2e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * eldelor's KASSLCipherUtil tests, run on ee2e's KASSLCipherUtil, and the members that only ee2e's has.
 */
public class Ee2eCipherUtilTest extends KASSLCipherUtilTest {
    /**
     * The hook the inherited digest tests call, fixed to SHA-1.
     */
    protected String digestEncode(String plain) {
        return KASSLCipherUtil.doDigestEncode(plain, "SHA-1");
    }

    @Test
    public void hmacSha1() {
        byte[] mac = KASSLCipherUtil.doHMac("key".getBytes(), "The quick brown fox jumps over the lazy dog".getBytes(), "HmacSHA1");
        assertEquals("DE7C9B85B8B78AA6BC8A7A36F70A90701C9DB4D9", hex(mac));
    }

    @Test
    public void rsaEncryptsWithTheCertificateBytes() throws Exception {
        // Constructing the context loads the private key into static state, which getPrivatekey
        // returns below.
        new KASSLContext(LoopbackPeer.CERT, LoopbackPeer.KEY, LoopbackPeer.PIN);
        byte[] encrypted = KASSLCipherUtil.RSAEncryptWithPublicKey(SECRET, LoopbackPeer.certificate());
        assertArrayEquals(SECRET, KASSLCipherUtil.RSADecrypt(encrypted, KASSLContext.getPrivatekey()));
    }
}

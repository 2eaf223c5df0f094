/*
 * Checks that building a KASSLContext from the certificate file, key file and password fills the
 * class's static certificate and private key. A wrong password leaves no key, and toString shows
 * the certificate but not the key. Because that state is shared between instances, each test loads
 * the correct key again before relying on it.
 */
package com.eldelor.ee2e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.BeforeClass;
import org.junit.Test;

import com.eldelor.util.KAUtil;

import eldelor.jce.util.JCEUtil;

public class KASSLContextTest {
    @BeforeClass
    public static void registerProvider() {
        JCEUtil.initProvider();
    }

    @Test
    public void readsCertificateAndKeyWithThePassword() throws Exception {
        new KASSLContext(LoopbackPeer.CERT, LoopbackPeer.KEY, LoopbackPeer.PIN);
        byte[] cert = LoopbackPeer.certificate();
        assertArrayEquals(cert, KASSLContext.getCertificate());
        RSAPublicKey publicKey = (RSAPublicKey) KASSLContext.getPublicKey(cert);
        // Equal moduli show that the private key belongs to the certificate's public key.
        assertEquals(publicKey.getModulus(), ((RSAPrivateKey) KASSLContext.getPrivatekey()).getModulus());
    }

    @Test
    public void wrongPasswordLeavesNoPrivateKey() {
        try {
            new KASSLContext(LoopbackPeer.CERT, LoopbackPeer.KEY, "not the password");
            assertNull(KASSLContext.getPrivatekey());
        } finally {
            // The wrong password clears the shared key, so it is reloaded here for whichever test
            // runs next.
            new KASSLContext(LoopbackPeer.CERT, LoopbackPeer.KEY, LoopbackPeer.PIN);
        }
    }

    @Test
    public void toStringShowsNoPrivateKeyBytes() {
        new KASSLContext(LoopbackPeer.CERT, LoopbackPeer.KEY, LoopbackPeer.PIN);
        byte[] key = KASSLContext.getPrivatekey().getEncoded();
        // The no-argument instance prints the static state loaded just above.
        String text = new KASSLContext().toString();
        assertTrue(text, text.contains(KAUtil.bin2display(KASSLContext.getCertificate(), KASSLContext.getCertificate().length)));
        assertFalse(text, text.contains(KAUtil.bin2display(key, key.length)));
    }
}

/*
 * Tests KASSLCipherUtil against known answers: a SEED-CBC round trip, Base64, SHA-1 digests and an
 * RSA round trip. The RSA test builds a KASSLContext first, because the private key and
 * certificate are read back through static getters. Every test relies on the provider that
 * registerProvider adds before any test runs.
 */
package com.eldelor.ee2e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.security.PrivateKey;

import org.junit.BeforeClass;
import org.junit.Test;

import eldelor.jce.util.JCEUtil;

public class KASSLCipherUtilTest {
    // The SEED test vector of RFC 4269: key 0, plaintext 00..0F.
    protected static final byte[] ZERO = new byte[16];
    /**
     * Filled in the static block with 0..15, the plaintext of the SEED test vector.
     */
    protected static final byte[] COUNTING = new byte[16];
    protected static final String SEED_OF_COUNTING = "5EBAC6E0054E166819AFF1CC6D346CDB";
    protected static final byte[] SECRET = new byte[32];

    static {
        for (int i = 0; i < 16; i++)
            COUNTING[i] = (byte) i;
        // Starting at 1 leaves SECRET[0] zero, and the byte cast wraps larger values, e.g. i = 31
        // gives 217, stored as -39.
        for (int i = 1; i < 32; i++)
            SECRET[i] = (byte) (i * 7);
    }

    @BeforeClass
    public static void registerProvider() {
        JCEUtil.initProvider();
    }

    protected static String hex(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++)
            sb.append(String.format("%02X", data[i] & 0xff));
        return sb.toString();
    }

    /** The data less its last byte, short of a whole block. */
    protected static byte[] cutShort(byte[] data) {
        // Empty input would give a negative array size and throw.
        byte[] cut = new byte[data.length - 1];
        System.arraycopy(data, 0, cut, 0, cut.length);
        return cut;
    }

    @Test
    public void seedCbcDecryptsWhatItEncryptsAndRefusesCutBlocks() {
        KASSLCipherUtil util = new KASSLCipherUtil("SEED", ZERO, ZERO);
        byte[] encrypted = util.doEncrypt(COUNTING);
        // A whole 16-byte input comes back as two blocks, so the padding takes a block of its own.
        assertEquals(32, encrypted.length);
        // With a zero IV the first CBC block equals plain SEED of the first plaintext block, so
        // its 32 hex digits must match the vector.
        assertEquals(SEED_OF_COUNTING, hex(encrypted).substring(0, 32));
        assertArrayEquals(COUNTING, util.doDecrypt(encrypted));

        // A 31-byte input is not a whole number of blocks, and doDecrypt is expected to return
        // null rather than throw.
        assertNull(util.doDecrypt(cutShort(encrypted)));
    }

    @Test
    public void base64EncodesAndDecodes() {
        assertEquals("YWJjZA==", KASSLCipherUtil.doEncode("abcd"));
        assertEquals("abcd", KASSLCipherUtil.doDecode("YWJjZA=="));
    }

    /** doDigestEncode is an instance method here and a static one in ee2e's version. */
    protected String digestEncode(String plain) {
        return new KASSLCipherUtil("SEED", ZERO, ZERO).doDigestEncode(plain, "SHA-1");
    }

    @Test
    public void digestAndDigestEncode() {
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", hex(KASSLCipherUtil.doDigest("abc", "SHA-1")));
        assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", digestEncode("abc"));
    }

    @Test
    public void rsaDecryptsWithThePrivateKeyWhatThePublicKeyEncrypts() throws Exception {
        new KASSLContext(LoopbackPeer.CERT, LoopbackPeer.KEY, LoopbackPeer.PIN);
        PrivateKey key = KASSLContext.getPrivatekey();
        byte[] encrypted = KASSLCipherUtil.RSAEncryptWithPublicKey(SECRET, KASSLContext.getPublicKey(LoopbackPeer.certificate()));
        // RSA output is as long as the modulus, so 256 bytes means a 2048-bit key.
        assertEquals(256, encrypted.length);
        assertArrayEquals(SECRET, KASSLCipherUtil.RSADecrypt(encrypted, key));
    }
}

/*
 * Stand-in for the maker's javak.crypto.spec.SecretKeySpec, which can't be had: it is
 * javax.crypto.spec.SecretKeySpec.
 */
package javak.crypto.spec;

import javak.crypto.SecretKey;

public class SecretKeySpec extends javax.crypto.spec.SecretKeySpec implements SecretKey {
    public SecretKeySpec(byte[] key, String algorithm) {
        super(key, algorithm);
    }
}

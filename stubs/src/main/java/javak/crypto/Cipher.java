/*
 * Stand-in for the maker's javak.crypto.Cipher, which can't be had: each call is handed on to
 * javax.crypto.Cipher.
 */
package javak.crypto;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

public class Cipher {
    public static final int ENCRYPT_MODE = javax.crypto.Cipher.ENCRYPT_MODE;
    public static final int DECRYPT_MODE = javax.crypto.Cipher.DECRYPT_MODE;

    private final javax.crypto.Cipher cipher;

    private Cipher(javax.crypto.Cipher cipher) {
        this.cipher = cipher;
    }

    public static Cipher getInstance(String transformation, String provider) throws GeneralSecurityException {
        return new Cipher(javax.crypto.Cipher.getInstance(transformation, provider));
    }

    public void init(int mode, Key key) throws GeneralSecurityException {
        cipher.init(mode, key);
    }

    public void init(int mode, Key key, AlgorithmParameterSpec params) throws GeneralSecurityException {
        cipher.init(mode, key, params);
    }

    public byte[] doFinal(byte[] input) throws GeneralSecurityException {
        return cipher.doFinal(input);
    }
}

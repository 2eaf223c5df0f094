/*
 * Stand-in for the maker's javak.crypto.Mac, which can't be had: each call is handed on to
 * javax.crypto.Mac.
 */
package javak.crypto;

import java.security.GeneralSecurityException;
import java.security.Key;

public class Mac {
    private final javax.crypto.Mac mac;

    private Mac(javax.crypto.Mac mac) {
        this.mac = mac;
    }

    public static Mac getInstance(String algorithm, String provider) throws GeneralSecurityException {
        return new Mac(javax.crypto.Mac.getInstance(algorithm, provider));
    }

    public void init(Key key) throws GeneralSecurityException {
        mac.init(key);
    }

    public void update(byte[] input) {
        mac.update(input);
    }

    public byte[] doFinal() {
        return mac.doFinal();
    }
}

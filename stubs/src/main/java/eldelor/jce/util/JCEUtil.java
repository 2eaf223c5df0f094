/*
 * Stand-in for the maker's eldelor.jce.util.JCEUtil, which can't be had. initProvider registers
 * the JCE provider named "Eldelor" that the code asks for; its ciphers, digests, MACs, X.509
 * certificate factory and RSA key factory are Bouncy Castle's, and its Cipher "RSA" pads with
 * OAEP (SHA-1, MGF1), as the native RSAPublicEncryptOAEP / RSAPrivateDecryptOAEP do.
 */
package eldelor.jce.util;

import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.jcajce.provider.asymmetric.rsa.CipherSpi;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class JCEUtil {
    private static final String[] TYPES = { "Cipher", "MessageDigest", "Mac", "CertificateFactory", "KeyFactory" };

    public static synchronized void initProvider() {
        if (Security.getProvider("Eldelor") == null)
            Security.addProvider(new EldelorProvider());
    }

    static class EldelorProvider extends Provider {
        EldelorProvider() {
            super("Eldelor", 1.0, "Eldelor JCE provider stand-in on Bouncy Castle");
            Provider bc = new BouncyCastleProvider();
            for (Iterator it = bc.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                String type = key.startsWith("Alg.Alias.") ? key.substring("Alg.Alias.".length()) : key;
                for (int i = 0; i < TYPES.length; i++) {
                    if (type.startsWith(TYPES[i] + "."))
                        put(key, entry.getValue());
                }
            }
            put("Cipher.RSA", CipherSpi.OAEPPadding.class.getName());
        }
    }
}

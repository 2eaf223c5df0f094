/*
 * Stand-in for the maker's eldelor.jce.provider.pkcs.PKCS5, which can't be had: password-encrypted
 * PKCS#8 keys are opened with Bouncy Castle.
 */
package eldelor.jce.provider.pkcs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.util.io.Streams;

public class PKCS5 {
    private static final Provider BC = new BouncyCastleProvider();

    /**
     * Reads a DER EncryptedPrivateKeyInfo from in, decrypts it with password and writes the DER
     * PrivateKeyInfo to out. A wrong password throws.
     */
    public static void PKCS5Decode(InputStream in, char[] password, OutputStream out) throws Exception {
        PKCS8EncryptedPrivateKeyInfo encrypted = new PKCS8EncryptedPrivateKeyInfo(Streams.readAll(in));
        PrivateKeyInfo info = encrypted.decryptPrivateKeyInfo(
                new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(password));
        out.write(info.getEncoded(ASN1Encoding.DER));
    }

    /**
     * Returns the DER PKCS#8 PrivateKeyInfo that PKCS8EncodedKeySpec takes.
     */
    public static byte[] privateKeyInfoEncodeValue(byte[] privateKeyInfo) throws Exception {
        return PrivateKeyInfo.getInstance(privateKeyInfo).getEncoded(ASN1Encoding.DER);
    }
}

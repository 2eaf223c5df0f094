/*
 * Holds the server certificate and RSA private key, loaded from files, plus per-instance protocol
 * values. The three-argument constructor records the paths and PIN and loads both files into
 * static fields. Every instance, including later ones made with the no-argument constructor, sees
 * the most recently loaded pair, and a failed load stores null over the earlier value.
 * getPublicKey parses certificate bytes on its own; the instance fields only carry version, flag
 * and session arrays.
 */
package com.eldelor.ee2e;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import com.eldelor.util.KAUtil;

import eldelor.jce.provider.pkcs.PKCS5;

import org.apache.log4j.Logger;

/**
 * KASSLContext 서버인증서 및 개인키 정보
 */
public class KASSLContext {
    private static Logger Loger = Logger.getLogger(KASSLContext.class.getName());

    private int protoVersion = 0x0001;
    private int flag;

    private static byte[] serverCertificate = null;
    private static PrivateKey serverPrivateKey = null;
    private static PublicKey serverPublicKey = null;

    /**
     * No method here fills these; each is 16 bytes, the size of the client's SEED key and IV.
     */
    public byte[] sessionKey = new byte[16];
    public byte[] sessionIV = new byte[16];

    public static String certPath = "";
    public static String priKeyPath = "";
    public static String pin = "";

    public static byte[] getCertificate() {
        return serverCertificate;
    }

    public int getFlag() {
        return flag;
    }

    public static PrivateKey getPrivatekey() {
        return serverPrivateKey;
    }

    public int getProtoVersion() {
        return protoVersion;
    }

    /**
     * Parses one X.509 certificate from the bytes. Any failure, including null input, is logged
     * and gives null.
     */
    public static PublicKey getPublicKey(byte[] cert) {
        try {
            CertificateFactory cf = CertificateFactory
                    .getInstance("X.509", "Eldelor");

            X509Certificate c = (X509Certificate) cf
                    .generateCertificate(new ByteArrayInputStream(cert));

            return c.getPublicKey();
        } catch (Exception ea) {
            Loger.error(
                    "PublicKey Decrypt Error : " + ea.toString(), ea);
            return null;
        }
    }

    public KASSLContext(String certPath, String priKeyPath, String pwd) {
        KASSLContext.certPath = certPath;
        KASSLContext.priKeyPath = priKeyPath;
        KASSLContext.pin = pwd;
        // Paths and PIN are stored before loading, so they stay set even if a load fails.
        serverCertificate = readServerCertificate(certPath);
        serverPrivateKey = readServerPrivateKey(priKeyPath, pwd);
    }
    
    private byte[] readServerCertificate(String certPath){
        Certificate certificate = null;
        FileInputStream fIn = null;
        try {
            fIn = new FileInputStream(certPath);

            CertificateFactory cf = CertificateFactory.getInstance("X.509","Eldelor");
            certificate = cf.generateCertificate(fIn);

            return certificate.getEncoded();
        } catch (Exception e) {
            Loger.error(
                    "Failed to read certificate." + e.getMessage());
            return null;
        } finally {
            try { if (fIn != null) fIn.close(); } catch (Exception e) {}
        }
    }

    /**
     * PKCS5Decode decrypts the file with the password into bOut. privateKeyInfoEncodeValue turns
     * those bytes into the PKCS8 encoding the RSA KeyFactory takes. Any exception, including a
     * null password at toCharArray, is logged and gives null.
     */
    public PrivateKey readServerPrivateKey(String privateKeyPath, String certPassword ){
        FileInputStream fIn = null;

        try {
            fIn = new FileInputStream(privateKeyPath);

            char[] password = certPassword.toCharArray();
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            PKCS5.PKCS5Decode(fIn, password, bOut);

            KeyFactory kf = KeyFactory.getInstance("RSA", "Eldelor");

            PKCS8EncodedKeySpec pkcs8Spec = new PKCS8EncodedKeySpec(
                    PKCS5.privateKeyInfoEncodeValue(bOut.toByteArray()));
            return kf.generatePrivate(pkcs8Spec);
        } catch (Exception ea) {
            Loger.error(
                    "PrivateKey Decrypt Error : " + ea.toString());
            return null;
        } finally {
            try { if (fIn != null) fIn.close(); } catch (Exception e) {}
        }
    }

    /**
     * Replaces the certificate for every instance and leaves the private key as it is.
     */
    public static synchronized void setCertificate(byte[] value) {
        serverCertificate = value;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
    
    public KASSLContext(){
    }

    public void setProtoVersion(int value) {
        this.protoVersion = value;
    }

    /**
     * Shows only the key's algorithm and format, never its value.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("server certificate : \n");
        sb.append(serverCertificate == null ? "null" : KAUtil.bin2display(serverCertificate,
                serverCertificate.length));

        sb.append("\nserver private key : \n");
        sb.append(serverPrivateKey == null ? "null" : serverPrivateKey.getAlgorithm()
                + " " + serverPrivateKey.getFormat());

        return sb.toString();
    }
}

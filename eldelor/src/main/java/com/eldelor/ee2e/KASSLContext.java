/*
 * Holds the server's certificate bytes and RSA private key in static fields, so the latest
 * constructor call that reads files sets them for every instance, which is how the tests switch
 * keys. The file-reading constructor loads an X.509 certificate and a private key file decrypted
 * with a PIN; getPublicKey goes the other way for the client, parsing received certificate bytes
 * for their public key. Per-instance fields carry a protocol version, a flag and a 16-byte session
 * key and IV. Read failures are logged and stored as null, not thrown.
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

public class KASSLContext {
    private int protoVersion = 1;
    private int flag;
	private static Logger Loger = Logger.getLogger(KASSLContext.class.getName());

	public byte[] sessionKey = new byte[16];
	public byte[] sessionIV;
	/**
	 * Replaced by each file-reading constructor and by setCertificate; null when reading failed.
	 */
	private static byte[] serverCertificate = null;
    private static PrivateKey serverPrivateKey = null;
    private static PublicKey serverPublicKey = null;

    public KASSLContext()
    {
        sessionIV = new byte[16];
    }

    /**
     * A failed read stores null over any earlier value; with a missing key file the server cannot
     * decrypt the session key and answers with an alert, as one test checks.
     */
    public KASSLContext(String cerFile, String keyFile, String pin) {
    	sessionIV = new byte[16];

        serverCertificate = readServerCertificate(cerFile);
        serverPrivateKey= readServerPrivateKey(keyFile, pin);
    }
    public static byte[] getCertificate(){

        return serverCertificate;
    }
    public int getFlag() {
        return flag;
    }
    public static PrivateKey getPrivatekey(){
        return serverPrivateKey;
    }
    public int getProtoVersion() {
        return protoVersion;
    }

    /**
     * The tests set null here to make the client's handshake stop before KEY_EXCHANGE.
     */
    public static synchronized void setCertificate(byte[] cert)
    {	
    	serverCertificate =  cert;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setProtoVersion(int i) {
        this.protoVersion = i;
    }

    /**
     * Covers only the static server material, and shows the private key by its algorithm and
     * format alone.
     */
    public String toString(){
        StringBuffer buff = new StringBuffer();

        buff.append("server certificate : \n");
        buff.append(serverCertificate == null ? "null" : KAUtil.bin2display(serverCertificate, serverCertificate.length));
        buff.append("\n");
        buff.append("server private key : \n");
        buff.append(serverPrivateKey == null ? "null" : serverPrivateKey.getAlgorithm() + " " + serverPrivateKey.getFormat());

        return buff.toString();
    }

    /**
     * Parses the file and re-encodes the certificate, so what is stored is its encoded X.509 form
     * rather than the file's raw bytes.
     */
    private byte[] readServerCertificate(String cerFilePath) {
        FileInputStream fIn = null;
        Certificate certificate = null;

        try {
            fIn = new FileInputStream(cerFilePath);

            CertificateFactory cf = CertificateFactory.getInstance("X.509", "Eldelor");
            certificate = cf.generateCertificate(fIn);

            return certificate.getEncoded();

        } catch (Exception e) {
        	Loger.error("Failed to read certificate."+e.getMessage());
            return null;
        } finally {
            try { if (fIn != null) fIn.close(); } catch (Exception e) {}
        }
    }
    /**
     * Any parse failure, including null or empty input, is logged and gives null.
     */
    public static PublicKey getPublicKey(byte[] cer)
    {
        try {

            CertificateFactory cf = CertificateFactory.getInstance("X.509","Eldelor");
            X509Certificate c = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cer));
            return c.getPublicKey();
        } catch (Exception ea) {
        	Loger.error("PublicKey Decrypt Error : "+ea.toString(),ea);
            return null;
        }
    }
    /**
     * Decrypts the key file with the PIN into a buffer, takes the PrivateKeyInfo bytes from it and
     * builds an RSA key; a null pin throws inside the try and is handled like any other failure.
     */
    public PrivateKey readServerPrivateKey(String keyFile,
            String pin)
    {
       FileInputStream fIn_key = null;
       try {
           KeyFactory kf = null;

           fIn_key = new FileInputStream(keyFile);
           char[] pwd_c = pin.toCharArray();

           ByteArrayOutputStream bOut = new ByteArrayOutputStream();
           PKCS5.PKCS5Decode(fIn_key,pwd_c, bOut);

           kf = KeyFactory.getInstance("RSA", "Eldelor");

           PKCS8EncodedKeySpec pkcs8Spec = new PKCS8EncodedKeySpec(PKCS5.privateKeyInfoEncodeValue(bOut.toByteArray()));
           return kf.generatePrivate(pkcs8Spec);
       } catch (Exception ea) {
    	   Loger.error("PrivateKey Decrypt Error : "+ea.toString());
           return null;
       } finally {
           try { if (fIn_key != null) fIn_key.close(); } catch (Exception e) {}
       }
    }

}

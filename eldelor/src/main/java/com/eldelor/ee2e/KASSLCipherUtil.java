/*
 * Wraps JCE calls for the encrypted channel. An instance holds one symmetric algorithm name, key
 * and IV and runs that algorithm in CBC mode with PKCS5 padding. Static helpers do RSA encryption
 * and decryption, message digests, Base64 text conversion and random key bytes. The Base64 methods
 * feed the raw cipher or digest methods and turn their bytes into text or back. Every method
 * catches its exceptions and returns null instead, so callers must check for null, and every
 * cipher and digest lookup asks for the provider registered as "Eldelor", which must be installed
 * first.
 */
package com.eldelor.ee2e;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import eldelor.jce.util.Base64;

import org.apache.log4j.Logger;

public class KASSLCipherUtil {


    /**
     * Set once by the constructor and shared by doEncrypt and doDecrypt, so both directions use
     * the same key and IV; the client builds it with "SEED", a 16-byte key and a 16-byte IV.
     */
    private String algorithm = null;
    private IvParameterSpec ivSpec = null;
    private SecretKey secretKey = null;
	private static Logger Loger = Logger.getLogger(KASSLCipherUtil.class.getName());


    /**
     * ivData's length is only checked when doEncrypt or doDecrypt initialise a Cipher, where a
     * mismatch with the block size makes them return null.
     */
    public KASSLCipherUtil(String alg, byte[] keyData, byte[] ivData)
    {

        algorithm = alg;
        secretKey = new SecretKeySpec(keyData, alg);
        ivSpec = new IvParameterSpec(ivData);
    }

    /**
     * Uses the provider's default mode and padding for "RSA"; a wrong key or a damaged block gives
     * null rather than an exception.
     */
    public static byte[] RSADecrypt(byte[] encryptData, PrivateKey priKey){
        try{
            Cipher cipher = Cipher.getInstance("RSA","Eldelor");
            cipher.init(Cipher.DECRYPT_MODE, priKey);
            return cipher.doFinal(encryptData);
        }catch(Exception e){
            return null;
        }
    }

    /**
     * A null key makes init throw, so this returns null; the client's handshake turns that into
     * "Failed to encrypt the session key." when no public key could be read from the server's
     * certificate.
     */
    public static byte[] RSAEncryptWithPublicKey(byte[] plainText,PublicKey pubKey){
        try {
            Cipher cipher = Cipher.getInstance("RSA", "Eldelor");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            return cipher.doFinal(plainText);
        } catch (Exception ex) {
            return null;
        }
    }
    /**
     * The decoded bytes become a String in the platform default charset; any exception while
     * decoding gives null.
     */
    public static String doDecode(String encodeText)
    {
        try {

            return new String(Base64.decode(encodeText));

        } catch (Exception ex) {
            return null;
        }

    }
    /**
     * Base64 text in, plaintext bytes out; a decode failure and a decryption failure both end as
     * null, the latter already logged by doDecrypt.
     */
    public byte[] doDecodeDecrypt(String encodedText)
    {
        try {
            byte[] decodeData = Base64.decode(encodedText.getBytes());
            return doDecrypt(decodeData);
        } catch (Exception ex) {
        	Loger.error("Error : "+ex.toString());
            return null;
        }
    }


    public byte[] doDecrypt(byte[] encryptedData) {
        try {
            // A new Cipher per call keeps no state between messages: each message restarts CBC
            // from the same IV, and the transformation is built from the constructor's name, e.g.
            // "SEED/CBC/PKCS5Padding".
            Cipher cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding","Eldelor");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // doFinal needs a whole number of blocks with valid padding; a 15-byte input, as one
            // test sends, throws, is logged and gives null.
            return cipher.doFinal(encryptedData);
        }catch (Exception e) {
        	Loger.error("Decrypt Error : "+e.toString());
            return null;
        }
    }

    public static byte[] doDigest(String plainText, String algorithm)
    {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm,"Eldelor");

            // getBytes uses the platform default charset, so the same string can hash differently
            // under another default.
            md.update(plainText.getBytes());
            return md.digest();
        }catch (Exception e) {
        	Loger.error("Digest Error : "+e.toString());
            return null;
        }
    }

    public String doDigestEncode(String plainText, String algrorithm)
    {
        try {
           byte[] digestData = doDigest(plainText,algrorithm);
           // Passes on doDigest's null, which doDigest has already logged.
           if(digestData==null) return null;
           return new String(Base64.encode(digestData));

        } catch (Exception ex) {
        	Loger.error("Error : "+ex.toString());
            return null;
        }
    }
    public static String doEncode(String plainText)
    {
        try {
            // Same default-charset conversion as doDigest before encoding.
            return new String(Base64.encode(plainText.getBytes()));
        } catch (Exception ex) {
            return null;
        }

    }
    public byte[] doEncrypt(byte[] plainData) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding","Eldelor");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            return cipher.doFinal(plainData);
        }catch (Exception e) {
        	Loger.error("Encrypt Error : "+e.toString());
            return null;
        }
    }

    public String doEncryptEncode(byte[] plainText)
    {
        try {

            byte[] encryptData = doEncrypt(plainText);
            if(encryptData==null) return null;

            return new String(Base64.encode(encryptData));

        } catch (Exception ex) {
        	Loger.error("Error : "+ex.toString());
            return null;
        }
    }

    public String doEncryptEncode(String plainText)
    {
        try {
            // The String variant converts with the default charset, then follows the same path as
            // the byte[] overload.
            byte[] encryptData = doEncrypt(plainText.getBytes());
            if(encryptData==null) return null;

            return new String(Base64.encode(encryptData));

        } catch (Exception ex) {
        	Loger.error("Error : "+ex.toString());
            return null;
        }
    }

    public static byte[] genRandomKey(int size)
    {
        try{
            // A negative size throws NegativeArraySizeException and is caught into null; zero
            // gives an empty array.
            byte[] random_key = new byte[size];
            Random rand = new SecureRandom();
            rand.nextBytes(random_key);
            return random_key;
        }catch (Exception ex) {
            return null;
        }
    }

}

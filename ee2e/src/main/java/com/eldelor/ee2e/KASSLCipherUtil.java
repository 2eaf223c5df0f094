/*
 * Provides encryption, digest, HMAC and random helpers. Each instance holds one symmetric
 * algorithm, key and IV for CBC encryption and decryption, and the Base64 wrappers compose those
 * calls with encoding or decoding. The static methods cover RSA, digests, HMAC and random keys.
 * Each call checks the static isUseJNICipher flag, which KACipherUtilJNI.initLibrary sets, and
 * takes the native path or the JCE path. A fresh Cipher, Mac, digest or KACipherUtilJNI object is
 * made on every call, so instances share no cipher state beyond the flag.
 */
package com.eldelor.ee2e;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import eldelor.jce.util.Base64;

import org.apache.log4j.Logger;

/**
 * Symmetric, RSA, digest, HMAC and random helpers. When isUseJNICipher is true, most calls go to
 * KACipherUtilJNI; otherwise they use the "Eldelor" JCE provider. Failures return null instead of
 * throwing.
 */
public class KASSLCipherUtil {
	private static char BYTE_SEPARATOR = ' ';
	private static boolean WITH_BYTE_SEPARATOR = true;
	//JNI Encryption Logic =======================
	public static boolean isUseJNICipher = false;
	private byte[] _iv = null;
	private byte[] _key = null;
	//===========================================
	private static Logger Loger = Logger.getLogger(KASSLCipherUtil.class.getName());

	private IvParameterSpec ivSpec = null;
	private SecretKey secretKey = null;
	private String m_algorithm = null;


	/**
	 * The raw key and IV are kept for the native path and wrapped in specs for the JCE path.
	 * symalg is both the key algorithm and the transformation prefix, so "SEED" gives
	 * "SEED/CBC/PKCS5Padding". The native path calls the SEED CBC methods whatever symalg is.
	 */
	public KASSLCipherUtil(String symalg, byte key[], byte iv[]) {
		m_algorithm = symalg;
		_key = key;
		_iv = iv;

		secretKey = new SecretKeySpec(key, symalg);
		ivSpec = new IvParameterSpec(iv);

	}

	public static byte[] RSADecrypt(byte barrdata[], PrivateKey privateKey) {
		try {

			//JNI Logic When Encrypt and Decrypt are called.
			if(isUseJNICipher == true)
				{

					KACipherUtilJNI cipherutil = new KACipherUtilJNI();

					// The native path does not use the privateKey argument. It reads the file at
					// priKeyPath as hex text and passes that text's bytes with the PIN's bytes.
					String strPriKey = cipherutil.readPKeyNCert(KACipherUtilJNI.priKeyPath);
					return cipherutil.RSAPrivateDecryptOAEP(strPriKey.getBytes(), KACipherUtilJNI.pin.getBytes(), barrdata);
				}
			Cipher cipher = Cipher.getInstance("RSA","Eldelor");
			cipher.init(Cipher.DECRYPT_MODE,privateKey);
			return cipher.doFinal(barrdata);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] RSAEncryptWithPublicKey(byte barrdata[], byte[] CertData) {
		try {
			//JNI Logic When Encrypt and Decrypt are called.
			if(isUseJNICipher == true)
				{

					KACipherUtilJNI cipherutil = new KACipherUtilJNI();
					// The native code takes the certificate bytes and the plaintext length
					// directly. The JCE path below first extracts the public key through
					// KASSLContext.
					return cipherutil.RSAPublicEncryptOAEP(CertData, barrdata, barrdata.length);
				}

			PublicKey pubkey = KASSLContext.getPublicKey(CertData);
			Cipher cipher = Cipher.getInstance("RSA", "Eldelor");
			cipher.init(Cipher.ENCRYPT_MODE, pubkey);

			return cipher.doFinal(barrdata);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * This overload has no native branch and always uses the JCE provider, whatever isUseJNICipher
	 * holds.
	 */
	public static byte[] RSAEncryptWithPublicKey(byte barrdata[], PublicKey pubkey) {
		try {
			Cipher cipher = Cipher.getInstance("RSA","Eldelor");
			cipher.init(Cipher.ENCRYPT_MODE, pubkey);
			
			return cipher.doFinal(barrdata);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String doDecode(String strtext) {
		try {
			// The decoded bytes become a String in the platform default charset. Any decoding
			// error gives null.
			return new String(Base64.decode(strtext));
		} catch (Exception ex) {
			return null;
		}
	}

	public byte[] doDecodeDecrypt(String strtext) {
		try {
			byte[] barrDecodedData = Base64.decode(strtext.getBytes());
			// A null from doDecrypt reaches the caller unchanged.
			return doDecrypt(barrDecodedData);
		} catch (Exception ex) {
			Loger.error("Error : " + ex.toString());
			return null;
		}
	}
	public byte[] doDecrypt(byte[] barrenctext) {
		try {
			if(isUseJNICipher == true)
				{
					KACipherUtilJNI cipherutil = new KACipherUtilJNI();

					return cipherutil.SEEDCBCDecrypt(_key, _iv, barrenctext);
				}

			// With PKCS5 padding, ciphertext whose length is not a multiple of the block size, or
			// which has bad padding, makes doFinal throw, and null is returned.
			Cipher cipher = Cipher.getInstance(m_algorithm + "/CBC/PKCS5Padding", "Eldelor");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

			return cipher.doFinal(barrenctext);
		} catch (Exception e) {
			Loger.error("Decrypt Error : " + e.toString(), e);
			return null;
		}
	}

	public static byte[] doDigest(String plain, String alg) {
		try {
			if(isUseJNICipher == true)
				{
					KACipherUtilJNI cipherutil = new KACipherUtilJNI();
					// On the native path alg is not consulted and GenHashSHA1 supplies the digest.
					// Its Base64 text is decoded so both paths return raw digest bytes.
					byte[] retRes = cipherutil.GenHashSHA1(plain.getBytes());
					return Base64.decode(retRes);
				}

			MessageDigest md = MessageDigest.getInstance(alg, "Eldelor");
			md.update(plain.getBytes());
			return md.digest();
		} catch (Exception e) {
			Loger.error("Digest Error : " + e.toString());
			return null;
		}
	}

	public static String doDigestEncode(String plain, String alg) {
		try {
			// Hashes natively rather than through doDigest; the native result is already the
			// Base64 text of the digest, so it is returned as it is.
			if(isUseJNICipher == true)
				{
					KACipherUtilJNI cipherutil = new KACipherUtilJNI();
					byte[] retRes = cipherutil.GenHashSHA1(plain.getBytes());
					return new String(retRes);
				}
			byte[] encodeddigest = doDigest(plain, alg);

			// A failed digest stays null rather than being encoded.
			if (encodeddigest == null)
				return null;
			else
				return new String(Base64.encode(encodeddigest));
		} catch (Exception ex) {
			Loger.error("Error : " + ex.toString(), ex);
			return null;
		}
	}

	public static String doEncode(String strtext) {
		try {
			// The text is turned into bytes with the platform default charset before encoding.
			return new String(Base64.encode(strtext.getBytes()));
		} catch (Exception ex) {
			return null;
		}
	}

	public byte[] doEncrypt(byte barrdata[]) {
		try {
			if(isUseJNICipher == true)
				{
					KACipherUtilJNI cipherutil = new KACipherUtilJNI();
					return cipherutil.SEEDCBCEncrypt(_key, _iv, barrdata);
				}

			Cipher cipher = Cipher.getInstance(m_algorithm + "/CBC/PKCS5Padding", "Eldelor");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
			
			return cipher.doFinal(barrdata);
		} catch (Exception e) {
			Loger.error("Encrypt Error : " + e.toString(), e);
			return null;
		}
	}

	public String doEncryptEncode(byte[] barrtext) {
		try {
			byte[] barrEncrypt = doEncrypt(barrtext);

			if (barrEncrypt == null)
				return null;
			else
				return new String(Base64.encode(barrEncrypt));
		} catch (Exception ex) {
			Loger.error("Error : " + ex.toString());
			return null;
		}
	}

	public String doEncryptEncode(String strtext) {
		try {
			// The platform default charset turns the text into bytes. A caller rebuilding the
			// string after doDecodeDecrypt must use the same charset.
			byte[] barrEncrypt = doEncrypt(strtext.getBytes());
	
			if (barrEncrypt == null)
				return null;
			else
				return new String(Base64.encode(barrEncrypt));
		} catch (Exception ex) {
			Loger.error("Error : " + ex.toString());
			return null;
		}
	}

	public static byte[] doHMac(byte barrkey[], byte barrdata[], String alg) {
		try {
			if(isUseJNICipher == true)
				{
					KACipherUtilJNI cipherutil = new KACipherUtilJNI();
					// The native path ignores alg and always computes HMAC-SHA1.
					return cipherutil.GenHMACSHA1(barrkey, barrdata);
				}

			// alg names both the key spec and the Mac, for example "HmacSHA1".
			SecretKey KeyHmac = new SecretKeySpec(barrkey, alg);

			Mac m = Mac.getInstance(alg, "Eldelor");
			m.init(KeyHmac);

			m.update(barrdata);
			return m.doFinal();
		} catch (Exception ex) {
			System.out.println("Error : " + ex.getMessage());
			return null;
		}
	}

	public static byte[] genRandomKey(int keysize) {
		try {
		    // The native path requests keysize*8 bits, so 16 gives 128 bits, 16 bytes. The JCE
		    // path below returns exactly keysize bytes.
		    if(isUseJNICipher == true)
				{
					KACipherUtilJNI cipherutil = new KACipherUtilJNI();

					return cipherutil.GenerateRandom(keysize*8);
				}
			// keysize 0 yields an empty array. A negative keysize throws
			// NegativeArraySizeException, which is caught, and null is returned.
			byte[] barrRndKey = new byte[keysize];
			SecureRandom javarandom = new SecureRandom();
			javarandom.nextBytes(barrRndKey);
			return barrRndKey;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	// Converts the certificate bytes to a lowercase hex string
	public static String transCert(byte[] CertData) {
		String temp = "";
		StringBuffer transCert = new StringBuffer();

		for(int i = 0; i < CertData.length; i++)
		{
			// The signed byte is widened to int. -128 gives "ffffff80", and the last two
			// characters "80" are kept; 5 gives "5", padded to "05".
			temp = Integer.toHexString( CertData[i] );
			if( temp.length() > 2 )
			{
				temp = temp.substring(temp.length()-2, temp.length());
			}
			else if ( temp.length() < 2 )
			{
				temp = "0" + temp;
			}

			transCert.append(temp);
		}
		return transCert.toString();

	}
}

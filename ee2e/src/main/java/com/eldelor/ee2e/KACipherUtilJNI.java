/*
 * Loads a native cipher library and exposes its functions as native methods. initLibrary records
 * the library name, key and certificate paths and PIN in static fields, sets
 * KASSLCipherUtil.isUseJNICipher, loads the library and runs its self-test. KASSLCipherUtil then
 * calls these methods whenever that flag is set.
 */
package com.eldelor.ee2e;

import java.io.FileInputStream;

public class KACipherUtilJNI {

	public static String cipher_lib_path = "";
	public native static void KSelftest();
	public native byte[] GenHashSHA1(byte[] plainData);
	public native byte[] GenerateRandom(int RandomLength);
	public native byte[] GenHMACSHA1(byte[] key, byte[] plainData);
	public native byte[] SEEDCBCDecrypt(byte[] key, byte[] iv, byte[] cipherData);
	public native byte[] SEEDCBCEncrypt(byte[] key, byte[] iv, byte[] plainData);
	public native byte[] RSAPublicEncryptOAEP(byte[] CertData, byte[] plainData, int plainLength);
	public native byte[] RSAVerify(byte[] iv, byte[] key, byte[] cipherData);
	public native byte[] RSAVerify(byte[] key, byte[] cipherData);
	public native byte[] RSASign(byte[] key, byte[] pin, byte[] cipherData, byte[] plainData);
	public native byte[] RSAPrivateDecryptOAEP(byte[] cKey, byte[] pin, byte[] cipherData);
	
	public static String certPath = ""; 
	public static String priKeyPath = ""; 
	public static String pin = "";
	
	/**
	 * Must run before any KASSLCipherUtil call meant to take the native path, since RSADecrypt
	 * reads priKeyPath and pin. The flag and paths are set before loading, so they stay set even
	 * if loading or the self-test throws.
	 */
	public static void initLibrary(String input_lib_path, String cert_path, String priKey_path, String PriPasswd) {
		try {
			cipher_lib_path = input_lib_path;
			KASSLCipherUtil.isUseJNICipher = true;
			certPath = cert_path; 
			priKeyPath = priKey_path; 
			pin = PriPasswd;
			
			System.out.println("========================== KACipherUtilJNI ====================");
			System.out.println("cipher_lib_path = " + cipher_lib_path );
			System.out.println("===============================================================");

			System.loadLibrary(cipher_lib_path);
				
			KSelftest();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	// Reads the file and returns its bytes as a lowercase hex string
	public String readPKeyNCert(String filename) {
		int rst;


		String ret = "";
		String temp = "";
		 try {
			 FileInputStream fIn = new FileInputStream(filename);
			 while ( (rst = fIn.read()) != -1) {
				    temp = Integer.toHexString(rst);
				    if( temp.length() > 2 ) {
				    	temp = temp.substring(temp.length()-2, temp.length());
				    }else if ( temp.length() < 2 ) {
				    	// read returns 0 to 255, so each byte becomes two characters: 10 gives
				    	// "a", padded to "0a".
				    	temp = "0" + temp;
				    }
				    ret += (temp);	
			 }
			 fIn.close();
		 } catch(Exception e) {
			 System.out.println("FAILED to LOAD Certificate OR PublicKey" + e.getMessage());
		 }
		 // On failure the text read so far is returned, or "" if the file could not be opened.
		 return ret;
	}
	
}

/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding, using a key built from a
 * seed string. Each public static call builds a fresh instance, so a Cipher object is never shared
 * between calls. The key is the MD5 digest of the seed's UTF-8 bytes, which gives 16 bytes and so
 * AES-128. The IV is the constant array set in the constructor. Cipher errors during decryption
 * are logged and give null, while encryption failures are thrown as a RuntimeException.
 */
package com.obdator.engine.common.license;

import android.util.Base64;

import com.obdator.engine.common.Log2;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesCrypto {
	private Cipher cipher;
	private final SecretKey key;
	private final IvParameterSpec iv;
	
	/**
	 * Key and IV come only from the seed and this constant, so decryptString recovers text only
	 * from encryptString output made with the same seed.
	 */
	private AesCrypto(String password) {
	    byte[] keybytes = deriveKey(password);
	    
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		} catch (NoSuchAlgorithmException err) {
			Log2.logWarning("No such algorithm AES", err);
		} catch (NoSuchPaddingException err) {
			Log2.logWarning("No such padding PKCS7", err);
		}		
		
		key = new SecretKeySpec(keybytes, "AES");
	    iv = new IvParameterSpec(new byte[] {32,50,24,114,127, 45, 81, 28, 84, 68, 48, 25, 66, 1, 49, 18});
	}
	
	/**
	 * Initializing the cipher on each call resets its CBC state. An init error returns null before
	 * doFinal is reached. A block size, padding or state error leaves data null, which is how a
	 * wrong seed or corrupt input reaches callers.
	 */
	private byte[] decryptBytes(byte[] encData) {
		byte[] data = null;
				
		try {
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
		} catch (InvalidKeyException err) {
			Log2.logWarning("Invalid key", err);
			return data;
		} catch (InvalidAlgorithmParameterException err) {
			Log2.logWarning("Invalid alrogithm AES", err);
			return data;
		}
		
		try {
			data = cipher.doFinal(encData);
		} catch (IllegalBlockSizeException err) {
			Log2.logWarning("Illegal block size", err);
		} catch (BadPaddingException err) {
			Log2.logWarning("Bad padding", err);
		} catch (IllegalStateException err) {
			Log2.logWarning("Illegal State Exception decrypting", err);
		}
		
		return data;
	}
	
	/**
	 * The bytes become a String in the platform default charset, matching the default-charset
	 * getBytes in encryptString.
	 */
	private String decryptToString(byte[] b64EncData) {
		byte[] data = decryptBytes(b64EncData);
		
		String result = null;
		if (data != null) {
			result = new String(data);
		}
		
		return result;
	}

	/**
	 * NO_WRAP keeps the Base64 output on one line, which the Base64.DEFAULT decoding in
	 * decryptString also accepts.
	 */
	private String encryptToBase64(byte[] data) {
		return Base64.encodeToString(encryptBytes(data), Base64.NO_WRAP);
	}


	/**
	 * Each caught failure is logged and then rethrown as a RuntimeException carrying the same
	 * message and cause. The method returns only when doFinal succeeds.
	 */
	private byte[] encryptBytes(byte[] data) {
		String msg = "";
		Exception cause = null;
		try {
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			return cipher.doFinal(data);
		}
		catch (InvalidKeyException err) {
			msg = "Invalid key";
			cause = err;
			Log2.logWarning(msg, err);
		}
		catch (InvalidAlgorithmParameterException err) {
			msg = "Invalid algorithm AES";
			cause = err;
			Log2.logWarning(msg, err);
		}
		catch (IllegalBlockSizeException err) {
			msg = "Illegal block size";
			cause = err;
			Log2.logWarning(msg, err);
		}
		catch (BadPaddingException err) {
			msg = "Bad padding";
			cause = err;
			Log2.logWarning(msg, err);
		}
		catch (IllegalStateException err) {
			msg = "Illegal State Exception encrypting";
			cause = err;
			Log2.logWarning(msg, err);
		}
		throw new RuntimeException(msg, cause);
	}

	private byte[] deriveKey(String seed) {
		byte[] keybytes = null;
		
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			String params = seed;
			keybytes = digest.digest(params.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException err) {
			Log2.logWarning("No such algorithm MD5", err);
		} catch (UnsupportedEncodingException err) {
			Log2.logWarning("Unsupported encoding MD5", err);
		}
		
		return keybytes;
	};
	
	
	public static String decryptString(String seed, String b64EncData) {
		final AesCrypto cipher = new AesCrypto(seed);
		return cipher.decryptToString(Base64.decode(b64EncData, Base64.DEFAULT));
	};
	

	public static String encryptString(String seed, String data) {
		final AesCrypto cipher = new AesCrypto(seed);
		return cipher.encryptToBase64(data.getBytes());
	};
}

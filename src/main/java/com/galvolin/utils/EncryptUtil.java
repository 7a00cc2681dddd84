package com.galvolin.utils;

import com.galvolin.engine.controller.GalvolinController;

import app.milevio.Md5Hasher;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sign and encryption for request parameters (see NetworkUtil.buildSignedParams).
 */
public class EncryptUtil {

	/**
	 * The sign: MD5 of the input as 32 lower-case hex characters.
	 */
	public static String encryptString(String str) {
		return Md5Hasher.md5(str);
	}

	/**
	 * AES/ECB/PKCS5Padding over the UTF-8 bytes of str. The key is the 16-byte MD5 digest of the
	 * run config's app key (UTF-8); the server decrypts with the same key.
	 */
	public static byte[] nativeAES(String str) {
		try {
			byte[] key = MessageDigest.getInstance("MD5").digest(
					GalvolinController.getInstance().getAppKey()
							.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(str.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

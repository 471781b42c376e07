/*
 * Encrypts strings with AES in CBC mode under a fixed key and IV, and converts bytes to and from
 * lowercase hex text. Because the cipher is built without padding, encrypt pads its input with
 * spaces to whole 16-byte blocks. decrypt takes hex text and returns the raw plaintext bytes, with
 * the pad spaces still in them. Each instance shares one Cipher, which is re-initialised on every
 * call.
 */
package org.ixvalix.kputt;

import android.util.Log;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MyCryptString
{

	private String iv = "e03b72dea9365fac";
	private String secretKey = "YOUR_AES_KEY_16B";
	private IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes());
	private SecretKeySpec keyspec = new SecretKeySpec(secretKey.getBytes(), "AES");
	private Cipher cipher;

	public MyCryptString()
	{
		try {
			// If either exception is caught here, cipher stays null, and later encrypt or decrypt
			// calls fail inside their try and come back as the wrapped Exception.
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
		}
		catch (NoSuchAlgorithmException e) {
			Log.e("MyCryptString", e.getMessage());
		}
		catch (NoSuchPaddingException e) {
			Log.e("MyCryptString", e.getMessage());
		}
	}


	public static String bytesToHex(byte[] data)
	{
		if (data == null) {
			return null;
		}
		
		// Each byte becomes two lowercase digits, so {0x05, (byte)0xff} gives "05ff".
		int len = data.length;
		String str = "";
		for (int i = 0; i < len; i++) {
			// Must use unsigned in compare (if) below or we'll get negative numbers in output
			if ((data[i]&0xff) < 0x10) {
				str += "0"+Integer.toHexString(data[i]&0xff);
			}
			else {
				str += Integer.toHexString(data[i]&0xff);
			}
		}
		return str;
	}
	
	public static byte[] hexToBytes(String str)
	{
		if (str == null) {
			return null;
		}
		else if (str.length() < 2) {
			return null;
		}
		else {
			// An odd-length string drops its last character, so "0a1" gives the single byte 0x0a;
			// a pair that is not hex makes parseInt throw NumberFormatException.
			int len = str.length() / 2;
			byte[] buffer = new byte[len];
			for (int i=0; i<len; i++) {
				buffer[i] = (byte) Integer.parseInt(str.substring(i*2,i*2+2),16);
			}
			return buffer;
		}
	}
		
	private static String padString(String source) {
		// Counted in the bytes that encrypt() hands on, so the blocks come out whole.
		int paddingLen = 16 - (source.getBytes().length % 16);
		// A length already on a block boundary still gains a whole block: 5 bytes get 11 spaces,
		// and 16 bytes get 16.
		for (int i = 0; i < paddingLen; i++) {
			source += ' ';
		}
		return source;
	}
	
	public byte[] decrypt(String code) throws Exception {
		if (code == null || code.length() == 0) {
			throw new Exception("Empty string");
		}
		try {
			cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
			return cipher.doFinal(hexToBytes(code));
		}
		catch (Exception e) {
			throw new Exception("MyCryptString.decrypt " + e.getMessage());
		}
	}

	public byte[] encrypt(String text) throws Exception {
		if (text == null || text.length() == 0)
			throw new Exception("Empty string");
		
		try {
			cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
			return cipher.doFinal(padString(text).getBytes());
		}
		catch (Exception e) {
			throw new Exception("MyCryptString.encrypt " + e.getMessage());
		}
	}
}

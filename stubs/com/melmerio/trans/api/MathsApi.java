// Stand-in for the terminal SDK's DES call, not the real SDK: single DES through javax.crypto.
package com.melmerio.trans.api;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MathsApi {
	public static int DesCalc_Api(byte[] in, byte[] out, byte[] key, int mode) {
		return DesCalc_Api(in, 0, out, 0, key, mode);
	}

	// One 8-byte block, ECB without padding; mode 1 encrypts, 0 decrypts
	public static int DesCalc_Api(byte[] in, int inOff, byte[] out, int outOff, byte[] key, int mode) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
			cipher.doFinal(in, inOff, 8, out, outOff);
			return 0;
		} catch (GeneralSecurityException e) {
			return 1;
		}
	}
}

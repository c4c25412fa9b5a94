// Stand-in for the terminal SDK's byte-order helpers, not the real SDK: 4-byte little-endian.
package com.melmerio.trans.api.jni;

public class C {
	public static int lArry2int(byte[] b) {
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
	}

	public static void int2lArry(byte[] b, int v) {
		b[0] = (byte) v;
		b[1] = (byte) (v >> 8);
		b[2] = (byte) (v >> 16);
		b[3] = (byte) (v >> 24);
	}
}

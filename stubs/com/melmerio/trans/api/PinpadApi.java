// Stand-in for the terminal SDK's PIN pad calls, not the real SDK: it asks the pad over ExComm.
package com.melmerio.trans.api;

import com.melmerio.trans.api.jni.C;

public class PinpadApi {
	// Sends cmd 46 with no data. The reply's first data byte is the record count, stored in
	// count4; the records follow into out.
	public static int PPGetVersion_Api(byte[] out, byte[] count4) {
		byte[] buf = new byte[65536];
		byte[] len4 = new byte[4];
		int Ret = ExComm.Rs232Write(buf, ExComm.MakeRs232SendPack(46, buf, 0));
		if (Ret != 0) {
			return Ret;
		}
		Ret = ExComm.Rs232Read(46, buf, len4, 2000);
		if (Ret != 0) {
			return Ret;
		}
		int len = C.lArry2int(len4);
		C.int2lArry(count4, len > 0 ? buf[0] & 0xFF : 0);
		if (len > 1) {
			System.arraycopy(buf, 1, out, 0, Math.min(len - 1, out.length));
		}
		return 0;
	}
}

// Stand-in for the terminal SDK's serial line to the PIN pad, not the real SDK. The pad's side is
// whatever is on the port named by the system property pinpad.port, or the streams a test sets.
package com.melmerio.trans.api;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import com.melmerio.trans.api.jni.C;

public class ExComm {
	public static InputStream in = null;
	public static OutputStream out = null;

	// 0, or non-zero on an I/O error
	public static int SendDatas(byte[] buf, int len) {
		try {
			if (out == null) {
				// WRITE alone never creates a file where the port should be
				out = Files.newOutputStream(Paths.get(System.getProperty("pinpad.port", "")), StandardOpenOption.WRITE);
			}
			out.write(buf, 0, len);
			out.flush();
			return 0;
		} catch (IOException | RuntimeException e) {
			return 1;
		}
	}

	// Waits until len bytes have come or timeoutMs have passed; returns how many came
	public static int RecvDatas(byte[] buf, int len, int timeoutMs) {
		int got = 0;
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			if (in == null) {
				in = new FileInputStream(System.getProperty("pinpad.port", ""));
			}
			while (got < len) {
				int avail = in.available();
				if (avail > 0) {
					int n = in.read(buf, got, Math.min(avail, len - got));
					if (n > 0) {
						got += n;
						continue;
					}
				}
				if (System.currentTimeMillis() >= end) {
					break;
				}
				Thread.sleep(1);
			}
		} catch (IOException e) {
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return got;
	}

	// Rewrites buf in place as the frame 0x02, cmd, length high, length low, data, 0x03
	public static int MakeRs232SendPack(int cmd, byte[] buf, int len) {
		System.arraycopy(buf, 0, buf, 4, len);
		buf[0] = 0x02;
		buf[1] = (byte) cmd;
		buf[2] = (byte) (len >> 8);
		buf[3] = (byte) len;
		buf[4 + len] = 0x03;
		return len + 5;
	}

	public static int Rs232Write(byte[] buf, int len) {
		return SendDatas(buf, len);
	}

	// 0 with the frame's data in recv and its length in recvLen4; 1 on a timeout, 2 for another frame
	public static int Rs232Read(int cmd, byte[] recv, byte[] recvLen4, int timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		byte[] head = new byte[3];
		do {
			if (RecvDatas(head, 1, remaining(end)) != 1) {
				return 1;
			}
		} while (head[0] != 0x02);
		if (RecvDatas(head, 3, remaining(end)) != 3) {
			return 1;
		}
		int len = (head[1] & 0xFF) << 8 | (head[2] & 0xFF);
		byte[] data = new byte[len + 1];
		if (RecvDatas(data, len + 1, remaining(end)) != len + 1) {
			return 1;
		}
		if ((head[0] & 0xFF) != cmd || data[len] != 0x03) {
			return 2;
		}
		System.arraycopy(data, 0, recv, 0, len);
		C.int2lArry(recvLen4, len);
		return 0;
	}

	private static int remaining(long end) {
		return (int) Math.max(0, end - System.currentTimeMillis());
	}
}

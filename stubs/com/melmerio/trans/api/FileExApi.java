// Stand-in for the terminal SDK's file store, not the real SDK: files in the folder named by the
// system property fileex.dir (default: the working directory).
package com.melmerio.trans.api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import com.melmerio.trans.api.jni.C;

public class FileExApi {
	private static File file(String name) {
		return new File(System.getProperty("fileex.dir", "."), name);
	}

	public static int DelFileEx_Api(String name) {
		return file(name).delete() ? 0 : 1;
	}

	// Writes buf[0..len) at that offset of the file, creating it
	public static int WriteFileEx_Api(String name, byte[] buf, int offset, int len) {
		try (RandomAccessFile f = new RandomAccessFile(file(name), "rw")) {
			f.seek(offset);
			f.write(buf, 0, len);
			return 0;
		} catch (IOException e) {
			return 1;
		}
	}

	public static int SaveWholeFileEx_Api(String name, byte[] data, int len) {
		try (FileOutputStream f = new FileOutputStream(file(name))) {
			f.write(data, 0, len);
			return 0;
		} catch (IOException e) {
			return 1;
		}
	}

	// Reads up to lArry2int(len4) bytes from that offset into buf, and writes the count back
	public static int ReadFileEx_Api(String name, byte[] buf, int offset, byte[] len4) {
		int count = 0, n;
		int len = C.lArry2int(len4);
		try (RandomAccessFile f = new RandomAccessFile(file(name), "r")) {
			f.seek(offset);
			while (count < len && (n = f.read(buf, count, len - count)) > 0) {
				count += n;
			}
		} catch (IOException e) {
			return 1;
		}
		C.int2lArry(len4, count);
		return 0;
	}
}

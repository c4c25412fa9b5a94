/*
 * Hands PPUpdate.PPAutoUpdate a callback object and an opener for asset files, then prints the
 * code it returns; every callback returns 0, and getTheOriginalBaud always reports 9600.
 */
import java.io.File;
import java.io.FileInputStream;

import com.melmerio.utils.PPUpdate;

/**
 * Plays the calling app: shows every message, progress step and baud change on standard output,
 * and reads its assets from the folder given as the first argument.
 */
public class PPUpdateExample {
	public static void main(String[] args) {
		// Without an argument, args[0] throws ArrayIndexOutOfBoundsException before any update
		// starts.
		final File assets = new File(args[0]);
		PPUpdate.UpdateSerialPortAndShowOper ui = new PPUpdate.UpdateSerialPortAndShowOper() {
			public void setPortBauds(int bauds, byte data, byte stop, byte parity, byte flow) {
				System.out.println("baud " + bauds);
			}
			public int displayContentCallback(String contentStr) {
				System.out.println(contentStr);
				return 0;
			}
			public int downloadProgressCallback(String progress_count, final int count, final int progress) {
				System.out.println(progress_count + " " + progress + "/" + count);
				return 0;
			}
			public int getTheOriginalBaud() {
				return 9600;
			}
		};
		int Ret = PPUpdate.PPAutoUpdate(ui, fileName -> new FileInputStream(new File(assets, fileName)));
		System.out.println("PPAutoUpdate=" + Ret);
	}
}

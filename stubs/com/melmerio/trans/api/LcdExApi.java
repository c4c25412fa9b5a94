// Stand-in for the terminal SDK's screen, not the real SDK: it shows the screen on standard output.
package com.melmerio.trans.api;

public class LcdExApi {
	public static void ScrClsEx_Api() {
		System.out.println("[LCD] clear");
	}

	public static void ScrDispEx_Api(int line, int col, String text, int font) {
		System.out.println("[LCD " + line + "," + col + "] " + text);
	}
}

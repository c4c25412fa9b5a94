// Stand-in for the terminal SDK's system calls, not the real SDK.
package com.melmerio.trans.api;

public class SystemApi {
	public static void Delay_Api(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// A timer's id is the millisecond count at which it was set
	public static int TimerSet_Api() {
		return (int) (System.nanoTime() / 1000000);
	}

	// 1 once ms have passed since the timer was set, else 0
	public static int TimerCheck_Api(int id, int ms) {
		return TimerSet_Api() - id >= ms ? 1 : 0;
	}
}

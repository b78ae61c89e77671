/*
 * Static logger that prints one line per message to standard output as level letter, slash, tag
 * and colon: w("MidaFenAPI", "x") prints W/MidaFenAPI: x.
 */
package com.midafen.shotvibelib;

/*
 * Platform-neutral logging; writes to standard output
 */
public final class Log {
	private Log() {
		// No instances
	}

	public static void d(String tag, String msg) {
		print("D", tag, msg);
	}

	public static void i(String tag, String msg) {
		print("I", tag, msg);
	}

	public static void w(String tag, String msg) {
		print("W", tag, msg);
	}

	public static void e(String tag, String msg) {
		print("E", tag, msg);
	}

	private static void print(String level, String tag, String msg) {
		System.out.println(level + "/" + tag + ": " + msg);
	}
}

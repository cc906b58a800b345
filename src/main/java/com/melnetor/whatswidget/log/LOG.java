/*
 * Four level-named logging calls taking a tag and arguments; every body is empty, so nothing is
 * written.
 */
package com.melnetor.whatswidget.log;

public class LOG {

	public static void d(String tag, Object... args) {
	}

	public static void w(String tag, Object... args) {
	}

	public static void i(String tag, Object... args) {
	}

	public static void e(String tag, Object... args) {
	}

}

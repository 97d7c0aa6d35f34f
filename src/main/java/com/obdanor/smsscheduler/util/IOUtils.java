package com.obdanor.smsscheduler.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

	/**
	 * Closes a cursor or a stream, which may be null, and swallows the IOException.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignored) {
			}
		}
	}
}

package com.quararex.recommend.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

	/** Reads the stream to its end as text in charset. */
	public static String readToString(InputStream in, String charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		// Stops at -1, the end of the stream; the stream stays open for the caller to close.
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		// Decoded once at the end, so multi-byte characters split across reads stay whole.
		return new String(out.toByteArray(), charset);
	}
}

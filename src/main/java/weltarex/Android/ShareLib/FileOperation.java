/*
 * Whole-stream helpers: readBytes drains a stream into memory, read decodes that as UTF-8, and
 * save writes a text as UTF-8. Every method closes its stream in a finally block, even when
 * reading or writing fails, so callers must not use the stream afterwards.
 */
package weltarex.Android.ShareLib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes whole streams and UTF-8 texts; each closes the stream it is given.
 */
public class FileOperation {

	public static String read(InputStream in) throws IOException {
		return new String(readBytes(in), "UTF-8");
	}

	public static void save(OutputStream out, String text) throws IOException {
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/** The whole stream as bytes. */
	public static byte[] readBytes(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// Reads up to 4096 bytes per pass until read returns -1, so a stream of any length
			// ends up in one array.
			while ((n = in.read(buf)) != -1) {
				data.write(buf, 0, n);
			}
			return data.toByteArray();
		} finally {
			in.close();
		}
	}
}

/*
 * Both request kinds go through send, which opens the connection, posts the entity body when there
 * is one, and buffers the whole answer before it disconnects. The text forms call the public
 * stream forms, so a subclass that replaces SendGet or SendPost also changes what the text forms
 * return.
 */
package weltarex.Android.ShareLib;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * HTTP GET and POST through HttpURLConnection, so the system's proxy settings apply. The
 * stream forms give the whole answer body, or null when the request fails; the text forms give
 * the body as UTF-8 text, or the given default (callers pass "") when it fails.
 */
public class NetWork_Request {

	/**
	 * Used for both the connect timeout and the read timeout, so each step may wait up to 15
	 * seconds.
	 */
	private static final int TIMEOUT = 15000;

	public InputStream SendGet(String url) {
		return send(url, null);
	}

	public String SendGet(String url, String failResult) {
		return text(SendGet(url), failResult);
	}

	public InputStream SendPost(String url, HttpEntity entity) {
		return send(url, entity);
	}

	public String SendPost(String url, HttpEntity entity, String failResult) {
		return text(SendPost(url, entity), failResult);
	}

	/**
	 * A null entity leaves the default GET method. Any status but 200, and any exception, gives
	 * null. The body is copied into memory because the disconnect in the finally block ends the
	 * live stream.
	 */
	private InputStream send(String url, HttpEntity entity) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (entity != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				Header type = entity.getContentType();
				if (type != null) {
					conn.setRequestProperty("Content-Type", type.getValue());
				}
				OutputStream out = conn.getOutputStream();
				entity.writeTo(out);
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return new ByteArrayInputStream(FileOperation.readBytes(conn.getInputStream()));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * A null stream and a failed decode both give failResult.
	 */
	private String text(InputStream in, String failResult) {
		try {
			return in == null ? failResult : FileOperation.read(in);
		} catch (Exception e) {
			return failResult;
		}
	}
}

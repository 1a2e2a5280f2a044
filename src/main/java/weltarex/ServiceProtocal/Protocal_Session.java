/*
 * Reads a four-byte session ID from a stream and returns it through ByteConvert as an unsigned
 * value held in a long.
 */
package weltarex.ServiceProtocal;

import java.io.InputStream;

public class Protocal_Session {
	private byte[] session = new byte[4];

	public void SetData(InputStream inputDataStream) {
		try {
			inputDataStream.read(session);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public long GetSessionID() {
		return ByteConvert.bytesToUint(session);
	}
}

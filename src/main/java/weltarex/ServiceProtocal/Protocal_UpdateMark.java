/*
 * Holds an update notice made of 8 fixed bytes and two bodies. The fixed bytes are a four-byte
 * time, a two-byte content length, a one-byte URL length and one more byte; the file base URL and
 * the content text follow. SetData fills the fields from a stream, GetData writes them back in the
 * same order, and the two getters decode URL and content as UTF-8.
 */
package weltarex.ServiceProtocal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class Protocal_UpdateMark {
	private byte[] time = new byte[4];
	private byte[] len = new byte[2];
	private byte[] lenurl = new byte[1];
	private byte[] temp = new byte[1];
	private byte[] fileurl = null;
	private byte[] content = null;

	public byte[] GetData() {
		byte[] result = null;
		ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
		try {
			byteOutStream.write(time);
			byteOutStream.write(len);
			byteOutStream.write(lenurl);
			byteOutStream.write(temp);
			// Before SetData fills them, both bodies are null, so only the 8 fixed zero bytes are
			// produced.
			if (fileurl != null)
				byteOutStream.write(fileurl);
			if (content != null)
				byteOutStream.write(content);
			result = byteOutStream.toByteArray();
			byteOutStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void SetData(InputStream inputDataStream) {
		try {
			inputDataStream.read(time);
			inputDataStream.read(len);
			inputDataStream.read(lenurl);
			inputDataStream.read(temp);
			// fileurl comes before content on the wire, even though len comes before lenurl.
			// lenurl is one unsigned byte, so the URL takes 0 to 255 bytes.
			fileurl = new byte[lenurl[0] & 0xFF];
			new DataInputStream(inputDataStream).readFully(fileurl);
			// For example, a len value of 300 allocates 300 bytes, and readFully waits until all
			// of them arrive.
			content = new byte[ByteConvert.bytesToUshort(len)];
			new DataInputStream(inputDataStream).readFully(content);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String GetUpdataInfoforShow() {
		return ByteConvert.byteToString(content, "UTF-8");
	}

	public String GetUpdataFileBaseURL() {
		return ByteConvert.byteToString(fileurl, "UTF-8");
	}
}

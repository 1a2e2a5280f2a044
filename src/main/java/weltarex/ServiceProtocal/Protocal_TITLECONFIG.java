/*
 * Parses a record from a stream with tid, session, a two-byte Size and a type, then Size bytes of
 * content, for example 20 bytes when Size is 20. The getters decode tid as unsigned and content as
 * UTF-8.
 */
package weltarex.ServiceProtocal;

import java.io.InputStream;

public class Protocal_TITLECONFIG {
	private byte[] tid = new byte[4];
	private byte[] session = new byte[4];
	private byte[] Size = new byte[2];
	private byte[] type = new byte[2];
	private byte[] content = null;

	public void SetData(InputStream inputDataStream) {
		try {
			inputDataStream.read(tid);
			inputDataStream.read(session);
			inputDataStream.read(Size);
			inputDataStream.read(type);
			content = new byte[ByteConvert.bytesToUshort(Size)];
			inputDataStream.read(content);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public long Get_TID() {
		return ByteConvert.bytesToUint(tid);
	}
	public String Get_content(){
		return ByteConvert.byteToString(content, "UTF-8");
	}
}

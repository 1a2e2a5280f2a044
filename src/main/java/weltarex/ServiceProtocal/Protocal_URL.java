package weltarex.ServiceProtocal;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Layout: urlid 4, urlsession 4, urllen 2, urltype 2, then urllen bytes of URL text.
 */
public class Protocal_URL {
	private byte[] urlid = new byte[4];
	private byte[] urlsession = new byte[4];
	private byte[] urllen = new byte[2];
	private byte[] urltype = new byte[2];
	private byte[] urlcontent = null;
	public void SetData(InputStream inputDataStream) throws IOException {
		try {
			inputDataStream.read(urlid);
			inputDataStream.read(urlsession);
			inputDataStream.read(urllen);
			inputDataStream.read(urltype);
			// urllen must be read before the body. A urllen of 0 gives an empty URL; a stream
			// shorter than urllen throws to the caller.
			urlcontent = new byte[ByteConvert.bytesToUshort(urllen)];
			new DataInputStream(inputDataStream).readFully(urlcontent);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	public int GetURLtype(){
		return ByteConvert.bytesToUshort(urltype);
	}
	public String GetURL()
	{
		return ByteConvert.byteToString(urlcontent, "UTF-8");
	}
}

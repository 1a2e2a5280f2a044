/*
 * Reads a config URL from a stream: a 2-byte length, a type byte and one more byte, then that many
 * bytes of text, which Url() decodes as UTF-8.
 */
package weltarex.ServiceProtocal;

import java.io.DataInputStream;
import java.io.InputStream;

public class Protocal_CMConfig {  
	private byte[] urlzise = new byte[2];
	private byte[] urltype= new byte[1];  
	private byte[] temp = new byte[1];
	
	private byte[] urlcontent = null;
	
	public void SetData(InputStream inputDataStream) {
		try {
			inputDataStream.read(urlzise);
			inputDataStream.read(urltype);
			inputDataStream.read(temp);
			
			urlcontent = new byte[ByteConvert.bytesToUshort(urlzise)];
			new DataInputStream(inputDataStream).readFully(urlcontent); 
		} catch (Exception e) {
			// Failures are only printed; a short stream leaves the tail of urlcontent zero-filled.
			e.printStackTrace();
		} 
	}
	
	public String Url() {
		return ByteConvert.byteToString(urlcontent, "UTF-8");
	}
	
	/**
	 * Returns the raw signed byte, so a type byte of 200 reads as -56.
	 */
	public int UrlType(){
		return urltype[0];
	}

}

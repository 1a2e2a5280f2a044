/*
 * Parses one ad record from a stream: a 16-byte header, then a URL and a target URL whose sizes
 * come from the two 16-bit length fields in that header. The header holds the ad id, the 4-byte
 * value that UpdateTime returns, the two lengths, a type byte and three single bytes. Getters
 * decode the numbers through ByteConvert and the strings as UTF-8.
 */
package weltarex.ServiceProtocal;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Protocal_AdveInfo {
	byte[] adid = new byte[4];
	byte[] urlsession = new byte[4];
	byte[] urllen1 = new byte[2];
	byte[] urllen2 = new byte[2];
	byte[] type = new byte[1];
	byte[] temp1 = new byte[1];
	byte[] temp2 = new byte[1];
	byte[] temp3 = new byte[1];
	
	byte[] url = null;
	byte[] urltarget = null;
	public String PicSavePath = "";
	
	public void setPicSavePath(String picSavePath) {
		PicSavePath = picSavePath;
	}
	
	
	/**
	 * The order matters, because each length must be read before its string; the header parts use
	 * single read calls, while the strings use readFully.
	 */
	public void SetData(InputStream inputDataStream) throws IOException {
		try {
			inputDataStream.read(adid);
			inputDataStream.read(urlsession);
			inputDataStream.read(urllen1);
			inputDataStream.read(urllen2);
			inputDataStream.read(type);
			inputDataStream.read(temp1);
			inputDataStream.read(temp2);
			inputDataStream.read(temp3);
			
			// Both lengths are unsigned 16-bit, so each string is at most 65535 bytes. Each is
			// read whole, however the stream splits it; a short stream throws to the caller.
			url = new byte[ByteConvert.bytesToUshort(urllen1) ];
			new DataInputStream(inputDataStream).readFully(url);
			
			urltarget = new byte[ByteConvert.bytesToUshort(urllen2) ];
			new DataInputStream(inputDataStream).readFully(urltarget);
			 
		} catch (Exception e) {
			e.printStackTrace();
			// The error is printed and then rethrown, so unlike the other SetData methods here the
			// caller sees it.
			throw e;
		}
	}
	
	public long GetAdvID() {
		return ByteConvert.bytesToUint(adid);
	}
	
	public void SetAdvID(long advID) {
		adid = ByteConvert.uintToBytes(advID);
	}	
	
	public String GetAdvUrl() {			
		return  ByteConvert.byteToString(url, "UTF-8");
	}
	/**
	 * The setters replace only the bytes, encoded with the platform default charset; urllen1 and
	 * urllen2 keep the lengths that were parsed.
	 */
	public void SetAdvUrl(String AdvUrl) {			
		url=AdvUrl.getBytes();
	}	
	
	public String GetAdvUrlTarget() {
		return  ByteConvert.byteToString(urltarget, "UTF-8");
	}

	public void SetAdvUrlTarget(String advUrlTarget) {
		urltarget=advUrlTarget.getBytes();
	}
	
	public long UpdateTime() {
		return ByteConvert.bytesToUint(urlsession);
	}
}

/*
 * Holds an ad-click record: an ad id followed by a click time, each a 4-byte array at the start.
 * The setters encode numbers through ByteConvert, GetData writes the two arrays in that order, and
 * SetData reads them back in the same order.
 */
package weltarex.ServiceProtocal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class Protocal_AdveClick {
	byte[] adid = new byte[4];
	byte[] clktime = new byte[4];
	
	public byte[] GetData() {
		byte[] result = null;
		ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
		try { 
			byteOutStream.write(adid);
			byteOutStream.write(clktime);

			result = byteOutStream.toByteArray();
			byteOutStream.close(); 
		} catch (Exception e) { 
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * A shorter array fills adid first, and the rest of clktime keeps its old bytes; for example,
	 * 6 input bytes change only the first two bytes of clktime.
	 */
	public void SetData(byte[] Data) {
		ByteArrayInputStream byteInputStream = new ByteArrayInputStream(Data);
		try {
			byteInputStream.read(adid);
			byteInputStream.read(clktime);
			
			byteInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void SetAdID(long inAdvID) {
		adid = ByteConvert.uintToBytes(inAdvID);
	}
	
	public void Setclktime(long inClkTime) {
		clktime = ByteConvert.uintToBytes(inClkTime);
	}	 
}

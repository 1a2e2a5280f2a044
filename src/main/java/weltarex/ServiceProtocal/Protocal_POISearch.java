/*
 * Packs and unpacks a POI search block. The block has a 12-byte fixed part (time, region code and
 * four one-byte fields, two of which give the POI name and region name lengths), followed by the
 * two name bodies. SetHeadData parses a byte array, and GetHeadData writes the same fields back in
 * the same order, so a parsed block can be serialised again unchanged.
 */
package weltarex.ServiceProtocal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class Protocal_POISearch {
	private byte[] time = new byte[4];
	private byte[] regioncode = new byte[4];
	private byte[] plen = new byte[1];
	private byte[] rlen = new byte[1];
	private byte[] count = new byte[1];
	private byte[] temp = new byte[1];
	private byte[] poiname = null;
	private byte[] regionname = null;

	public byte[] GetHeadData() {
		byte[] result = null;
		ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
		try {
			byteOutStream.write(time);
			byteOutStream.write(regioncode);
			byteOutStream.write(plen);
			byteOutStream.write(rlen);
			byteOutStream.write(count);
			byteOutStream.write(temp);
			// Before SetHeadData runs, both names are null, so only the 12 zero fixed bytes are
			// produced.
			if (poiname != null)
				byteOutStream.write(poiname);
			if (regionname != null)
				byteOutStream.write(regionname);
			result = byteOutStream.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void SetHeadData(byte[] headData) {
		ByteArrayInputStream byteInputStream = new ByteArrayInputStream(
				headData);
		try {
			byteInputStream.read(time);
			byteInputStream.read(regioncode);
			byteInputStream.read(plen);
			byteInputStream.read(rlen);
			byteInputStream.read(count);
			byteInputStream.read(temp);
			// plen and rlen must be read before the bodies because they set the body sizes.
			poiname = new byte[ByteConvert.bytesToInt(plen)];
			byteInputStream.read(poiname);
			regionname = new byte[ByteConvert.bytesToInt(rlen)];
			byteInputStream.read(regionname);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

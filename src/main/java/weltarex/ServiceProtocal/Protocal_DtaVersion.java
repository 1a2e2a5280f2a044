/*
 * Packs a 4-byte data-version entry: a 2-byte key, a version byte and one last byte. GetData
 * writes them and SetData reads them back in the same order.
 */
package weltarex.ServiceProtocal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

//数据版本结构
public class Protocal_DtaVersion {
	byte[] key = new byte[2];
	byte[] ver = new byte[1];
	/**
	 * No setter touches this byte, so it stays 0 unless SetData fills it.
	 */
	byte[] temp = new byte[1];

	public byte[] GetData() {
		byte[] result = null;
		ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
		try {
			byteOutStream.write(key);
			byteOutStream.write(ver);
			byteOutStream.write(temp);

			result = byteOutStream.toByteArray();
			byteOutStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void SetData(byte[] headData) {
		ByteArrayInputStream byteInputStream = new ByteArrayInputStream(headData);
		try {
			byteInputStream.read(key);
			byteInputStream.read(ver);
			byteInputStream.read(temp);

			byteInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void SetKey(int inkey) {
		key = ByteConvert.ushortToBytes(inkey);
	}

	public void Setver(int inVer) {
		// Only the low 8 bits are kept, so 257 is stored as 1.
		ver[0] =(byte) inVer;
	}
}

/*
 * Builds and parses a fixed 16-byte header made of a 4-byte marker, a 4-byte data length, a 2-byte
 * zip flag, a 2-byte state code and a 4-byte CRC32. GetData concatenates these in that order, and
 * SetData reads them back in the same order, so the two must stay in step. The constructor puts
 * "kz" into the marker. The typed getters and setters convert values through ByteConvert.
 */
package weltarex.ServiceProtocal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class Protocal_Head {
	private byte[] umsa = new byte[4];
	private byte[] dataLen = new byte[4];
	private byte[] isZip = new byte[2];
	private byte[] StateCode = new byte[2];
	private byte[] CRC32 = new byte[4];

	public Protocal_Head() {
		ByteConvert.StringTOByte("kz", umsa, 0, 2);
	}

	public byte[] GetData() {
		byte[] result = null;
		ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
		try {
			byteOutStream.write(umsa);
			byteOutStream.write(dataLen);
			byteOutStream.write(isZip);
			byteOutStream.write(StateCode);
			byteOutStream.write(CRC32);
			result = byteOutStream.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void SetData(InputStream inputDataStream) {
		try {
			inputDataStream.read(umsa);
			inputDataStream.read(dataLen);
			inputDataStream.read(isZip);
			inputDataStream.read(StateCode);
			inputDataStream.read(CRC32);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String GetUMSA() {
		return ByteConvert.byteToString(umsa, "UTF-8");
	}

	public int GetDataLen() {
		return ByteConvert.bytesToInt(dataLen);
	}

	public void SetDataLen(long indatalen) {
		dataLen = ByteConvert.uintToBytes(indatalen);
	}

	/**
	 * Only a stored value of exactly 1 counts as zipped; 0, 2 or any other value gives false.
	 */
	public boolean GetisZip() {
		int intZip = ByteConvert.bytesToUshort(isZip);
		if (intZip == 1)
			return true;
		else
			return false;

	}

	public void SetisZip(int in_isZip) {
		isZip = ByteConvert.ushortToBytes(in_isZip);
	}

	public void SetCRC32(long inCRC32) {
		CRC32 = ByteConvert.uintToBytes(inCRC32);

	}
}

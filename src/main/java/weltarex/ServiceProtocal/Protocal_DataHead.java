/*
 * Reads and writes an 8-byte header: a 4-byte data length, a 2-byte type and a 2-byte record
 * count, in that order in both directions. Getters and setters convert each field through
 * ByteConvert.
 */
package weltarex.ServiceProtocal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class Protocal_DataHead {
	private byte[] DataLen = new byte[4];
	private byte[] BusinesType = new byte[2];
	private byte[] RecordCount = new byte[2];

	public byte[] GetData() {
		byte[] result = null;
		ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
		try { 
			byteOutStream.write(DataLen);
			byteOutStream.write(BusinesType);
			byteOutStream.write(RecordCount);

			result = byteOutStream.toByteArray();
			byteOutStream.close(); 
		} catch (Exception e) { 
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Consumes only these 8 bytes and leaves the stream at whatever follows them; read errors are
	 * printed, and the fields keep whatever bytes they then hold.
	 */
	public void SetData(InputStream inputDataStream) {
		try {
			inputDataStream.read(DataLen);
			inputDataStream.read(BusinesType);
			inputDataStream.read(RecordCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public long GetDataLen() {
		return ByteConvert.bytesToUint(DataLen);
	}

	public void SetDataLen(long inLen) {
		DataLen = ByteConvert.uintToBytes(inLen);
	}

	public int GetBusinesType() {
		return ByteConvert.bytesToUshort(BusinesType);
	}

	public void SetBusinesType(int inType) {
		BusinesType=ByteConvert.ushortToBytes(inType);
	}
	
	public int GetRecordCount() {
		return ByteConvert.bytesToUshort(RecordCount);
	}

	public void SetRecordCount(int inCount) {
		RecordCount = ByteConvert.ushortToBytes(inCount);
	}

}

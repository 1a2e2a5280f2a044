/*
 * Callers append a data header, then exactly its records, in that order, and finally call
 * getPostPackData. The packer only joins bytes, so a len that differs from the records that
 * follow, or records appended before their header, give a packet that is read wrongly. The block
 * buffer is never cleared, so every later call includes all earlier appends.
 */
package weltarex.ServiceProtocal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

/**
 * Builds a request packet from data blocks: each block is a Protocal_DataHead (data length
 * counting its own 8 bytes, business type, record count) followed by its records, and the
 * blocks keep the order in which they were appended. getPostPackData puts a Protocal_Head
 * (CRC32 and length of the body) in front of them. All numbers are little-endian.
 * <p>
 * Event records (business type 103), one record of three parts:
 * <ul>
 * <li>ProtPosition, 24 bytes: region code 4, X 4, Y 4, Z 4 (map units), GPS speed 2,
 * direction 2, UTC time 4 (seconds since 1970).</li>
 * <li>ProtLocStatus, 8 bytes: GSM signal strength 1, spare 1, location area code 2, cell id
 * 4.</li>
 * <li>ProtEventInfo, 8 bytes then the description: event type 2, direction 1 (1 forward, 2
 * backward), source 1, description length 2, spare 2, description bytes.</li>
 * </ul>
 * ProtDataVer, 4 bytes: the layout of Protocal_DtaVersion (business type 2, version 1, spare
 * 1), the records of the global block (business type 500).
 */
public class ProtocalCommon {

	/**
	 * Holds every appended header and record in call order; getPostPackData reads it without
	 * emptying it.
	 */
	private ByteArrayOutputStream blocks = new ByteArrayOutputStream();

	private static void put(ByteArrayOutputStream out, byte[] b) {
		out.write(b, 0, b.length);
	}

	public static class ProtPosition {
		public long lRegionCode;
		public long lX;
		public long lY;
		public long lZ;
		public int unGpsSpeed;
		public int unDirection;
		/** milliseconds since 1970, as Location.getTime() gives them */
		public long ulUTCTime;

		public byte[] getByteData() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			put(out, ByteConvert.uintToBytes(lRegionCode));
			put(out, ByteConvert.uintToBytes(lX));
			put(out, ByteConvert.uintToBytes(lY));
			put(out, ByteConvert.uintToBytes(lZ));
			put(out, ByteConvert.ushortToBytes(unGpsSpeed));
			put(out, ByteConvert.ushortToBytes(unDirection));
			// Dividing by 1000 turns milliseconds into the seconds the field carries: for example,
			// 5500 ms becomes 5, and the remainder is dropped.
			put(out, ByteConvert.uintToBytes(ulUTCTime / 1000));
			return out.toByteArray();
		}
	}

	public static class ProtLocStatus {
		public byte ucGsmSigStrength;
		public int unLocationAreaCode;
		public int unCellId;

		public byte[] getByteData() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// write(int) keeps only the low 8 bits, and the zero after it fills the spare byte.
			out.write(ucGsmSigStrength);
			out.write(0);
			put(out, ByteConvert.ushortToBytes(unLocationAreaCode));
			put(out, ByteConvert.uintToBytes(unCellId));
			return out.toByteArray();
		}
	}

	public static class ProtEventInfo {
		public int unEvtType;
		public int unEvtDirection;
		public int unEvtSource;
		public byte[] szEvtDes;

		public byte[] getByteData() {
			// A null description is sent as an empty one, with a length field of 0.
			byte[] des = szEvtDes == null ? new byte[0] : szEvtDes;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			put(out, ByteConvert.ushortToBytes(unEvtType));
			out.write(unEvtDirection);
			out.write(unEvtSource);
			put(out, ByteConvert.ushortToBytes(des.length));
			// Two spare zero bytes keep the fixed part at 8 bytes, so a 6-byte description gives a
			// 14-byte record.
			put(out, new byte[2]);
			put(out, des);
			return out.toByteArray();
		}
	}

	public static class ProtDataVer {
		private Protocal_DtaVersion version = new Protocal_DtaVersion();

		public ProtDataVer(int code, int ver) {
			version.SetKey(code);
			version.Setver(ver);
		}

		public byte[] getByteData() {
			return version.GetData();
		}
	}

	/**
	 * Starts a block: len is the length of its records, the header adds its own 8 bytes.
	 */
	public void appendDataHeader(int type, int count, long len) {
		Protocal_DataHead head = new Protocal_DataHead();
		// The stored length counts the header too, so records totalling 38 bytes give 46.
		head.SetDataLen(len + 8);
		head.SetBusinesType(type);
		head.SetRecordCount(count);
		put(blocks, head.GetData());
	}

	public void appendData(byte[] data) {
		put(blocks, data);
	}

	/**
	 * The packet: Protocal_Head, then the blocks, gzipped when isZip is 1. The CRC32 and the
	 * length are those of the body as sent.
	 */
	public byte[] getPostPackData(int isZip) throws IOException {
		byte[] body = blocks.toByteArray();
		// Only 1 selects gzip. Any other value sends the blocks as they are, but that value is
		// still written into the head.
		if (isZip == 1) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(zipped);
			gzip.write(body);
			gzip.close();
			body = zipped.toByteArray();
		}
		// The checksum and length are taken after compression, so the receiver can check the bytes
		// before unpacking them.
		CRC32 crc = new CRC32();
		crc.update(body);
		Protocal_Head head = new Protocal_Head();
		head.SetCRC32(crc.getValue());
		head.SetDataLen(body.length);
		head.SetisZip(isZip);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		put(out, head.GetData());
		put(out, body);
		return out.toByteArray();
	}
}

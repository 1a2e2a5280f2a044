/*
 * Parses one entry of an update file list from a stream. The entry has a four-byte size, one-byte
 * lengths for name, path and key, one-byte file type and zip type, three more single bytes, and
 * then the key, name and path bodies. SetData must run before the getters, which return the file
 * type and decode the name and path as UTF-8.
 */
package weltarex.ServiceProtocal;

import java.io.DataInputStream;
import java.io.InputStream;

public class Protocal_Update_FileList {
	private byte[] size = new byte[4];
	private byte[] lenfile = new byte[1];
	private byte[] lenpath = new byte[1];
	private byte[] lenkey = new byte[1];
	private byte[] filetype = new byte[1];
	private byte[] ziptype = new byte[1];
	private byte[] temp1 = new byte[1];
	private byte[] temp2 = new byte[1];
	private byte[] temp3 = new byte[1];
	private byte[] filekey = null;
	private byte[] filename = null;
	private byte[] filepath = null;

	public void SetData(InputStream inputDataStream) {
		try {
			inputDataStream.read(size);
			inputDataStream.read(lenfile);
			inputDataStream.read(lenpath);
			inputDataStream.read(lenkey);
			inputDataStream.read(filetype);
			inputDataStream.read(ziptype);
			inputDataStream.read(temp1);
			inputDataStream.read(temp2);
			inputDataStream.read(temp3);
			// Bodies are read key, name, path, unlike the order of their length bytes (file, path,
			// key). Each length is one unsigned byte, 0 to 255.
			filekey = new byte[lenkey[0] & 0xFF];
			new DataInputStream(inputDataStream).readFully(filekey);
			filename = new byte[lenfile[0] & 0xFF];
			new DataInputStream(inputDataStream).readFully(filename);
			filepath = new byte[lenpath[0] & 0xFF];
			new DataInputStream(inputDataStream).readFully(filepath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The byte is signed, so a stored 0xFF comes back as -1 rather than 255, while values 0 to 127
	 * come back unchanged.
	 */
	public int GetFiletype() {
		return filetype[0];
	}

	public String GetFileName() {
		return ByteConvert.byteToString(filename, "UTF-8");
	}

	public String Getfilepath() {
		return ByteConvert.byteToString(filepath, "UTF-8");
	}
}

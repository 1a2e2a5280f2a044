/*
 * Collects a session number, two one-byte type codes and five strings through setters, and
 * serializes them with GetData. Each string setter stores the encoded bytes and its length byte
 * together, so the setters are what keep the header lengths and the body in step.
 */
package weltarex.ServiceProtocal;

import java.io.ByteArrayOutputStream;

/**
 * Twelve fixed bytes, then the appkey, uuid, rate, mode and system strings in that order, each
 * preceded in the header by its length byte.
 */
public class Protocal_Equipment {
	/**
	 * All fixed fields start as zero bytes, so any field left unset is sent as 0.
	 */
	byte[] session = new byte[4];
	byte[] ostype = new byte[1];
	byte[] apptype = new byte[1];

	byte[] lena = new byte[1];
	byte[] lenu = new byte[1];
	byte[] lenr = new byte[1];
	byte[] lenm = new byte[1];
	byte[] lens = new byte[1];
	byte[] temp = new byte[1];

	byte[] appkey = null;
	byte[] uuid = null;
	byte[] rate = null;
	byte[] mode = null;
	byte[] system = null;

	public byte[] GetData() {
		byte[] result = null;
		ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
		try {
			byteOutStream.write(session);
			byteOutStream.write(ostype);
			byteOutStream.write(apptype);

			byteOutStream.write(lena);
			byteOutStream.write(lenu);
			byteOutStream.write(lenr);
			byteOutStream.write(lenm);
			byteOutStream.write(lens);
			byteOutStream.write(temp);

			// Strings that were never set are left out of the body, and their length byte stays 0,
			// matching the gap.
			if (appkey != null)
				byteOutStream.write(appkey);
			if (uuid != null)
				byteOutStream.write(uuid);
			if (rate != null)
				byteOutStream.write(rate);
			if (mode != null)
				byteOutStream.write(mode);
			if (system != null)
				byteOutStream.write(system);
			result = byteOutStream.toByteArray();
			byteOutStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void Set_session(long in_session) {
		session = ByteConvert.uintToBytes(in_session);
	}

	public void Setostype(int in_ostype) {
		ostype[0] = (byte) in_ostype;
	}

	public void Setapptype(int in_apptype) {
		apptype[0] = (byte) in_apptype;
	}

	public void Setappkey(String in_appkey) {
		appkey = in_appkey.getBytes();
		// The length counts the encoded bytes, cut to 8 bits; 300 bytes give 44.
		lena[0] = (byte) appkey.length;
	}

	/**
	 * A null id is ignored, leaving any earlier uuid and its length in place; the other string
	 * setters have no such check and throw NullPointerException on null.
	 */
	public void Setuuid(String in_uuid_MacAddress) {
		if (in_uuid_MacAddress != null) {
			uuid = in_uuid_MacAddress.getBytes();
			lenu[0] = (byte) uuid.length;
		}
	}

	public void Set_rate(String in_rate) {
		rate = in_rate.getBytes();
		lenr[0] = (byte) rate.length;
	}

	/**
	 * Decodes as UTF-8, while Set_rate encodes with the platform default charset.
	 */
	public String Get_rate() {
		return ByteConvert.byteToString(rate, "UTF-8");
	}

	public void Set_mode(String in_mode) {
		mode = in_mode.getBytes();
		lenm[0] = (byte) mode.length;
	}

	public void Set_system(String in_system) {
		system = in_system.getBytes();
		lens[0] = (byte) system.length;
	}
}

/*
 * Builds the location record sent to the service as raw byte arrays. The record holds region code,
 * X, Y and Z at four bytes each, then three two-byte speed and direction fields, one byte each of
 * network status and satellite count, and four bytes each of UTC time, cell ID and user ID, 36
 * bytes in all. Each setter replaces a field with ByteConvert's encoding, and GetData joins all
 * twelve fields in declaration order. The speeds, direction, satellite count, cell ID and user ID
 * have no setter here, so they go out as zero bytes.
 */
package weltarex.ServiceProtocal;

import android.location.Location;

import java.io.ByteArrayOutputStream;

public class Protocal_Location {
	/**
	 * 行政区编号
	 */
	private byte[] regioncode = new byte[4];
	/**
	 * 用户经度乘以10^6
	 */
	private byte[] X = new byte[4];
	/**
	 * 用户纬度乘以10^6
	 */
	private byte[] Y = new byte[4];
	/**
	 * 用户海拔乘以10^6
	 */
	private byte[] Z = new byte[4];
	/**
	 * GPS测得的速度
	 */
	private byte[] gpsSpeed = new byte[2];
	/**
	 * 当前移动产生的平均速度
	 */
	private byte[] avgSpeed = new byte[2];
	/**
	 * 方向信息 1:北 2：东 4：南 8：西
	 */
	private byte[] Direction = new byte[2];
	/**
	 * 网络状态 0－未知，1－CellID可用，2－2G网络可用，3－3G网络可用 4－WIFI可用,CellID为WIFI的BSSID
	 */
	private byte[] netstatus = new byte[1];
	/**
	 * 卫星数目，未知为0
	 */
	private byte[] SataliteNum = new byte[1];
	/**
	 * UTC时间 格林尼治时间1970年1月1日0:0:0到当前的秒数
	 */
	private byte[] utctime = new byte[4];
	/**
	 * 基站ID
	 */
	private byte[] cellid = new byte[4];
	/**
	 * 用户信息，查询得到或注册得到
	 */
	private byte[] uid = new byte[4];

	public byte[] GetData() {
		byte[] result = null;
		ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
		try {
			byteOutStream.write(regioncode);
			byteOutStream.write(X);
			byteOutStream.write(Y);
			byteOutStream.write(Z);
			byteOutStream.write(gpsSpeed);
			byteOutStream.write(avgSpeed);
			byteOutStream.write(Direction);
			byteOutStream.write(netstatus);
			byteOutStream.write(SataliteNum);
			byteOutStream.write(utctime);
			byteOutStream.write(cellid);
			byteOutStream.write(uid);
			result = byteOutStream.toByteArray();
			byteOutStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void SetData(Location inLocation) {

	}

	public void SetX(long in_X) {
		X = ByteConvert.uintToBytes(in_X);
	}

	public void SetY(long in_Y) {
		Y = ByteConvert.uintToBytes(in_Y);
	}

	public void SetZ(long in_Z) {
		Z = ByteConvert.uintToBytes(in_Z);
	}

	public void SetRegioncode(long in_Regioncode) {
		regioncode = ByteConvert.uintToBytes(in_Regioncode);
	}

	public void Setutctime(long in_UCTIME) {
		utctime = ByteConvert.uintToBytes(in_UCTIME);
	}

	/**
	 * The cast keeps only the low eight bits, so 4 is sent as 4 and 260 would also be sent as 4.
	 */
	public void SetNetstatus(int in_Netstatus) {
		netstatus[0] = (byte) in_Netstatus;
	}
}

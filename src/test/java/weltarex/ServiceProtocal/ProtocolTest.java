/*
 * Checks the byte layout of packets and converters, the answers parsed from the road service,
 * upload error codes, the network position fix and the resending of event reports. Tests that send
 * real requests reach the service the device runs, and answering builds a request with fixed
 * answers for the error cases.
 */
package weltarex.ServiceProtocal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import org.apache.http.HttpEntity;
import org.junit.Test;
import weltarex.Android.ShareLib.NetWork_Request;
import weltarex.rtrc.config.AppConfig;
import weltarex.rtrc.main.IndexActivity;
import weltarex.rtrc.main.OnDevice;
import weltarex.rtrc.main.RTRCApp;

/** The service protocol, its layouts and its errors, and the network fix. */
public class ProtocolTest extends OnDevice {

	@Test
	public void byteConvertIsLittleEndian() {
		// 0x12345678 comes out lowest byte first. Four 0xFF bytes read as 4294967295 unsigned and
		// -1 signed, while a single byte of 200 stays 200.
		assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12 }, ByteConvert.uintToBytes(0x12345678L));
		assertEquals(0xFFFFFFFFL, ByteConvert.bytesToUint(new byte[] { -1, -1, -1, -1 }));
		assertEquals(-1, ByteConvert.bytesToInt(new byte[] { -1, -1, -1, -1 }));
		assertEquals(200, ByteConvert.bytesToInt(new byte[] { (byte) 200 }));
		assertEquals(0xABCD, ByteConvert.bytesToUshort(ByteConvert.ushortToBytes(0xABCD)));
		assertEquals(-2, ByteConvert.bytesToShort(new byte[] { -2, -1, 7 }));
		assertEquals("", ByteConvert.byteToString(null, "UTF-8"));
		byte[] tag = new byte[4];
		// Only len bytes are copied; the rest of tag keeps its zeros.
		ByteConvert.StringTOByte("kzxy", tag, 0, 2);
		assertArrayEquals(new byte[] { 'k', 'z', 0, 0 }, tag);
	}

	@Test
	public void eventPacketHasItsHeadCrcAndBlocksInOrder() throws Exception {
		ProtocalCommon.ProtPosition pos = new ProtocalCommon.ProtPosition();
		pos.lRegionCode = 440300;
		pos.lX = 410942520;
		pos.ulUTCTime = 1700000000123L;
		ProtocalCommon.ProtEventInfo evt = new ProtocalCommon.ProtEventInfo();
		evt.unEvtType = 3;
		evt.unEvtDirection = 2;
		evt.szEvtDes = "追尾".getBytes("UTF-8");
		byte[] posData = pos.getByteData();
		byte[] evtData = evt.getByteData();
		assertEquals(24, posData.length);
		assertEquals(8 + 6, evtData.length);

		ProtocalCommon comm = new ProtocalCommon();
		// The record lengths are 24 + 14 = 38. The header adds 8, giving the 46 checked at offset
		// 16.
		comm.appendDataHeader(103, 1, posData.length + evtData.length);
		comm.appendData(posData);
		comm.appendData(evtData);
		comm.appendDataHeader(500, 1, 4);
		comm.appendData(new ProtocalCommon.ProtDataVer(103, 1).getByteData());
		ByteBuffer packet = ByteBuffer.wrap(comm.getPostPackData(0)).order(ByteOrder.LITTLE_ENDIAN);

		// The packet head is 16 bytes, so the body starts at offset 16 and the first block's
		// records start at 24.
		int bodyLength = packet.capacity() - 16;
		assertEquals('k', packet.get(0));
		assertEquals(bodyLength, packet.getInt(4));
		CRC32 crc = new CRC32();
		crc.update(packet.array(), 16, bodyLength);
		// With isZip 0 the CRC covers the raw blocks. It is compared as an int because the head
		// keeps 32 bits.
		assertEquals((int) crc.getValue(), packet.getInt(12));
		assertEquals(8 + 24 + 14, packet.getInt(16));
		assertEquals(103, packet.getShort(20));
		assertEquals(440300, packet.getInt(24));
		assertEquals(410942520, packet.getInt(28));
		// Offset 44 is 24 + 20, the time field of the position. The event record starts at 48,
		// with its type at 48, direction at 50 and description length at 52.
		assertEquals(1700000000, packet.getInt(44));
		assertEquals(3, packet.getShort(48));
		assertEquals(2, packet.get(50));
		assertEquals(6, packet.getShort(52));
		// The second block starts after the first block's 46 bytes, so its type is at 62 + 4 and
		// its version record at 62 + 8.
		assertEquals(500, packet.getShort(16 + 46 + 4));
		assertEquals(103, packet.getShort(16 + 46 + 8));
	}

	@Test
	public void updateCheckFillsBothMapsOnlyForOlderVersions() throws Exception {
		ServerProtocal protocal = new ServerProtocal(new NetWork_Request());
		HashMap<String, String> info = new HashMap<>();
		HashMap<String, String> files = new HashMap<>();
		// Version 1 is older than the offered one, so both maps are filled. files holds each path
		// under its index and each name under fileName plus that index.
		protocal.GetUpdateInfo(1, info, files);
		assertTrue(info.get("Show").startsWith("实时路况 2.0"));
		assertEquals("http://kz.roadsvc.example/update", info.get("BasePath"));
		assertEquals(2, files.size());
		assertEquals("rtrc/2/RTRC.apk", files.get("0"));
		assertEquals("RTRC.apk", files.get("fileName0"));

		info.clear();
		files.clear();
		// For version 2 nothing is added.
		protocal.GetUpdateInfo(2, info, files);
		assertTrue(info.isEmpty() && files.isEmpty());
	}

	@Test
	public void updateFieldsLongerThan127BytesAreRead() throws Exception {
		// 33 + 150 = 183 characters, a length that a signed byte would read as -73.
		String url = "http://kz.roadsvc.example/update/" + "rtrc/".repeat(30);
		ByteArrayOutputStream mark = new ByteArrayOutputStream();
		mark.write(new byte[] { 0, 0, 0, 0, 2, 0, (byte) url.length(), 0 });
		mark.write((url + "v2").getBytes("UTF-8"));
		Protocal_UpdateMark updateMark = new Protocal_UpdateMark();
		updateMark.SetData(new ByteArrayInputStream(mark.toByteArray()));
		assertEquals(url, updateMark.GetUpdataFileBaseURL());
		assertEquals("v2", updateMark.GetUpdataInfoforShow());

		// 159 characters, again above 127.
		String name = "RTRC-" + "2".repeat(150) + ".apk";
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(new byte[] { 0, 0, 0, 0, (byte) name.length(), 6, 2, 1, 0, 0, 0, 0 });
		file.write(("k1" + name + "rtrc/2").getBytes("UTF-8"));
		Protocal_Update_FileList fileList = new Protocal_Update_FileList();
		fileList.SetData(new ByteArrayInputStream(file.toByteArray()));
		assertEquals(name, fileList.GetFileName());
		assertEquals("rtrc/2", fileList.Getfilepath());
	}

	@Test
	public void terminalLengthsCountTheBytesOfNonAsciiText() {
		Protocal_Equipment equipment = new Protocal_Equipment();
		equipment.Set_mode("华为 Mate");
		equipment.Set_system("安卓4.0");
		byte[] data = equipment.GetData();
		// Lengths count UTF-8 bytes: the model is 7 characters but 11 bytes, and the system is 5
		// characters but 9 bytes, after the 12-byte fixed part.
		assertEquals(11, data[9]);
		assertEquals(9, data[10]);
		assertEquals(12 + 11 + 9, data.length);
	}

	@Test
	public void urlConfigIsAnsweredWithoutTheTerminal() throws Exception {
		HashMap<String, String> urls = new HashMap<>();
		// A null terminal is accepted, and the URL under key 1 is still filled.
		new ServerProtocal(new NetWork_Request()).GetURLInfo(null, urls);
		assertEquals("http://kz.roadsvc.example/kzservice/agreement.html", urls.get("1"));
	}

	@Test
	public void regionCodeAndTextComeFromThePosition() {
		ServerProtocal protocal = new ServerProtocal(new NetWork_Request());
		// 407751840, 83264760 in map units are about 113.2644, 23.1291 degrees. Position 0, 0 has
		// no region.
		assertEquals("440100", protocal.Get_RegionCode(407751840, 83264760));
		assertTrue(protocal.Get_regionPIC_URL("440100", "480*800").endsWith(",广州市"));
		assertNull(protocal.Get_RegionCode(0, 0));
	}

	@Test
	public void networkFixComesFromAKnownCellOnly() {
		AppConfig config = ((RTRCApp) device.app).GetAppConfig();
		device.cell("46000", 9520, 3762);
		TimeZone zone = TimeZone.getDefault();
		// With the default zone switched, a time off by the zone's hours would fail the 60-second
		// check. The old zone is restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			Location fix = config.GetLocation();
			assertEquals(22.5431, fix.getLatitude(), 1e-6);
			assertEquals(114.0579, fix.getLongitude(), 1e-6);
			assertEquals(System.currentTimeMillis(), fix.getTime(), 60000);
		} finally {
			TimeZone.setDefault(zone);
		}
		device.cell("310260", 7710, 40513);
		assertEquals(22.5115, config.GetLocation().getLatitude(), 1e-6);
		device.cell("46000", 9520, 9999);
		// The same network code and area with an unknown cell id gives no fix.
		assertNull(config.GetLocation());
	}

	/** A request whose answers are given: null for no service. */
	private static NetWork_Request answering(byte[] post) {
		// Each SendPost gets a new stream over the same bytes, so repeated posts see the whole
		// answer.
		return new NetWork_Request() {
			@Override
			public InputStream SendGet(String url) {
				return null;
			}

			@Override
			public InputStream SendPost(String url, HttpEntity entity) {
				return post == null ? null : new ByteArrayInputStream(post);
			}
		};
	}

	@Test
	public void uploadSaysWhenThereIsNoServiceOrABadAnswer() {
		ProtocalCommon.ProtPosition pos = new ProtocalCommon.ProtPosition();
		ProtocalCommon.ProtLocStatus net = new ProtocalCommon.ProtLocStatus();
		ProtocalCommon.ProtEventInfo evt = new ProtocalCommon.ProtEventInfo();
		ServerProtocal none = new ServerProtocal(answering(null));
		// No answer marks the protocol unconnected and makes the upload give 0; a 3-byte answer
		// gives -3.
		assertFalse(none.NetworkIsconnected);
		assertEquals(0, none.uploadEvent(pos, net, evt));
		assertEquals(-3, new ServerProtocal(answering(new byte[3])).uploadEvent(pos, net, evt));
		List<String> posted = new ArrayList<>();
		NetWork_Request recording = new NetWork_Request() {
			@Override
			public InputStream SendPost(String url, HttpEntity entity) {
				posted.add(url);
				return super.SendPost(url, entity);
			}
		};
		// The override calls through to the real request, so the single posted URL can be checked.
		assertEquals(1, new ServerProtocal(recording).uploadEvent(pos, net, evt));
		assertEquals(List.of("http://kz.roadsvc.example/kzservice/service/event_kuser_up_upload.php"), posted);
	}

	@Test
	public void reportIsSentAgainWhileTheServiceDoesNotAnswer() throws Exception {
		AtomicInteger uploads = new AtomicInteger();
		// Port 0 picks any free port. Every request sent through the proxy port reaches this
		// socket and is answered with a 2-byte body.
		ServerSocket failing = new ServerSocket(0);
		new Thread(() -> {
			while (true) {
				try (Socket s = failing.accept()) {
					byte[] request = new byte[8192];
					String head = new String(request, 0, s.getInputStream().read(request), "ISO-8859-1");
					// the first upload gets no answer the app can use, the second succeeds
					boolean upload = head.contains("event_kuser_up_upload") && uploads.incrementAndGet() > 1;
					s.getOutputStream().write(("HTTP/1.1 " + (upload ? "200 OK" : "503 Busy")
							+ "\r\nContent-Length: 2\r\nConnection: close\r\n\r\n\1\0").getBytes("ISO-8859-1"));
				} catch (Exception e) {
					return;
				}
			}
		}).start();
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(failing.getLocalPort()));
		try {
			IndexActivity.BrokeNews(new ProtocalCommon.ProtPosition(), new ProtocalCommon.ProtLocStatus(),
					new ProtocalCommon.ProtEventInfo());
			device.waitFor(() -> uploads.get() == 2);
			// The sleep after the second upload shows that no further retry follows a success
			// within 5.5 seconds.
			Thread.sleep(5500);
			assertEquals(2, uploads.get());
		} finally {
			// The proxy port and the socket are restored even when an assertion fails.
			System.setProperty("http.proxyPort", port);
			failing.close();
		}
	}
}

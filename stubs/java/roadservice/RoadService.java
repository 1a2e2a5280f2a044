/*
 * Road service replacement (stubs/ of RTRC): a small stand-in for the road, ad, event, network
 * location and web-map services the app calls, which can't be had here. It listens on a local
 * port as an HTTP proxy (the JVM's http.proxyHost/https.proxyHost point the app at it; https
 * arrives as CONNECT and is answered with the build-time key in target/roadservice.jks) and
 * computes every answer from the request and its data file, stubs/roadservice/roadservice.json.
 */
package roadservice;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves one HTTP request per loopback connection: a CONNECT is acknowledged, the socket is
 * wrapped in server-side TLS built at first use from target/roadservice.jks, and the single
 * request inside gets an https origin. answer routes by the last path segment to the binary packet
 * handlers, the JSON handlers, solid-colour ad pictures or MapService, all computed from the
 * parsed data file. Packet writes little-endian answers as a 16-byte head carrying the body's
 * CRC32, then blocks each made of an 8-byte head and records, and Reader.blocks checks and splits
 * requests the same way. Events, ad clicks and positions received are appended to the shared
 * synchronized static lists.
 */
public class RoadService {
	static final String DIR = "stubs/roadservice/";

	/** Events received by the event service, in arrival order. */
	public static final List<JSONObject> EVENTS = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** Ad clicks received with ad requests: {adid, time}. */
	public static final List<JSONObject> CLICKS = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** Positions received with ad requests: {regioncode, x, y} (degrees times 10^6). */
	public static final List<JSONObject> POSITIONS = Collections.synchronizedList(new ArrayList<JSONObject>());

	private static ServerSocket server;
	private static final AtomicLong sessions = new AtomicLong();
	private final JSONObject data;
	private SSLContext tls;

	RoadService() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "roadservice.json")),
				StandardCharsets.UTF_8));
	}

	/** Made at the first https request, with the security providers of that time (Robolectric's). */
	private synchronized SSLContext tls() throws Exception {
		if (tls == null) {
			KeyStore keys = KeyStore.getInstance("JKS");
			char[] pass = "roadservice".toCharArray();
			try (InputStream in = new FileInputStream("target/roadservice.jks")) {
				keys.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, pass);
			tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
		}
		return tls;
	}

	/** Starts the service on the port once; a port already served by another start is left to it. */
	public static synchronized void start(int port) throws Exception {
		if (server != null) {
			return;
		}
		final RoadService service = new RoadService();
		try {
			server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (IOException alreadyServed) {
			System.out.println("road service: port " + port + " already served");
			return;
		}
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					new Thread(() -> service.serve(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		}, "road-service");
		accept.setDaemon(true);
		accept.start();
	}

	/** The port of the system property roadservice.port (the build's setting). */
	public static void start() throws Exception {
		start(Integer.parseInt(System.getProperty("roadservice.port", "18089")));
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args.length > 0 ? args[0] : "18089"));
		System.out.println("road service replacement: proxy on 127.0.0.1:" + server.getLocalPort());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- HTTP

	static final class Request {
		String method;
		URI uri;
		Map<String, String> query = new HashMap<>();
		byte[] body;
	}

	static final class Response {
		int status = 200;
		String type;
		byte[] body;

		Response(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			Request req = read(in, null);
			if (req == null) {
				return;
			}
			if ("CONNECT".equals(req.method)) {
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				String host = req.uri.getHost();
				try (SSLSocket ssl = (SSLSocket) tls().getSocketFactory().createSocket(s, host, s.getPort(), true)) {
					ssl.setUseClientMode(false);
					Request inner = read(ssl.getInputStream(), "https://" + host);
					if (inner != null) {
						write(ssl.getOutputStream(), answer(inner));
					}
				}
				return;
			}
			write(out, answer(req));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Request read(InputStream in, String origin) throws IOException {
		String line = readLine(in);
		if (line == null || line.isEmpty()) {
			return null;
		}
		String[] parts = line.split(" ");
		Request req = new Request();
		req.method = parts[0];
		int length = 0;
		String host = null;
		for (String h; (h = readLine(in)) != null && !h.isEmpty();) {
			int colon = h.indexOf(':');
			String name = h.substring(0, colon).trim().toLowerCase(Locale.ROOT);
			String value = h.substring(colon + 1).trim();
			if (name.equals("content-length")) {
				length = Integer.parseInt(value);
			} else if (name.equals("host")) {
				host = value;
			}
		}
		String target = parts[1];
		if (req.method.equals("CONNECT")) {
			target = "//" + target;
		} else if (target.startsWith("/")) {
			target = (origin != null ? origin : "http://" + host) + target;
		}
		req.uri = URI.create(target);
		if (req.uri.getRawQuery() != null) {
			for (String pair : req.uri.getRawQuery().split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					req.query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		req.body = in.readNBytes(length);
		return req;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n';) {
			if (c == -1) {
				return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private static void write(OutputStream out, Response r) throws IOException {
		String head = "HTTP/1.1 " + r.status + (r.status == 200 ? " OK" : " Not Found")
				+ "\r\nContent-Type: " + r.type + "\r\nContent-Length: " + r.body.length
				+ "\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(r.body);
		out.flush();
	}

	Response answer(Request req) throws Exception {
		String path = req.uri.getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		Response r;
		switch (name) {
		case "roadconfig.php":
			r = binary(config());
			break;
		case "roadapp_update_check.php":
			r = binary(update(Integer.parseInt(req.query.get("v"))));
			break;
		case "web_get_config_url.php":
			r = binary(urlConfig(req.body));
			break;
		case "web_get_advertisement.php":
			r = binary(advertisement(req.body));
			break;
		case "event_kuser_up_upload.php":
			r = binary(event(req.body));
			break;
		case "get_map_regioncodeex.php":
			r = json(regionCode(Long.parseLong(req.query.get("x")), Long.parseLong(req.query.get("y"))));
			break;
		case "web_get_logo.php":
			r = json(logo(req.query.get("regioncode"), req.query.get("rate")));
			break;
		case "json":
			r = json(networkLocation(new JSONObject(new String(req.body, StandardCharsets.UTF_8))));
			break;
		default:
			r = path.contains("/adpic/") ? picture(name) : MapService.answer(this, req, name);
		}
		System.out.println("road service: " + req.method + " " + req.uri + " -> " + r.status + " "
				+ r.body.length + " bytes");
		return r;
	}

	static Response binary(byte[] body) {
		return new Response("application/octet-stream", body);
	}

	static Response json(String text) {
		return new Response("application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static Response notFound() {
		Response r = new Response("text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		r.status = 404;
		return r;
	}

	JSONObject data() {
		return data;
	}

	// ---------------------------------------------------------------- binary protocol

	/** Little-endian packet writer. */
	static final class Packet {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Packet u8(int v) {
			out.write(v);
			return this;
		}

		Packet u16(int v) {
			return u8(v).u8(v >> 8);
		}

		Packet u32(long v) {
			return u16((int) v).u16((int) (v >> 16));
		}

		Packet bytes(byte[] b) {
			out.write(b, 0, b.length);
			return this;
		}

		/** A block: data head (length with its own 8 bytes, type, count) then the records. */
		Packet block(int type, int count, Packet records) {
			return u32(records.out.size() + 8).u16(type).u16(count).bytes(records.out.toByteArray());
		}

		/** The whole answer: the 16-byte head (tag, length, zip, state, CRC32) then this body. */
		byte[] packed() {
			byte[] body = out.toByteArray();
			CRC32 crc = new CRC32();
			crc.update(body);
			return new Packet().bytes("kz\0\0".getBytes(StandardCharsets.ISO_8859_1)).u32(body.length)
					.u16(0).u16(0).u32(crc.getValue()).bytes(body).out.toByteArray();
		}
	}

	/** Little-endian packet reader that checks the head and CRC32 of a request. */
	static final class Reader {
		final byte[] b;
		int pos;
		/** the record count of a block */
		int count;

		Reader(byte[] b, int pos) {
			this.b = b;
			this.pos = pos;
		}

		int u8() {
			return b[pos++] & 0xFF;
		}

		int u16() {
			return u8() | (u8() << 8);
		}

		long u32() {
			return (u16() | ((long) u16() << 16)) & 0xFFFFFFFFL;
		}

		byte[] bytes(int n) {
			byte[] r = java.util.Arrays.copyOfRange(b, pos, pos + n);
			pos += n;
			return r;
		}

		String text(int n) {
			return new String(bytes(n), StandardCharsets.UTF_8);
		}

		/** The blocks of a request packet by business type; throws when the packet is not sound. */
		static Map<Integer, Reader> blocks(byte[] packet) {
			if (packet.length < 16 || packet[0] != 'k' || packet[1] != 'z') {
				throw new IllegalArgumentException("no packet head");
			}
			Reader head = new Reader(packet, 4);
			long length = head.u32();
			int zip = head.u16();
			head.u16();
			long crc = head.u32();
			if (zip != 0 || length != packet.length - 16) {
				throw new IllegalArgumentException("packet length " + length + " for " + (packet.length - 16));
			}
			CRC32 check = new CRC32();
			check.update(packet, 16, packet.length - 16);
			if (check.getValue() != crc) {
				throw new IllegalArgumentException("CRC32 mismatch");
			}
			Map<Integer, Reader> blocks = new HashMap<>();
			Reader r = new Reader(packet, 16);
			while (r.pos < packet.length) {
				int start = r.pos;
				long len = r.u32();
				int type = r.u16();
				int count = r.u16();
				if (len < 8 || start + len > packet.length) {
					throw new IllegalArgumentException("block " + type + " length " + len);
				}
				Reader records = new Reader(java.util.Arrays.copyOfRange(packet, r.pos, (int) (start + len)), 0);
				records.count = count;
				blocks.put(type, records);
				r.pos = (int) (start + len);
			}
			return blocks;
		}
	}

	private byte[] config() throws Exception {
		JSONObject config = data.getJSONObject("config");
		Packet records = new Packet();
		String[] urls = { config.getString("base"), config.getJSONObject("webmap").toString() };
		for (int i = 0; i < urls.length; i++) {
			byte[] url = urls[i].getBytes(StandardCharsets.UTF_8);
			records.u16(url.length).u8(i + 1).u8(0).bytes(url);
		}
		return new Packet().block(1, urls.length, records).packed();
	}

	private byte[] update(int version) throws Exception {
		JSONObject update = data.getJSONObject("update");
		Packet mark = new Packet();
		Packet files = new Packet();
		int fileCount = 0;
		boolean newer = version < update.getInt("version");
		if (newer) {
			byte[] url = update.getString("base").getBytes(StandardCharsets.UTF_8);
			byte[] show = update.getString("show").getBytes(StandardCharsets.UTF_8);
			mark.u32(System.currentTimeMillis() / 1000).u16(show.length).u8(url.length).u8(0).bytes(url).bytes(show);
			JSONArray list = update.getJSONArray("files");
			for (fileCount = 0; fileCount < list.length(); fileCount++) {
				JSONObject f = list.getJSONObject(fileCount);
				byte[] fileName = f.getString("name").getBytes(StandardCharsets.UTF_8);
				byte[] filePath = f.getString("path").getBytes(StandardCharsets.UTF_8);
				byte[] key = Integer.toHexString(f.getString("name").hashCode()).getBytes(StandardCharsets.UTF_8);
				files.u32(0).u8(fileName.length).u8(filePath.length).u8(key.length).u8(f.getInt("type"))
						.u8(0).u8(0).u8(0).u8(0).bytes(key).bytes(fileName).bytes(filePath);
			}
		}
		return new Packet().block(2, newer ? 1 : 0, mark).block(3, fileCount, files).packed();
	}

	private byte[] urlConfig(byte[] request) throws Exception {
		Map<Integer, Reader> blocks = Reader.blocks(request);
		long session = blocks.containsKey(292) ? new Equipment(blocks.get(292)).session : 0;
		JSONObject urls = data.getJSONObject("urls");
		Packet records = new Packet();
		int count = 0;
		for (java.util.Iterator<String> it = urls.keys(); it.hasNext();) {
			String type = it.next();
			byte[] url = urls.getString(type).getBytes(StandardCharsets.UTF_8);
			records.u32(++count).u32(session).u16(url.length).u16(Integer.parseInt(type)).bytes(url);
		}
		return new Packet().block(4, count, records).packed();
	}

	/** The terminal block (292) of a request. */
	static final class Equipment {
		long session;
		int osType;
		int appType;
		String imei;

		Equipment(Reader r) {
			session = r.u32();
			osType = r.u8();
			appType = r.u8();
			int lenKey = r.u8();
			int lenUuid = r.u8();
			r.pos += 4;
			r.pos += lenKey;
			imei = r.text(lenUuid);
		}
	}

	private byte[] advertisement(byte[] request) throws Exception {
		Map<Integer, Reader> blocks = Reader.blocks(request);
		Equipment equipment = new Equipment(blocks.get(292));
		Reader clicks = blocks.get(294);
		for (int i = 0; clicks != null && i < clicks.count; i++) {
			CLICKS.add(new JSONObject().put("adid", clicks.u32()).put("time", clicks.u32()));
		}
		String region = "";
		Reader positions = blocks.get(295);
		for (int i = 0; positions != null && i < positions.count; i++) {
			long code = positions.u32();
			long x = positions.u32();
			long y = positions.u32();
			positions.pos += 24;
			POSITIONS.add(new JSONObject().put("regioncode", code).put("x", x).put("y", y));
			JSONObject r = regionAt(x / 1e6, y / 1e6);
			region = code != 0 ? String.valueOf(code) : r == null ? "" : r.getString("code");
		}
		String base = data.getJSONObject("config").getString("base");
		Packet ads = new Packet();
		int count = 0;
		JSONArray list = data.getJSONArray("ads");
		for (int i = 0; i < list.length(); i++) {
			JSONObject ad = list.getJSONObject(i);
			JSONArray regions = ad.getJSONArray("regions");
			boolean shown = regions.length() == 0;
			for (int j = 0; j < regions.length(); j++) {
				shown |= regions.getString(j).equals(region);
			}
			if (!shown) {
				continue;
			}
			byte[] url = (base + "/adpic/" + ad.getInt("id") + ".png").getBytes(StandardCharsets.UTF_8);
			byte[] target = ad.getString("target").getBytes(StandardCharsets.UTF_8);
			ads.u32(ad.getInt("id")).u32(0).u16(url.length).u16(target.length).u8(1).u8(0).u8(0).u8(0)
					.bytes(url).bytes(target);
			count++;
		}
		long session = equipment.session != 0 ? equipment.session : sessions.incrementAndGet();
		return new Packet().block(5, 1, new Packet().u32(session)).block(6, count, ads).packed();
	}

	/** Keeps a sound event and answers 1; a packet that isn't sound gets -2 (don't send it again). */
	private byte[] event(byte[] request) throws Exception {
		try {
			Map<Integer, Reader> blocks = Reader.blocks(request);
			Reader versions = blocks.get(500);
			Reader r = blocks.get(103);
			if (versions == null || r == null || r.count != 1 || versions.u16() != 103) {
				throw new IllegalArgumentException("no event block");
			}
			JSONObject e = new JSONObject();
			e.put("regioncode", r.u32()).put("x", r.u32()).put("y", r.u32()).put("z", r.u32());
			e.put("speed", r.u16()).put("direction", r.u16()).put("utc", r.u32());
			e.put("signal", r.u8());
			r.u8();
			e.put("lac", r.u16()).put("cellid", r.u32());
			e.put("type", r.u16()).put("evtdirection", r.u8()).put("source", r.u8());
			int desLength = r.u16();
			r.u16();
			e.put("description", r.text(desLength));
			if (r.pos != r.b.length) {
				throw new IllegalArgumentException("event length");
			}
			EVENTS.add(e);
			System.out.println("road service: event received " + e);
			return new Packet().u16(1).out.toByteArray();
		} catch (RuntimeException e) {
			System.out.println("road service: event refused: " + e);
			return new Packet().u16(-2).out.toByteArray();
		}
	}

	// ---------------------------------------------------------------- regions and location

	JSONObject regionAt(double lon, double lat) throws Exception {
		JSONArray regions = data.getJSONArray("regions");
		for (int i = 0; i < regions.length(); i++) {
			JSONArray box = regions.getJSONObject(i).getJSONArray("box");
			if (lon >= box.getDouble(0) && lat >= box.getDouble(1) && lon <= box.getDouble(2)
					&& lat <= box.getDouble(3)) {
				return regions.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject region(String code) throws Exception {
		JSONArray regions = data.getJSONArray("regions");
		for (int i = 0; i < regions.length(); i++) {
			if (regions.getJSONObject(i).getString("code").equals(code)) {
				return regions.getJSONObject(i);
			}
		}
		return null;
	}

	/** x, y in map units (degrees times 3,600,000). */
	private String regionCode(long x, long y) throws Exception {
		JSONObject r = regionAt(x / 3600000.0, y / 3600000.0);
		return r == null ? "{\"error\":\"no region\"}" : new JSONObject().put("regioncode", r.getString("code")).toString();
	}

	private String logo(String code, String rate) throws Exception {
		JSONObject r = region(code);
		if (r == null) {
			return "{\"error\":\"no region\"}";
		}
		String base = data.getJSONObject("config").getString("base");
		return new JSONObject().put("logo", base + "/logo/" + code + "_" + rate + ".png")
				.put("text", "[\"" + r.getString("province") + "," + r.getString("name") + "\"]").toString();
	}

	/** The mean of the known towers' places; {} when none is known. */
	private String networkLocation(JSONObject request) throws Exception {
		double lat = 0, lon = 0, accuracy = Double.MAX_VALUE;
		int known = 0;
		JSONArray towers = request.optJSONArray("cell_towers");
		JSONArray cells = data.getJSONArray("cells");
		for (int i = 0; towers != null && i < towers.length(); i++) {
			JSONObject t = towers.getJSONObject(i);
			for (int j = 0; j < cells.length(); j++) {
				JSONObject c = cells.getJSONObject(j);
				if (c.getInt("mcc") == t.optInt("mobile_country_code") && c.getInt("mnc") == t.optInt("mobile_network_code")
						&& c.getInt("lac") == t.optInt("location_area_code") && c.getInt("cid") == t.optInt("cell_id")) {
					lat += c.getDouble("lat");
					lon += c.getDouble("lon");
					accuracy = Math.min(accuracy, c.getDouble("accuracy"));
					known++;
				}
			}
		}
		JSONArray wifiTowers = request.optJSONArray("wifi_towers");
		JSONArray wifi = data.getJSONArray("wifi");
		for (int i = 0; wifiTowers != null && i < wifiTowers.length(); i++) {
			for (int j = 0; j < wifi.length(); j++) {
				JSONObject w = wifi.getJSONObject(j);
				if (w.getString("mac").equalsIgnoreCase(wifiTowers.getJSONObject(i).optString("mac_address"))) {
					lat += w.getDouble("lat");
					lon += w.getDouble("lon");
					accuracy = Math.min(accuracy, w.getDouble("accuracy"));
					known++;
				}
			}
		}
		if (known == 0) {
			return "{}";
		}
		return String.format(Locale.ROOT, "{\"location\":{\"latitude\":%.6f,\"longitude\":%.6f,\"accuracy\":%.1f}}",
				lat / known, lon / known, accuracy);
	}

	// ---------------------------------------------------------------- pictures

	/** A banner or logo picture: one solid colour. */
	static byte[] picture(String color, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(Color.decode(color));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	Response picture(String name) throws Exception {
		JSONArray ads = data.getJSONArray("ads");
		for (int i = 0; i < ads.length(); i++) {
			if ((ads.getJSONObject(i).getInt("id") + ".png").equals(name)) {
				return new Response("image/png", picture(ads.getJSONObject(i).getString("color"), 480, 80));
			}
		}
		return notFound();
	}
}

/*
 * Copies index.html with a harness placed before its first script and loads it in a headless
 * browser whose traffic goes through a proxy to the road service. It then reads the calls the page
 * made to the app from the dumped DOM. The harness defines the app object: getServiceUrl returns
 * the webmap settings, and every other app method records its arguments. The road, search and
 * condition results are compared with the service's own data file.
 */
package weltarex.rtrc.main;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * index.html in headless Chromium with the road service's map service, driven as IndexActivity
 * does. (On the device only to share the other tests' road service.)
 */
public class MapPageTest extends OnDevice {

	@Test
	public void pageAnswersTheAppFromTheMapService() throws Exception {
		JSONObject data = new JSONObject(new String(
				Files.readAllBytes(Paths.get("stubs/roadservice/roadservice.json")), UTF_8));
		String webmap = data.getJSONObject("config").getJSONObject("webmap").toString();
		// javatojs records each call as a JSON array line [name, args...] in <pre id="calls">
		String harness = "<pre id='calls'></pre><script>\n"
				+ "function record(name) { return function () { document.getElementById('calls').appendChild(\n"
				+ "  document.createTextNode(JSON.stringify([name].concat([].slice.call(arguments))) + '\\n')); }; }\n"
				+ "window.javatojs = { getServiceUrl: function () { return " + JSONObject.quote(webmap) + "; } };\n"
				+ "['openAlert', 'LoadRoadMessOk', 'GetRoad', 'stopLocation', 'ShowRoadConditions', 'GetSearchData',"
				+ " 'DoubleClickCityCenter'].forEach(function (n) { javatojs[n] = record(n); });\n"
				+ "addEventListener('load', function () {\n"
				+ "  MapLoad(410942380, 81391943); setCenter(410942520, 81392040, 'heartbeat.png');\n"
				+ "  getRoadInfo(410942520, 81392040); LoadRoadMess(); searchPOIKen('深圳');\n"
				+ "  var t = setInterval(function () { var m = document.querySelector('.road');\n"
				+ "    if (m) { clearInterval(t); record('center')(map.getCenter().x, map.getCenter().y);\n"
				+ "      m.dispatchEvent(new MouseEvent('click', { bubbles: true })); } }, 100);\n"
				+ "});\n</script>\n";
		String page = new String(Files.readAllBytes(Paths.get("src/main/assets/index.html")), UTF_8);
		// The harness goes before the page's first script so that javatojs exists when those
		// scripts run.
		int at = page.indexOf("<script");
		Path html = Paths.get("target/mappage/index.html").toAbsolutePath();
		Files.createDirectories(html.getParent());
		Files.write(html, (page.substring(0, at) + harness + page.substring(at)).getBytes(UTF_8));

		Path profile = Files.createTempDirectory("mappage");
		File dom = html.resolveSibling("dom.html").toFile();
		// The virtual time budget lets page timers, such as the 100 ms poll for the road marker,
		// run before the DOM is dumped. The proxy port defaults to 18089.
		Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu",
				"--disable-quic", "--no-first-run", "--disable-background-networking", "--disable-component-update",
				"--disable-sync", "--user-data-dir=" + profile,
				"--proxy-server=127.0.0.1:" + System.getProperty("roadservice.port", "18089"),
				"--virtual-time-budget=8000", "--dump-dom", html.toUri().toString())
				.redirectOutput(dom).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		boolean ended = chromium.waitFor(90, TimeUnit.SECONDS);
		// Killing the process after the wait also ends a run that timed out; the result is
		// asserted only after cleanup.
		chromium.destroyForcibly();
		// Reverse path order deletes children before their directories.
		Files.walk(profile).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
		assertTrue("chromium did not end", ended);

		// the calls by name, the last of each
		String out = new String(Files.readAllBytes(dom.toPath()), UTF_8);
		int pre = out.indexOf("<pre id=\"calls\">");
		assertTrue("no calls recorded:\n" + out, pre >= 0);
		String text = out.substring(out.indexOf('>', pre) + 1, out.indexOf("</pre>", pre))
				.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
		Map<String, JSONArray> calls = new HashMap<>();
		for (String line : text.trim().split("\n")) {
			// An empty line becomes [""] so the parse never fails. Later calls overwrite earlier
			// ones of the same name.
			JSONArray call = new JSONArray(line.isEmpty() ? "[\"\"]" : line);
			calls.put(call.getString(0), call);
		}
		for (String name : new String[] { "GetRoad", "LoadRoadMessOk", "GetSearchData", "ShowRoadConditions" }) {
			assertTrue(name + " not called:\n" + text, calls.containsKey(name));
		}
		// The center is recorded before the click, so it shows setCenter's point, not MapLoad's.
		assertEquals("[\"center\",410942520,81392040]", calls.get("center").toString());
		assertEquals("龙岗大道", calls.get("GetRoad").getString(1));
		String found = calls.get("GetSearchData").getString(1);
		assertTrue(found, new JSONArray(found).toString().contains("深圳北站"));
		assertFalse(found, found.contains("广州塔"));

		JSONObject shown = new JSONObject(calls.get("ShowRoadConditions").getString(1));
		JSONObject record = null;
		for (int i = 0; i < data.getJSONArray("conditions").length(); i++) {
			JSONObject r = data.getJSONArray("conditions").getJSONObject(i);
			// The last record with the shown key is taken.
			record = r.getString("k").equals(shown.getString("k")) ? r : record;
		}
		assertNotNull(shown.toString(), record);
		// Each field is compared as text, so a number and its string form count as equal.
		for (String f : new String[] { "en", "rdn", "tn", "ls", "le", "m", "k", "t" }) {
			assertEquals(f, String.valueOf(record.get(f)), String.valueOf(shown.get(f)));
		}
	}
}

/*
 * Drives the map screen through the Device helper: each test starts IndexActivity and then checks
 * what the app does. That covers the javascript: calls the app gives its WebView page, the toasts
 * and dialogs it shows, and the location button's background after fixes, taps and the page's own
 * callbacks through its javatojs bridge. OnDevice supplies the Device and the running road
 * service, and it clears the map SDK fix, so every test begins with no fix and no screens.
 */
package weltarex.rtrc.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;

import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The map screen, locating and the page's callbacks. */
public class MapScreenTest extends OnDevice {

	@After
	public void answerThePoll() throws Exception {
		device.page("LoadRoadMessOk");
	}

	private void openMap() {
		device.start(new Intent(device.app, IndexActivity.class));
	}

	/**
	 * Gives the drawable resource the button's background was created from, so a test can tell
	 * which location image is showing.
	 */
	private int background(String id) {
		return shadowOf(((Button) device.view(id)).getBackground()).getCreatedFromResId();
	}

	/**
	 * Counts exact matches only, so a call with other arguments is not counted.
	 */
	private long count(String call) {
		return device.pageCalls().stream().filter(call::equals).count();
	}

	@Test
	public void mapLoadsPollsRoadConditionsZoomsAndAsksBeforeExit() throws Exception {
		openMap();
		List<String> calls = device.pageCalls();
		assertEquals("file:///android_asset/index.html", calls.get(0));
		assertTrue(calls.contains("javascript:MapLoad(410942380,81391943);"));
		// Two LoadRoadMess calls show the poll repeats while the page has not answered.
		device.waitFor(() -> count("javascript:LoadRoadMess();") >= 2);
		device.page("LoadRoadMessOk");
		assertEquals("路况获取成功", ShadowToast.getTextOfLatestToast());
		// After LoadRoadMessOk the count must stay the same over 5.5 s of device time, so an
		// answer ends the poll.
		long polls = count("javascript:LoadRoadMess();");
		device.waitSeconds(5.5);
		assertEquals(polls, count("javascript:LoadRoadMess();"));

		device.click("btnUp");
		device.click("btnDown");
		calls = device.pageCalls();
		// Each zoom button first sets isOnButton on the page and then zooms, so the last four
		// calls come in these pairs.
		assertEquals(List.of("javascript:isOnButton=true;", "javascript:map.zoomIn();",
				"javascript:isOnButton=true;", "javascript:map.zoomOut();"),
				calls.subList(calls.size() - 4, calls.size()));

		device.back();
		// Back only raises the exit dialog; the screen must not be finishing while the dialog is
		// unanswered.
		assertEquals("是否确定退出?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(device.activity().isFinishing());
		// a quick release reaches the map before the dialog takes the keys
		device.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		device.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(device.activity().isFinishing());
	}

	@Test
	public void locatesByNetworkThenFollowsByGps() throws Exception {
		device.cell("46000", 9520, 3761);
		openMap();
		device.waitFor(() -> device.pageCalls().contains("javascript:getRoadInfo(410942520,81392040);"));
		assertTrue(device.pageCalls().contains("javascript:setCenter(410942520,81392040,'heartbeat.png');"));
		// Half a second of device time passes before the button is expected to show the scan
		// image.
		device.waitSeconds(0.5);
		assertEquals(R.drawable.r_720x1280_ibtn_index_location_scan, background("btnLocation"));

		// Map coordinates here are degrees times 3,600,000: 114.0579 × 3,600,000 = 410608440 and
		// 22.5431 × 3,600,000 = 81155160, the values expected in setCenter and setGPSCenter.
		device.gps(114.0579, 22.5431, 100);
		device.click("btnLocation");
		device.waitFor(() -> background("btnLocation") == R.drawable.r_720x1280_ibtn_index_location_gps);
		assertTrue(device.pageCalls().contains("javascript:setCenter(410608440,81155160,'3.png');"));
		device.waitFor(() -> device.pageCalls().contains("javascript:setGPSCenter(410608440,81155160,'3.png');"));

		// The button goes back to the scan image as soon as the page stops locating, with no wait.
		device.page("stopLocation");
		assertEquals(R.drawable.r_720x1280_ibtn_index_location_scan, background("btnLocation"));
	}

	@Test
	public void followsTheMapSdkFixWhenTheNetworkHasNone() throws Exception {
		openMap();
		// Here 113.2644 × 3,600,000 = 407751840 and 23.1291 × 3,600,000 = 83264760, the
		// getRoadInfo arguments expected after the tap.
		device.networkFix(113.2644, 23.1291);
		device.click("btnLocation");
		device.waitFor(() -> background("btnLocation") == R.drawable.r_720x1280_ibtn_index_location_notgps);
		assertTrue(device.pageCalls().contains("javascript:getRoadInfo(407751840,83264760);"));
	}

	@Test
	public void saysSoWhenThereIsNoPosition() {
		openMap();
		device.waitFor(() -> ShadowToast.showedToast("暂时无法获取当前位置"));
		// With no cell and no fix, the map must never be centred.
		assertFalse(device.pageCalls().stream().anyMatch(c -> c.startsWith("javascript:setCenter")));
	}

	@Test
	public void pageCallbacksCentreOnACityAndShowAlerts() throws Exception {
		openMap();
		device.page("DoubleClickCityCenter", "440300");
		assertTrue(device.pageCalls().contains(
				"javascript:map.setCenter(new Weltarex.CLDPoint(410608440,81155160));"));
		device.page("DoubleClickCityCenter", "999999");
		// The unknown code 999999 adds no second CLDPoint call.
		assertEquals(1, device.pageCalls().stream().filter(c -> c.contains("CLDPoint")).count());

		device.page("openAlert", "提示", "路况服务暂不可用");
		assertEquals("路况服务暂不可用", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}

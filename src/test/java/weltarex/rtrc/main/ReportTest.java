/*
 * Reports a road event from the map. The test puts the needed pieces in place: a fix, a road name
 * from the page, a locating tap and the answer to the poll. Only then does the report button open
 * BrokeNewsActivity, and the filled form must reach RoadService.EVENTS.
 */
package weltarex.rtrc.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import roadservice.RoadService;

/** Reporting a road event. */
public class ReportTest extends OnDevice {
	@Test
	public void aReportArrivesWithItsTypeDirectionDescriptionAndRegion() throws Exception {
		device.start(new Intent(device.app, IndexActivity.class));
		device.waitFor(() -> ShadowToast.showedToast("暂时无法获取当前位置"));
		device.networkFix(114.1507, 22.6089);
		// With only the fix, a tap turns the button to its focused image but opens nothing.
		device.click("btnBl");
		Button report = (Button) device.view("btnBl");
		assertEquals(R.drawable.r_720x1280_btn_index_bl_foc, shadowOf(report.getBackground()).getCreatedFromResId());
		device.page("GetRoad", "龙岗大道");
		// Even with a road name the tap stays on the map. Only after the locating tap below is the
		// button waited on to become clickable.
		device.click("btnBl");
		assertTrue(device.activity() instanceof IndexActivity);
		device.click("btnLocation");
		device.waitFor(() -> report.isClickable());
		device.page("stopLocation");
		device.page("LoadRoadMessOk");

		device.click("btnBl");
		assertTrue(device.activity() instanceof BrokeNewsActivity);
		assertEquals("龙岗大道", ((TextView) device.view("nameText")).getText().toString());
		device.click("rd_accident");
		device.click("r01");
		device.type("moreinfoEdit", "前方两车追尾");
		// EVENTS is shared by every test of the class, so its size before the tap marks where this
		// report lands.
		int before = RoadService.EVENTS.size();
		device.click("btnBl");
		device.waitFor(() -> RoadService.EVENTS.size() > before);
		device.waitFor(() -> device.activity() instanceof IndexActivity);
		assertTrue(ShadowToast.showedToast("报料已提交"));

		JSONObject event = RoadService.EVENTS.get(before);
		// The choices rd_accident and r01 arrive as type 3 and evtdirection 2.
		assertEquals(3, event.getInt("type"));
		assertEquals(2, event.getInt("evtdirection"));
		assertEquals(2, event.getInt("source"));
		assertEquals("前方两车追尾", event.getString("description"));
		assertEquals(440300, event.getLong("regioncode"));
		// The network fix times 3,600,000: 114.1507 × 3,600,000 = 410942520 and 22.6089 ×
		// 3,600,000 = 81392040.
		assertEquals(410942520, event.getLong("x"));
		assertEquals(81392040, event.getLong("y"));
	}

	@Test
	public void theDescriptionStopsAtOneHundredCharacters() {
		device.start(new Intent(device.app, BrokeNewsActivity.class).putExtra("roadName", "深南大道"));
		device.type("moreinfoEdit", "路".repeat(99));
		// At 99 characters the counter reads 99/100 and no warning is shown.
		assertEquals("99/100", ((TextView) device.view("word_num_text")).getText().toString());
		assertFalse(ShadowToast.showedToast("已超过文字输入上限"));
		// Typed one character at a time, the 100th is kept and the 101st is refused with the
		// toast.
		device.type("moreinfoEdit", "路路");
		assertEquals(100, ((EditText) device.view("moreinfoEdit")).getText().length());
		assertTrue(ShadowToast.showedToast("已超过文字输入上限"));
	}
}

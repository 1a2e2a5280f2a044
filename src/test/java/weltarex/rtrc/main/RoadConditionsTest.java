/*
 * Opens road-condition details from the map page with one fixed record and follows the ads held in
 * the app's AppConfig. Before each test it waits for two ads, then opens the map and answers its
 * poll. Every test therefore starts on the map with ads ready.
 */
package weltarex.rtrc.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.TimeZone;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import roadservice.RoadService;
import weltarex.ServiceProtocal.Protocal_AdveInfo;
import weltarex.rtrc.config.AppConfig;

/** Road-condition details with sharing, and the ads. */
public class RoadConditionsTest extends OnDevice {
	/**
	 * A record as the page passes it. The empty le must show as "--", and k 123456789 shows in
	 * three groups of three.
	 */
	private static final String RECORD = "{\"en\":\"交通事故\",\"rdn\":\"深南大道\",\"tn\":\"华强路口\",\"ls\":\"上步路\","
			+ "\"le\":\"\",\"m\":\"两车追尾\",\"k\":\"123456789\",\"t\":10}";
	private AppConfig config;

	@Before
	public void openMap() throws Exception {
		config = ((RTRCApp) device.app).GetAppConfig();
		// The ad list fills in the background after start; the map opens only once both ads are
		// in.
		device.waitFor(() -> config.m_AdveInfoList.size() == 2);
		device.start(new Intent(device.app, IndexActivity.class));
		device.page("LoadRoadMessOk");
	}

	private String text(String id) {
		return ((TextView) device.view(id)).getText().toString();
	}

	@Test
	public void detailsShowTheRecordAndShareIt() throws Exception {
		device.page("ShowRoadConditions", RECORD);
		assertTrue(device.activity() instanceof RoadConditionsActivity);
		assertEquals("交通事故", text("txtEn"));
		assertEquals("深南大道", text("txtRdn"));
		assertEquals("上步路", text("txtLs"));
		assertEquals("--", text("txtLe"));
		assertEquals("123" + "456" + "789", text("txtK1") + text("txtK2") + text("txtK3"));
		assertEquals(R.drawable.r_720x1280_road_accident,
				shadowOf(((ImageView) device.view("imgRodePic")).getDrawable()).getCreatedFromResId());

		device.click("btnShare");
		// Sharing is handed out as a chooser, so the text to share is on the inner intent under
		// EXTRA_INTENT.
		Intent share = device.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("#示例路况#深南大道华强路口。起点：上步路,K码：123 456 789。http://map.example ",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void adsShowAndAClickReachesTheAdServiceWithTheNextRequest() throws Exception {
		ImageView mapAd = (ImageView) device.view("imgAdvg");
		// Each ad view gets its Protocal_AdveInfo as its tag once the ad is shown.
		device.waitFor(() -> mapAd.getTag() != null);
		assertEquals(480, mapAd.getDrawable().getIntrinsicWidth());

		device.page("ShowRoadConditions", RECORD);
		ImageView ad = (ImageView) device.view("imgAdvgRoad");
		device.waitFor(() -> ad.getTag() != null);
		long id = ((Protocal_AdveInfo) ad.getTag()).GetAdvID();
		TimeZone zone = TimeZone.getDefault();
		// The click runs with the default zone set to Asia/Shanghai; the finally block puts the
		// old zone back so other tests keep theirs.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			device.click("imgAdvgRoad");
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals(((Protocal_AdveInfo) ad.getTag()).GetAdvUrlTarget(),
				device.outside.get(0).getData().toString());
		// The click opens the ad's target and is kept in m_AdveClick until the next update.
		assertEquals(1, config.m_AdveClick.size());

		int clicks = RoadService.CLICKS.size();
		// The update sends the kept click and must empty the list.
		config.UpdateAdvInfo();
		assertEquals(0, config.m_AdveClick.size());
		JSONObject click = RoadService.CLICKS.get(clicks);
		assertEquals(id, click.getLong("adid"));
		// With a third argument, assertEquals compares as doubles with a tolerance of 60 s on the
		// epoch-seconds time.
		assertEquals(System.currentTimeMillis() / 1000, click.getLong("time"), 60);
		JSONObject position = RoadService.POSITIONS.get(RoadService.POSITIONS.size() - 1);
		// The L keeps this in long, since 410942380 × 10 = 4109423800 overflows int; ÷ 36 gives
		// 114150661.
		assertEquals(410942380L * 10 / 36, position.getLong("x"));
		assertNotNull(config.AdvSwitch(1));
	}

	@Test
	public void closedScreensStopTheirAdTimers() throws Exception {
		ImageView mapAd = (ImageView) device.view("imgAdvg");
		device.page("ShowRoadConditions", RECORD);
		ImageView roadAd = (ImageView) device.view("imgAdvgRoad");
		device.waitFor(() -> mapAd.getTag() != null && roadAd.getTag() != null);
		// With both screens destroyed, only a timer still running could set a tag again, so 16 s
		// of waiting must leave both tags null.
		device.close();
		mapAd.setTag(null);
		roadAd.setTag(null);
		device.waitSeconds(16);
		assertNull(mapAd.getTag());
		assertNull(roadAd.getTag());
	}
}

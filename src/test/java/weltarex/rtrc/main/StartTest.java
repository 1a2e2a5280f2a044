/*
 * Follows the app from its launcher activity: the hints screen, then the tips pager on first run
 * or the map on later runs, and the hints info page. Each test replaces OnDevice's device with one
 * from Device.launch, and closeScreens then closes that one.
 */
package weltarex.rtrc.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ImageView;

import host.Device;
import host.PageWebView;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

/** The start screen, the tips and the hints page. */
public class StartTest extends OnDevice {

	/**
	 * The resource the indicator image was created from shows which tips page is current.
	 */
	private int indicator(String id) {
		return shadowOf(((ImageView) device.view(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void firstRunShowsTipsThenTheMap() throws Exception {
		device = Device.launch();
		assertTrue(device.activity() instanceof SpecialHintsActivity);
		device.click("btnOk");
		assertTrue(device.activity() instanceof TipsActivity);
		// The tips screen is told to go on to IndexActivity.
		assertEquals("IndexActivity", device.activity().getIntent().getStringExtra("tag"));

		device.click("imageView3");
		assertEquals(R.drawable.page_indicator_foc, indicator("imageView3"));
		assertEquals(R.drawable.page_indicator_nor, indicator("imageView1"));
		// A positive dx swipes right, from the third page back to the second. From there, one left
		// swipe reaches the third page and the next leaves the tips for the map.
		device.swipe("viewPager", 200);
		assertEquals(R.drawable.page_indicator_foc, indicator("imageView2"));
		device.swipe("viewPager", -200);
		device.swipe("viewPager", -200);
		assertTrue(device.activity() instanceof IndexActivity);
		device.page("LoadRoadMessOk");
	}

	@Test
	public void laterRunsOpenTheMapAndExitCloses() throws Exception {
		device = Device.launch();
		// The flag is written after launch but before OK. With it false, the OK tap skips the
		// tips.
		device.app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
				.putBoolean("flagFirst", false).commit();
		device.click("btnOk");
		assertTrue(device.activity() instanceof IndexActivity);
		device.page("LoadRoadMessOk");

		device = Device.launch();
		// After a second launch, Exit must leave no screen at all.
		device.click("btnExit");
		assertNull(device.activity());
	}

	@Test
	public void hintsInfoLoadsTheAgreementOrTheShippedPage() {
		device = Device.launch();
		RTRCApp app = (RTRCApp) device.app;
		// ProtocalURL is filled after start; the test waits for it before opening hints info.
		device.waitFor(() -> app.GetAppConfig().ProtocalURL.length() > 0);
		device.click("txthints6");
		assertTrue(device.activity() instanceof SpecialHintsInfoActivity);
		assertEquals("http://kz.roadsvc.example/kzservice/agreement.html",
				((PageWebView) Shadow.extract(device.webView())).getLastLoadedUrl());
		device.click("btnHintsBack");

		// With the URL emptied, the shipped asset page loads instead.
		app.GetAppConfig().ProtocalURL = "";
		device.click("txthints6");
		assertEquals("file:///android_asset/specialhints.html",
				((PageWebView) Shadow.extract(device.webView())).getLastLoadedUrl());
	}
}

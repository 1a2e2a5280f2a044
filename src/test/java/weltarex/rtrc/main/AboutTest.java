/*
 * Drives the About screen on the device after the background settings load. Waiting for
 * NAVIONE_LinkURL ensures that the link the update button opens has arrived. setRegionInfo with a
 * fixed position supplies the region shown in the title.
 */
package weltarex.rtrc.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.widget.TextView;

import org.junit.Test;
import weltarex.rtrc.config.AppConfig;

/** About, with the service's map number, region and link, and help. */
public class AboutTest extends OnDevice {

	/**
	 * Gives the shown text of the view with that id name.
	 */
	private String text(String id) {
		return ((TextView) device.view(id)).getText().toString();
	}

	@Test
	public void aboutShowsVersionMapNumberAndRegionOpensTheLinkAndHelp() throws Exception {
		AppConfig config = ((RTRCApp) device.app).GetAppConfig();
		device.waitFor(() -> config.NAVIONE_LinkURL.length() > 0);
		Location here = new Location("network");
		here.setLongitude(114.0579);
		here.setLatitude(22.5431);
		config.setRegionInfo(here);
		device.start(new Intent(device.app, IndexActivity.class));
		device.page("LoadRoadMessOk");

		device.click("btnAbout");
		assertEquals("1.0", text("txtVersionInfo"));
		assertEquals("粤S(2012)001号", text("txtMapNOInfo"));
		assertEquals("深圳市\n示例导航科技股份有限公司", text("txtMessTitleInfo"));
		device.click("btnUpdate");
		assertEquals("http://www.navimaker.example/navione/", device.outside.get(0).getData().toString());

		device.click("btnHelp");
		assertEquals("AboutActivity", device.activity().getIntent().getStringExtra("tag"));
		// From help, the image and a swipe lead back to the About screen, which the tag checked
		// above names.
		device.click("imageView3");
		device.swipe("viewPager", -200);
		assertTrue(device.activity() instanceof AboutActivity);
	}
}

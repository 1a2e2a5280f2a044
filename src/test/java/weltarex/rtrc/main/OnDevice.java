/*
 * Base of the screen tests. It starts the road service once per class and gives each test a fresh
 * Device, since JUnit makes a new instance per test. It closes that Device's screens afterwards.
 */
package weltarex.rtrc.main;

import host.Device;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import roadservice.RoadService;

/** The app on the device with the road service replacement running; its screens close after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class OnDevice {
	protected Device device = new Device();

	@BeforeClass
	public static void services() throws Exception {
		RoadService.start();
	}

	/** The map SDK's last fix is kept in a static field; no test starts with one. */
	@Before
	public void noMapSdkFix() {
		IndexActivity.baiduLocation = null;
	}

	@After
	public void closeScreens() {
		// Runs after the subclasses' @After methods, which may still need the page.
		device.close();
	}
}

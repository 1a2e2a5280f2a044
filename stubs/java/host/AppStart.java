/*
 * Host stand-in (stubs/ of RTRC): the start command. It starts the road service replacement,
 * launches the app's launcher activity under Robolectric and prints what the screen shows, then
 * does the actions of the system property "actions" (separated by ";"; see README), printing
 * the screen after each.
 */
package host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import roadservice.RoadService;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@BeforeClass
	public static void services() throws Exception {
		RoadService.start();
	}

	@Test
	public void run() throws Exception {
		Device device = Device.launch();
		System.out.print(device.screen());
		String actions = System.getProperty("actions", "");
		for (String action : actions.split(";")) {
			if (!action.trim().isEmpty()) {
				System.out.println("\n> " + action.trim());
				device.act(action);
				System.out.print(device.screen());
			}
		}
	}
}

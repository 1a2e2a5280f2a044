/*
 * Checks KLD_PhoneManager against Robolectric shadows. Each case overwrites the connectivity or
 * wifi state, then builds a new manager that reads it, so an assertion sees only the state its own
 * case wrote.
 */
package weltarex.rtrc.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import weltarex.Android.ShareLib.KLD_PhoneManager;
import weltarex.Android.ShareLib.KLD_PhoneManager.ENUM_NetWork_TYPE;

/** The phone manager's reading of the connection and the wifi signal. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * The info is always available; only its state and its APN extra info vary.
	 */
	private static NetworkInfo network(int type, boolean connected, String apn) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(info).setExtraInfo(apn);
		return info;
	}

	/**
	 * Both entries are written on every call, so no case sees the previous case's networks. Mobile
	 * counts as connected only when an APN is given.
	 */
	private ENUM_NetWork_TYPE connectionWith(boolean wifi, String apn) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, wifi, null));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				network(ConnectivityManager.TYPE_MOBILE, apn != null, apn));
		return new KLD_PhoneManager(app).GetNetworkConnType();
	}

	@Test
	public void apnsMapToConnectionTypes() {
		assertEquals(ENUM_NetWork_TYPE.NT_GPRS_WAP, connectionWith(false, "cmwap"));
		assertEquals(1, KLD_PhoneManager.isWap(ENUM_NetWork_TYPE.NT_GPRS_WAP));
		// The APN " UniNet ", padded and mixed in case, must still give NT_UNI_NET.
		assertEquals(ENUM_NetWork_TYPE.NT_UNI_NET, connectionWith(false, " UniNet "));
		assertEquals(0, KLD_PhoneManager.isWap(ENUM_NetWork_TYPE.NT_UNI_NET));
		assertEquals(ENUM_NetWork_TYPE.NT_CT_NET, connectionWith(false, "ctc"));
		// An empty APN on a connected mobile network is expected to read as NT_WIFI, not NT_OTHER.
		assertEquals(ENUM_NetWork_TYPE.NT_WIFI, connectionWith(false, ""));
		assertEquals(ENUM_NetWork_TYPE.NT_OTHER, connectionWith(false, "example.apn"));
		// A connected wifi network wins over a connected wap APN.
		assertEquals(ENUM_NetWork_TYPE.NT_WIFI, connectionWith(true, "cmwap"));
		assertEquals(ENUM_NetWork_TYPE.NT_UNKNOWN, connectionWith(false, null));
		// After the last case neither network is connected, so a fresh manager must report no
		// connection.
		assertFalse(new KLD_PhoneManager(app).IsConnectNetWork());
	}

	private int rssiOf(int dbm, String bssid) {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setRssi(dbm);
		shadowOf(info).setBSSID(bssid);
		shadowOf(wifi).setConnectionInfo(info);
		return new KLD_PhoneManager(app).getWifiRssi();
	}

	@Test
	public void wifiSignalMapsOntoZeroToHundred() {
		assertEquals(50, rssiOf(-72, "02:00:00:00:00:01"));
		// The scale starts just above -100 dBm: -100 reads 0, -99 reads 1, and -45 already reads
		// the top value, 100.
		assertEquals(1, rssiOf(-99, "02:00:00:00:00:01"));
		assertEquals(0, rssiOf(-100, "02:00:00:00:00:01"));
		assertEquals(100, rssiOf(-45, "02:00:00:00:00:01"));
		// With no BSSID the reading is 0 whatever the dBm.
		assertEquals(0, rssiOf(-60, null));
	}
}

/*
 * Stand-in for the map SDK's location part (stubs/ of RTRC): not the vendor's SDK, only the
 * members the app calls, handing on to Android's network location provider.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** Hands the network provider's fixes on to the listeners while the manager is started. */
public class MapLocationManager {
	boolean started = false;
	private LocationManager mLocationManager;
	private Map<LocationListener, android.location.LocationListener> mListeners =
			new HashMap<LocationListener, android.location.LocationListener>();

	MapLocationManager(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestLocationUpdates(final LocationListener listener) {
		android.location.LocationListener forward = new android.location.LocationListener() {
			public void onLocationChanged(Location location) {
				if (started) {
					listener.onLocationChanged(location);
				}
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
		removeUpdates(listener);
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, forward);
		mListeners.put(listener, forward);
	}

	public void removeUpdates(LocationListener listener) {
		android.location.LocationListener forward = mListeners.remove(listener);
		if (forward != null) {
			mLocationManager.removeUpdates(forward);
		}
	}
}

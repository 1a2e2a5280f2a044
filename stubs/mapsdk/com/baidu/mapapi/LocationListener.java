/*
 * Stand-in for the map SDK's location part (stubs/ of RTRC): not the vendor's SDK, only the
 * members the app calls, handing on to Android's network location provider.
 */
package com.baidu.mapapi;

import android.location.Location;

/** Receives the fixes of MapLocationManager. */
public interface LocationListener {
	void onLocationChanged(Location location);
}

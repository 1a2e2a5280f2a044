/*
 * Stand-in for the map SDK's location part (stubs/ of RTRC): not the vendor's SDK, only the
 * members the app calls, handing on to Android's network location provider.
 */
package com.baidu.mapapi;

import android.app.Application;

/** The SDK's entry: init with a key, then start and stop the location delivery. */
public class BMapManager {
	private MapLocationManager mLocationManager;

	public BMapManager(Application app) {
		mLocationManager = new MapLocationManager(app);
	}

	/** No key check stands in here: the stand-in needs none. */
	public boolean init(String strKey, Object generalListener) {
		// The listener argument is never called here, while the SDK reports network and key-check
		// errors to it.
		return true;
	}

	public boolean start() {
		mLocationManager.started = true;
		return true;
	}

	public boolean stop() {
		mLocationManager.started = false;
		return true;
	}

	public MapLocationManager getLocationManager() {
		return mLocationManager;
	}
}

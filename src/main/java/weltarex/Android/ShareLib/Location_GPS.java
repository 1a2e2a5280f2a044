/*
 * Wraps the GPS location provider: OpenGps registers NMEA, status and location listeners, and the
 * location listener stores every fix in Curr_Location, which GetLocation returns. CloseGps removes
 * the same three listeners, and turning the provider off in system settings calls it
 * automatically. GPS_Opened tracks whether the listeners are registered.
 */
package weltarex.Android.ShareLib;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class Location_GPS {
	/**
	 * Static, so the most recently constructed instance's context is the one held for every
	 * instance.
	 */
	private static Context mContext = null;
	private LocationManager GPS_locatManager = null;
	private long mNMinTime = 20000; // ms
	private long MAX_AGPSUPDATE_DELAY = 1000*60;//agps 更新的间隔
	private boolean mIsAGpsMonitorThreadRunning = false;
	private Thread mAGpsMonitorThread = null;
	private long mAGpsMonitorCounter = 30;
	private long mLocLastUpdateTime = 0;
	private long mMinTime = 1000; //最小更新时间,单位: ms
	private static final int MIN_LOCUPDATE_INTERVAL = 1000; // 单位ms
	private float mMinDistance = 0; //0m,每次位置移动时也更新位置（不管时间间隔）
	private String mLocationProvider;
	public boolean GPS_Opened = false;
	public Location Curr_Location = null;
	/*
	 * 构造函数
	 */
	public Location_GPS(Context c) {
		// With a null context the manager stays null, so OpenGps and CloseGps later fail inside
		// their catch and return false.
		if( c != null )
		{
			mContext = c;
			GPS_locatManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		}
	}
	

	/*
	 * 打开GPS定位
	 * 
	 * @return 成功返回true
	 */
	public boolean OpenGps() {
		try {
			mLocationProvider = LocationManager.GPS_PROVIDER;
			/* 设置NMEA监听器 */
			GPS_locatManager.addNmeaListener(mNmeaListener);
			/* 设置状态监听器 */
			GPS_locatManager.addGpsStatusListener(mGPSStatusListener);
			/* 开始定位 */
			GPS_locatManager.requestLocationUpdates(mLocationProvider, mMinTime,mMinDistance,mLocationListener);

			// Set only after all three registrations succeed; if any step throws, the flag keeps
			// its previous value.
			GPS_Opened = true;
		} catch (Exception e) {

			e.printStackTrace();

			return false;
		}

		return true;
	}

	
	/*
	 * 关闭GPS定位
	 * 
	 * @return 成功返回true
	 */
	public boolean CloseGps() {
		try {
			GPS_locatManager.removeNmeaListener(mNmeaListener);
			GPS_locatManager.removeGpsStatusListener(mGPSStatusListener);
			GPS_locatManager.removeUpdates(mLocationListener);

			// Clearing the provider and the flag happens only if every removal succeeded.
			mLocationProvider = null;
			GPS_Opened = false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	private GpsStatus.NmeaListener mNmeaListener = new GpsStatus.NmeaListener() {
		public void onNmeaReceived(long timestamp, String nmea) {
		}
	};

	private GpsStatus.Listener mGPSStatusListener = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event) {
		}
	};

	private LocationListener mLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Keeps only the latest fix; earlier ones are discarded.
			Curr_Location = location;
		}

		public void onProviderDisabled(String provider) {
			// Turning GPS off in the settings unregisters everything, so OpenGps must be called
			// again once it is turned back on.
			CloseGps();
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	public Location GetLocation() {
		// Returns null until the first fix arrives or SetLocation is called, and after that the
		// last stored value, even after CloseGps.
		return Curr_Location;
	}	

	public void SetLocation(Location in_Location) {
		// Lets a caller replace the stored fix, for example with a network location, until the
		// next GPS update overwrites it.
		Curr_Location = in_Location;
	}
}

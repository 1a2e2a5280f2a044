/*
 * Collects device, SIM, cell, storage and network facts for the rest of the library through
 * Android system services fetched once in the constructor. The constructor also reads the IMEI
 * once, so getImeiNum only copies that cached value. GetNetworkConnType classifies the active
 * connection by transport and mobile APN name. IsConnectNetWork and Get_Proxy build on that
 * result, and Get_Proxy returns a proxy only for the WAP-style types that isWap accepts. The
 * byte-array getters copy ASCII text into a buffer the caller supplies, and the other getters fall
 * back to "unknown" or 0 when data is missing.
 */
package weltarex.Android.ShareLib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.NeighboringCellInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpHost;

public class KLD_PhoneManager {

	/**
	 * Result set of GetNetworkConnType: NT_UNKNOWN means no connected Wi-Fi or mobile link, or the
	 * lookup threw, while NT_OTHER means a connected mobile link whose APN matched none of the
	 * known names.
	 */
	public enum ENUM_NetWork_TYPE {
		NT_ETHERNET,/*以太网*/
		NT_WIFI, /*wifi*/
		NT_CT_WAP, /*cdma*/
		NT_CT_NET, /*电信gprs*/
		NT_UNI_WAP, /*联通wap*/
		NT_UNI_NET, /*联通net*/
		NT_UNI_3G_WAP, /*联通3g wap*/
		NT_UNI_3G_NET, /*联通3g net*/
		NT_TD_3G_WAP, /*td wap*/
		NT_TD_3G_NET, /*td net*/
		NT_GPRS_NET,  /*网络GPRS*/
		NT_GPRS_WAP,  /*WAP GPRS*/
		NT_OTHER,
		NT_UNKNOWN,
	};
	
	
	/**
	 * Default returned by getSimState when there is no telephony manager; it matches the
	 * platform's zero value for an unknown SIM state.
	 */
	private final static int SIM_STATE_UNKNOWN = 0;

	private TelephonyManager mTelephonyManager = null;
	private ConnectivityManager mConnectivityManager = null;
	private WifiManager mWifiManager = null;
	private String mSdcardpath = null;
	private Context mContext = null;
	private int mSignalStrength = 0;
	/**
	 * Filled once at construction and never refreshed; it stays null on an emulator or when the
	 * platform has no device ID.
	 */
	private String mImeiNum = null;

	/*
	 * 构造函数
	 */
	public KLD_PhoneManager(Context c) {
		mContext = c;
        mTelephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        mConnectivityManager = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
    	mWifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
		IntentFilter Intentfilter = new IntentFilter();
		Intentfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);		
    	
		// The device ID is not read on the emulator models that isEmulator recognises.
		if( KLD_PhoneManager.isEmulator() == false )			
		{
			mImeiNum = mTelephonyManager.getDeviceId();
		}
	}
	
	public static boolean isEmulator(){
		   // Exact, case-sensitive match on the build model, so any other emulator image counts as
		   // a real device here.
		   return Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk");
	}

	/*
	 * 获得手机IMEI号
	 */
		public int getImeiNum( byte[] sImei  ) {
			try {
				byte[] StrData = null;			
				if( mImeiNum != null )
				{		
					// Spaces are removed before encoding, so the number of bytes copied can be
					// smaller than the length of the raw ID.
					StrData = mImeiNum.replace(" ", "").getBytes("ASCII");	
				}
				else /*返回为null 时使用空串 */
					StrData = "".replace(" ", "").getBytes("ASCII");		    	 	
				// The caller's buffer must hold at least StrData.length bytes or arraycopy throws,
				// which is not caught here. No terminator is written, so bytes past the copied
				// length keep their old values; a null ID copies nothing and still returns 0.
				System.arraycopy(StrData, 0, sImei,0,StrData.length);			
				return 0;
			}
			 catch  (UnsupportedEncodingException e) {
				e.printStackTrace();
				return -1;
			}			
	}

	/*
	 * 获得手机所用运营商
	 */
	public String getSimOperator() {
		String sSimOperator = "unknown";
		if (mTelephonyManager != null) {
			// Returns the platform string as it is, which is usually the MCC followed by the MNC,
			// or an empty string when no SIM is ready.
			sSimOperator = mTelephonyManager.getSimOperator();
		}
		return sSimOperator;
	}

	/*
	 * 获得手机分辨率
	 */

	public String Get_ScreenRate()
	{
		 WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		 DisplayMetrics dm = new DisplayMetrics();
		 wm.getDefaultDisplay().getMetrics(dm);
		 int screenWidth = dm.widthPixels;
		 int screenHeigh = dm.heightPixels;
		 // Width and height in pixels joined by "*", for example "480*800"; the order follows the
		 // current display orientation.
		 return screenWidth + "*" + screenHeigh;
	}
	
	
	/*
	 * 获得手机IMSI号
	 */
	public String getImsi() {
		String sImsi = "unknown";
		if (mTelephonyManager != null) {
			// The subscriber ID is null when there is no SIM or the SIM is not ready, so "unknown"
			// also stands for those cases.
			sImsi = mTelephonyManager.getSubscriberId();
			if (sImsi == null) {
				sImsi = "unknown";
			}
		}
		return sImsi;
	}

	/*
	 * 获得手机型号
	 */
	public String getPhoneModel() {
		String sPhoneModel = android.os.Build.MODEL;
		if (sPhoneModel == null)
			sPhoneModel = "unknown";
		return sPhoneModel;
	}

	/*
	 * 获得操作系统版本
	 */
	public String getOSVersion() {
		String mVersion = Build.VERSION.RELEASE;
		if (mVersion == null)
			mVersion = "unknown";
		return mVersion;
	}

	/*
	 * 获得手机序列号
	 */
	public int getSimSerialNumber(byte[] sSimSerialNumber) {
		int  IsSuccess = 0;
		if (mTelephonyManager != null) {
			try {
				String sSerial = mTelephonyManager.getSimSerialNumber();
				if (sSerial == null) {
					sSerial = "";
				}
				byte[] StrData = sSerial
						.replace(" ", "").getBytes("ASCII");
				// Same copy rules as getImeiNum: the buffer must be large enough, no terminator is
				// written, and a missing serial copies zero bytes.
				System.arraycopy(StrData, 0, sSimSerialNumber, 0,
						StrData.length);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			// -1 is reported only when the telephony service was unavailable at construction.
			IsSuccess = -1;
		}
		return IsSuccess;
	}

	/*
	 * 获得手机SIM卡状态 卡状态： SIM_STATE_ABSENT SIM卡状态为未就绪 SIM_STATE_NETWORK_LOCKED
	 * SIM卡状态为被网络PIN锁住，需要network pukcode来解锁 SIM_STATE_PIN_REQUIRED SIM卡状态为锁定，需要
	 * SIM pin码来解锁 SIM_STATE_PUK_REQUIRED SIM卡状态为锁定，需要 SIM puk码来解锁
	 * SIM_STATE_READY SIM卡状态就绪 SIM_STATE_UNKNOWN
	 * 本机不支持SIM卡或者 不知道SIM卡状态,常量值为0.具体值参见
	 * TelephonyManager.java
	 */
	public int getSimState() {
		int iSimiCardState = SIM_STATE_UNKNOWN;
		if (mTelephonyManager != null) {
			iSimiCardState = mTelephonyManager.getSimState();
		}
		return iSimiCardState;
	}

	/*
	 * 获取存储路径：SD卡已挂载时为SD卡路径，否则为缓存目录
	 */

	public String Get_PhonePath()
	{
		String PATH = null;
		// The mount check picks the branch: the SD-card path when external storage is mounted,
		// otherwise the app cache directory with a separator appended.
		final boolean externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(externalStorageAvailable == true)
		{
			PATH = Get_SDCardPath();
		}
		else
	    {
			 PATH = mContext.getCacheDir().getAbsolutePath() + File.separator;
	    }
		return PATH;
	}
	
	public String Get_SDCardPath() {
		String SDPATH = "";		
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			SDPATH = Environment.getExternalStorageDirectory() + "";
		}
		else
		{
			SDPATH = Environment.getExternalStorageDirectory().toString();
		}
		return SDPATH;
	}

	public boolean IsConnectNetWork() {
		// Only NT_UNKNOWN counts as offline, so a mobile link with an unrecognised APN (NT_OTHER)
		// still counts as connected.
		if( ENUM_NetWork_TYPE.NT_UNKNOWN == GetNetworkConnType() )
		{
			return false;
		}
		return true;
	}

	public HttpHost Get_Proxy() {
		HttpHost result = null;
		// The emulator check comes first, so on the emulator the system proxy is never consulted.
		if( KLD_PhoneManager.isEmulator() == false && 1 == isWap(GetNetworkConnType() ) )
		{
			String  mstrProxyHost = Proxy.getDefaultHost();
			int  mnProxyPort = Proxy.getDefaultPort();
			// Both the host and a non-zero port are needed; otherwise null means "connect
			// directly".
			if(mstrProxyHost != null && mnProxyPort != 0){
				result = new HttpHost(mstrProxyHost, mnProxyPort );
			}
		}

		return result;
	}
	
	public ENUM_NetWork_TYPE GetNetworkConnType(){
        try
        {
    		if( mConnectivityManager != null )
    		{
    	        // Wi-Fi is checked first, so when Wi-Fi and mobile are both up, the result is
    	        // NT_WIFI.
    	        NetworkInfo info = mConnectivityManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
    	        if( info != null && info.getState() == NetworkInfo.State.CONNECTED )
    	        { 
    	            return ENUM_NetWork_TYPE.NT_WIFI;
    	        } 

    	        info = mConnectivityManager.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
    	        if( info != null && info.getState() == NetworkInfo.State.CONNECTED )
    	        {
    	        	// For a mobile network, the extra info carries the APN name; each comparison
    	        	// below trims it and ignores case, so " CMWAP " matches "cmwap".
    	        	String apn = info.getExtraInfo();
    	        	if( apn == null || apn.equals("") || apn.equals(" ") )
    	        	{
    	        		return ENUM_NetWork_TYPE.NT_WIFI;
    	        	}
    	        	else if( apn.trim().equalsIgnoreCase("internet") )
    	        	{
      					return ENUM_NetWork_TYPE.NT_ETHERNET;
    	        	}
    	        	else if( apn.trim().equalsIgnoreCase("cmnet") ) 
    	        	{
      					return ENUM_NetWork_TYPE.NT_GPRS_NET;
    	        	}
      				else if( apn.trim().equalsIgnoreCase("cmwap") ) 
      				{
      					return ENUM_NetWork_TYPE.NT_GPRS_WAP;
      				}
    	        	else if( apn.trim().equalsIgnoreCase("cmnet") ) 
    	        	{
      					return ENUM_NetWork_TYPE.NT_TD_3G_NET;
    	        	}
      				else if( apn.trim().equalsIgnoreCase("cmwap") ) 
      				{
      					return ENUM_NetWork_TYPE.NT_TD_3G_WAP;
      				}
      				else if( apn.trim().equalsIgnoreCase("uninet") ) 
      				{
      					return ENUM_NetWork_TYPE.NT_UNI_NET;
      				}
      				else if( apn.trim().equalsIgnoreCase("uniwap") )
      				{
      					return ENUM_NetWork_TYPE.NT_UNI_WAP;
      				}
      				else if( apn.trim().equalsIgnoreCase("3gnet") ) 
      				{
      					return ENUM_NetWork_TYPE.NT_UNI_3G_NET;
      				}
      				else if( apn.trim().equalsIgnoreCase("3gwap") ) 
      				{
      					return ENUM_NetWork_TYPE.NT_UNI_3G_WAP;
      				}
    	        	else if( apn.trim().equalsIgnoreCase("ctnet") || apn.trim().equalsIgnoreCase("ctc") ) 
      				{
      					return ENUM_NetWork_TYPE.NT_CT_NET;
      				}
      				else if( apn.trim().equalsIgnoreCase("ctwap") ) 
      				{
      					return ENUM_NetWork_TYPE.NT_CT_WAP;
      				} 
      				else
      				{
      					/*未知处理*/
      					return ENUM_NetWork_TYPE.NT_OTHER;
      				}    	        	
    	        }     	        	
    		}
        }catch(Exception e){
         e.printStackTrace();
        }
        // Reached when neither network is connected, the connectivity service is missing, or any
        // call above threw.
        return ENUM_NetWork_TYPE.NT_UNKNOWN;
	}
 
  private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
		}
	};
	
	public int getSignalStrength() {
		return mSignalStrength;
	}

	/*
	 * 获得Gsm cid
	 */
	public int getGsmCid() {
		int gsmCid = 0;
		if (mTelephonyManager != null) {
			try {
				GsmCellLocation gcl = (GsmCellLocation) mTelephonyManager
						.getCellLocation();
				if (gcl != null) {
					gsmCid = gcl.getCid();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return gsmCid;
	}

	/*
	 * 获得Gsm lac
	 */
	public int getGsmLac() {
		int gsmLac = 0;
		if (mTelephonyManager != null) {
			try {
				GsmCellLocation gcl = (GsmCellLocation) mTelephonyManager
						.getCellLocation();
				if (gcl != null) {
					gsmLac = gcl.getLac();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return gsmLac;
	}

	/*
	 * 获取相邻基站cid
	 */
	public int getGsmNBCid() {
		int gsmNbCid = 0;
		try {
			NeighboringCellInfo nbinfo = new NeighboringCellInfo();
			if (nbinfo != null) {
				gsmNbCid = nbinfo.getCid();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gsmNbCid;
	}

	public int getGsmNBRssi() {
		int gsmNbRssi = 0;
		try {
			NeighboringCellInfo nbinfo = new NeighboringCellInfo();
			if (nbinfo != null) {
				gsmNbRssi = nbinfo.getRssi();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gsmNbRssi;
	}

	/*
	 * 获取注册信息
	 */
	public int getServiceState() {
		int serviceState = 0;
		ServiceState ss = new ServiceState();
		if (ss != null) {
			ss.getOperatorAlphaLong();
			ss.getOperatorNumeric();
		}
		return serviceState;
	}
	
	/**
	 * Returns 1 for the five WAP-style connection types and 0 for everything else, NT_UNKNOWN
	 * included.
	 */
	public static int isWap(ENUM_NetWork_TYPE nt) {
		/* cmwap等等 */
		boolean isWap = ((ENUM_NetWork_TYPE.NT_GPRS_WAP == nt)
				|| (ENUM_NetWork_TYPE.NT_TD_3G_WAP == nt)
				|| (ENUM_NetWork_TYPE.NT_UNI_3G_WAP == nt)
				|| (ENUM_NetWork_TYPE.NT_CT_WAP == nt) || (ENUM_NetWork_TYPE.NT_UNI_WAP == nt));
		if (isWap == true) {
			return 1;
		}
		return 0;
	}
	
	public String getProxy() {
		String mstrProxyHost = Proxy.getDefaultHost();
		int mnProxyPort = Proxy.getDefaultPort();
		if (mstrProxyHost != null && !mstrProxyHost.equals("")
				&& mnProxyPort != -1) {
			return mstrProxyHost + ":" + mnProxyPort;
		}
		return null;
	}

	public WifiInfo GetWifiInfo() {
		WifiInfo m_WifiInfo = null;
		try {
			// The getConnectionInfo result is returned as it is, even when Wi-Fi is off; null
			// means the call threw.
			m_WifiInfo = mWifiManager.getConnectionInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return m_WifiInfo;
	}

	public int getWifiRssi() {
		int rssi = 0;
		try {
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			// A null BSSID means Wi-Fi is not associated with an access point, so the result stays
			// 0.
			if ((mWifiManager.isWifiEnabled() == true)
					&& (wifiInfo.getBSSID() != null)) {
				rssi = wifiInfo.getRssi();
				if (rssi <= -100) {
					rssi = 0;
				} else if (rssi >= -45) {
					rssi = 100;
				} else {
					// Maps dBm linearly onto 0 to 100 between -100 and -45 using integer division;
					// for example, -70 gives (30*100)/55 = 54.
					rssi = (100 + rssi) * 100 / (100 - 45);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rssi;
	}
	
}

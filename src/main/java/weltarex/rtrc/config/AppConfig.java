/*
 * Built once per process, the configuration opens GPS at once. On its own thread it then asks the
 * road service for map and link settings, after which a repeating timer refreshes the
 * advertisements. Fields filled by that thread, such as the URLs, stay empty strings until the
 * answers arrive, so readers must accept empty values. All service calls share one lazily made
 * ServerProtocal, and positions move between degrees and map units with the factor 3,600,000.
 */
package weltarex.rtrc.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;

import weltarex.Android.ShareLib.FileOperation;
import weltarex.Android.ShareLib.KLD_PhoneManager;
import weltarex.Android.ShareLib.Location_GPS;
import weltarex.Android.ShareLib.Location_NetWork;
import weltarex.Android.ShareLib.NetWork_Request;
import weltarex.ServiceProtocal.Protocal_AdveClick;
import weltarex.ServiceProtocal.Protocal_AdveInfo;
import weltarex.ServiceProtocal.Protocal_Equipment;
import weltarex.ServiceProtocal.Protocal_Location;
import weltarex.ServiceProtocal.ServerProtocal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 全局配置：定位、地图服务设置、广告及行政区信息。由 RTRCApp 创建一次。
 * 坐标（地图单位）为经纬度乘以 3600000。
 */
public class AppConfig {
	/** 广告请求间隔 */
	private static final long ADV_INTERVAL = 5 * 60 * 1000;

	public Location_GPS GPS;
	public boolean Location_initialized = false;
	public Point now_kldLocation = new Point(410942380, 81391943);
	/** 网络地图设置（含地图API脚本 url 及审图号 GScode 的 JSON 文本） */
	public String mapAPIServerUrl = "";
	public String mapServerUrl = "";
	public String ProtocalURL = "";
	public String NAVIONE_LinkURL = "";
	public String versionName = "";
	public String RegionCode = "";
	public String RegionText = "";
	public List<Protocal_AdveInfo> m_AdveInfoList = new ArrayList<Protocal_AdveInfo>();
	/** 尚未上传的广告点击，随下一次广告请求上传 */
	public List<Protocal_AdveClick> m_AdveClick = Collections
			.synchronizedList(new ArrayList<Protocal_AdveClick>());

	private Context mContext;
	private SharedPreferences mSetting;
	private KLD_PhoneManager mPhone;
	private Location_NetWork mNetLocation;
	private ServerProtocal mServerProtocal = null;

	public AppConfig(Context context) {
		mContext = context;
		mSetting = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
		mPhone = new KLD_PhoneManager(context);
		mNetLocation = new Location_NetWork(context);
		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		GPS = new Location_GPS(context);
		GPS.OpenGps();
		Location_initialized = true;
		// The service calls block on the network, so they run off the thread that creates the
		// application.
		new Thread() {
			@Override
			public void run() {
				LoadServerConfig();
			}
		}.start();
	}

	/**
	 * 从服务获取地图设置和网址配置，然后定时请求广告
	 */
	private void LoadServerConfig() {
		ServerProtocal protocal = GetServerProtocal();
		mapAPIServerUrl = protocal.Get_WebMapURL();
		mapServerUrl = mapAPIServerUrl;
		HashMap<String, String> urls = new HashMap<String, String>();
		try {
			// A failure here is only logged: the URL fields keep their empty defaults and the
			// advertisement timer still starts.
			protocal.GetURLInfo(GetEquipment(), urls);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (urls.containsKey("1")) {
			ProtocalURL = urls.get("1");
		}
		if (urls.containsKey("2")) {
			NAVIONE_LinkURL = urls.get("2");
		}
		// The first run comes at once and then every ADV_INTERVAL, that is 300000 ms. Nothing here
		// cancels the timer.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				UpdateAdvInfo();
			}
		}, 0, ADV_INTERVAL);
	}

	/**
	 * Synchronized so that the settings thread, the timer and other callers cannot each build
	 * their own instance.
	 */
	private synchronized ServerProtocal GetServerProtocal() {
		if (mServerProtocal == null) {
			mServerProtocal = new ServerProtocal(new NetWork_Request());
		}
		return mServerProtocal;
	}

	/**
	 * 请求广告，同时上传终端信息、广告点击和当前位置；成功后清除已上传的点击并下载广告图片
	 */
	public void UpdateAdvInfo() {
		List<Protocal_AdveClick> clicks;
		// The copy is taken under the list's own lock. Clicks added while the request runs are not
		// in it, so they stay queued after removeAll.
		synchronized (m_AdveClick) {
			clicks = new ArrayList<Protocal_AdveClick>(m_AdveClick);
		}
		Protocal_Location location = new Protocal_Location();
		if (RegionCode.length() > 0) {
			location.SetRegioncode(Long.parseLong(RegionCode));
		}
		// 经纬度乘以10^6
		location.SetX(now_kldLocation.x * 10L / 36);
		location.SetY(now_kldLocation.y * 10L / 36);
		location.Setutctime(System.currentTimeMillis() / 1000);
		List<Protocal_Location> locations = new ArrayList<Protocal_Location>();
		locations.add(location);
		List<Protocal_AdveInfo> advList = new ArrayList<Protocal_AdveInfo>();
		try {
			// A result of 0, or an exception, returns before removeAll, so the clicks are sent
			// again with the next request.
			if (GetServerProtocal().GetAdvInfo(GetEquipment(), clicks, locations, advList) == 0) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		m_AdveClick.removeAll(clicks);
		NetWork_Request request = new NetWork_Request();
		for (Protocal_AdveInfo info : advList) {
			File pic = new File(mPhone.Get_PhonePath(), "rtrc_adv_" + info.GetAdvID());
			InputStream in = request.SendGet(info.GetAdvUrl());
			if (in != null) {
				try {
					pic.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(pic);
					out.write(FileOperation.readBytes(in));
					out.close();
					info.setPicSavePath(pic.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// The list is replaced whole after the downloads, so readers see either the old list or
		// the new one with its picture paths set. An entry whose download failed has no path.
		m_AdveInfoList = advList;
	}

	/**
	 * 第i个广告的图片，未下载时为null
	 */
	public Bitmap AdvSwitch(int i) {
		return BitmapFactory.decodeFile(m_AdveInfoList.get(i).PicSavePath);
	}

	private Protocal_Equipment GetEquipment() {
		Protocal_Equipment equipment = new Protocal_Equipment();
		equipment.Setostype(2);
		equipment.Setapptype(3);
		byte[] imei = new byte[64];
		mPhone.getImeiNum(imei);
		// The IMEI is written into a 64-byte buffer. trim drops the trailing zero bytes along with
		// spaces, because it removes every char up to U+0020.
		equipment.Setuuid(new String(imei).trim());
		equipment.Set_rate(mPhone.Get_ScreenRate());
		equipment.Set_mode(mPhone.getPhoneModel());
		equipment.Set_system(mPhone.getOSVersion());
		return equipment;
	}

	/**
	 * 按位置取行政区编码及行政区名称
	 */
	public void setRegionInfo(Location location) {
		// Converts degrees to map units: a longitude of 114.0579 gives 410608440.
		long x = (long) (location.getLongitude() * 3600000.0);
		long y = (long) (location.getLatitude() * 3600000.0);
		ServerProtocal protocal = GetServerProtocal();
		String code = protocal.Get_RegionCode(x, y);
		if (code == null) {
			return;
		}
		RegionCode = code;
		String logo = protocal.Get_regionPIC_URL(code, mPhone.Get_ScreenRate());
		if (logo != null) {
			// The region name is the text after the last comma. Without a comma, lastIndexOf gives
			// -1 and the whole string is kept.
			RegionText = logo.substring(logo.lastIndexOf(',') + 1);
		}
	}

	/**
	 * 基站/WiFi网络定位，失败时为null
	 */
	public Location GetLocation() {
		return mNetLocation.GetLocation();
	}

	/**
	 * 上次的地图中心，格式 "x,y"
	 */
	public String GetCityLocation() {
		return mSetting.getInt("cityX", now_kldLocation.x) + ","
				+ mSetting.getInt("cityY", now_kldLocation.y);
	}

	public void SetCityLocation(int x, int y) {
		mSetting.edit().putInt("cityX", x).putInt("cityY", y).commit();
	}

	/**
	 * 城市中心点，取自 assets/city.txt（每行：城市编码,x,y,名称）；未知城市为 0,0
	 */
	public City GetPointByCity(long cityCode) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					mContext.getAssets().open("city.txt"), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] p = line.split(",");
					// The first line whose first field equals the decimal code wins, and lines
					// with fewer than three fields are skipped. A bad number ends the search
					// through the catch, giving 0, 0.
					if (p.length >= 3 && p[0].trim().equals(String.valueOf(cityCode))) {
						return new City(Integer.parseInt(p[1].trim()),
								Integer.parseInt(p[2].trim()));
					}
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new City(0, 0);
	}

	public String GetSpecialHintsInfoUrl() {
		return "file:///android_asset/specialhints.html";
	}
}

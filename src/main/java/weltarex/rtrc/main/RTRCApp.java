/*
 * Loads the native library when the class is first loaded, and makes one AppConfig as the
 * application is created; every screen reaches it through GetAppConfig.
 */
package weltarex.rtrc.main;

import android.app.Application;

import weltarex.rtrc.config.AppConfig;

import com.baidu.mapapi.BMapManager;

/**
 * 应用全局对象：持有全局配置与地图定位管理器
 */
public class RTRCApp extends Application {
	static {
		// 坐标转换库
		System.loadLibrary("cldcoord");
	}

	public BMapManager mBMapMan = null;
	/** 地图SDK授权Key */
	public String mStrKey = "";

	private AppConfig m_AppConfig;

	@Override
	public void onCreate() {
		super.onCreate();
		m_AppConfig = new AppConfig(this);
	}

	public AppConfig GetAppConfig() {
		return m_AppConfig;
	}
}

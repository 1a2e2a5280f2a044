/*
 * Runs the main map screen: a WebView shows a local HTML map that Java drives through javascript:
 * URLs, while the page calls back through JavaScriptObj, registered as javatojs. When the page
 * finishes loading, the map is centered on the configured city, road conditions are requested
 * every 5 s until the page reports success, and location polling starts. Timer threads do the
 * polling and post all WebView and button work to main-thread Handlers. The shared fields
 * firstLocation, isLocationstatus and timerLocation decide which JS centering call and which
 * button image are used.
 */
package weltarex.rtrc.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import weltarex.Android.ShareLib.Location_GPS;
import weltarex.Android.ShareLib.NetWork_Request;
import weltarex.ServiceProtocal.ProtocalCommon;
import weltarex.ServiceProtocal.Protocal_AdveClick;
import weltarex.ServiceProtocal.Protocal_AdveInfo;
import weltarex.ServiceProtocal.ServerProtocal;
import weltarex.rtrc.config.AppConfig;
import weltarex.rtrc.config.City;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 地图首页 <br>
 * <b>类详细描述：
 * 1、实现Webview加载本地html文件<br>
 * 2、调用JS实现地图初始化及定位</b>
 */
public class IndexActivity extends Activity {
	/**
	 * 记录自动定位状态
	 */
	private static Boolean isLocationstatus = false;
	/**
	 * 网络请求类
	 */
	private NetWork_Request m_Request;

	/**
	 * 传回定位类型为GPS
	 */
	private static final int GPS = 1;
	/**
	 * 传回定位类型为网络
	 */
	private static final int NET = 2;

	/**
	 * 服务协议封装类
	 */
	private static ServerProtocal m_ServerProtocal = null;

	/**
	 * Counts upload attempts made by BrokeNews. It is reset to 1 on each call and stops retrying
	 * once it reaches 10.
	 */
	private static int uploadRetry = 0;

	/**
	 * 百度定位结果
	 */
	public static Location baiduLocation = null;

	/**
	 * 记录定时器
	 */
	private Timer timer;
	/**
	 * 路况加载定时器
	 */
	private Timer timerRoadMess;
	/**
	 * 记录广告定时器
	 * */
	private Timer timerAdvg = new Timer();
	/**
	 * 广告下标
	 * */
	private int advg_i = 0;
	/**
	 * 判断是否获取路况
	 */
	private boolean roadMessStatus = false;
	/**
	 * 主线程消息处理
	 */
	private Handler handler = new Handler();
	/**
	 * 屏幕密度
	 */
	private float scale = 1.0f;
	/**
	 * 自动定位定时器
	 */
	private static Timer timerLocation;
	/**
	 * 手势状态
	 */
	private boolean isGesture = false;
	/**
	 * 定位事件按钮
	 */
	private static Button btnLocation;
	/**
	 * 缩小事件按钮
	 */
	private Button btnDown;
	/**
	 * 放大事件按钮
	 */
	private Button btnUp;
	/**
	 * 广告图片
	 * */
	private ImageView imgAdvg;
	/**
	 * 搜索
	 */
	private Button btnSearch;
	/**
	 * 关于
	 */
	private Button btnAbout;

	/**
	 * 获取坐标系对象
	 */
	Location_GPS location_GPS = null;

	/**
	 * 触摸按下及抬起的坐标
	 */
	private int downX = 0;
	private int downY = 0;
	private int upX = 0;
	private int upY = 0;

	/**
	 * 获取当前位置
	 */
	private Point tCurrentPnt = new Point(410942380, 81391943);
	/**
	 * 获取经、纬度
	 */
	private Location Curr_Location = null;
	/**
	 * 全局定位图片变量
	 * */
	private String locationPicName = "heartbeat.png";

	/**
	 * 主页是否第一次定位
	 */
	private Boolean firstLocation = true;

	/**
	 * 全局配置
	 * */
	private AppConfig appConfig;

	/**
	 * Static so the static helpers GetRoadName, GetSearchPOIList and ShowSearchPOIList can drive
	 * the map page. It holds the WebView of the most recently created instance.
	 */
	private static WebView webView;

	/**
	 * 报料按钮
	 * **/
	private Button btnBrokeNews;

	/**
	 * 路名
	 */
	private String roadName = "";

	/**
	 * LocationListener
	 * */
	private LocationListener mLocationListener = null;
	/**
	 * 搜索按钮单击事件
	 * */
	private View.OnClickListener btnSearch_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Leaving the map ends the 5 s auto-location polling, so it does not keep recentering
			// while the search screen is shown.
			stopAutoLocation();
			Intent intent = new Intent(IndexActivity.this, SearchActivity.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	};
	/**
	 * 关于单击事件
	 * */
	private View.OnClickListener btnAbout_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IndexActivity.this, AboutActivity.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	};
	/**
	 * 下边广告单击事件
	 * */
	private View.OnClickListener imgAdvg_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// The tag is set by advg_timer whenever a banner is shown. Before the first banner
				// it is null and the click does nothing.
				Protocal_AdveInfo advg_info = (Protocal_AdveInfo) v.getTag();
				if (advg_info != null) {
					String url = advg_info.GetAdvUrlTarget();
					if (url.length() > 0) {
						Protocal_AdveClick m_AdveClick = new Protocal_AdveClick();
						m_AdveClick.SetAdID(advg_info.GetAdvID());
						// GetUTCTime gives milliseconds; dividing by 1000 records the click in
						// whole seconds. The click is added to appConfig before the browser is
						// opened.
						m_AdveClick.Setclktime(GetUTCTime() / 1000);
						appConfig.m_AdveClick.add(m_AdveClick);
						Uri uri = Uri.parse(url);
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
				}
			} catch (Exception e) {
				// Any failure, such as no app able to open the URL, is swallowed, so a bad link
				// never ends the activity.
				e.printStackTrace();
			}
		}
	};
	/**
	 * 缩小按钮单击事件
	 * */
	private View.OnClickListener btnDown_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Sets the page flag isOnButton before zooming, so the page can tell a button zoom
			// from a gesture zoom.
			mapZoomOnButton();
			webView.loadUrl("javascript:map.zoomOut();");
		}
	};
	/**
	 * 放大按钮单击事件
	 * */
	private View.OnClickListener btnUp_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mapZoomOnButton();
			webView.loadUrl("javascript:map.zoomIn();");
		}
	};

	/**
	 * GPS自动定位按钮单击事件
	 * */
	private View.OnClickListener btnLocation_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A click while polling is already on does nothing, so repeated taps never stack extra
			// tasks on timerLocation.
			if (!isLocationstatus) {
				mapZoomOnButton();

				// A cancelled Timer cannot take new tasks, and stopAutoLocation nulls the field
				// after cancelling. A fresh Timer is therefore built here each time polling
				// restarts.
				if (timerLocation == null) {
					timerLocation = new Timer();
				}
				// 定位
				timerLocation.schedule(new TimerTask() {
					@Override
					public void run() {
						LocationMap();
					}
				}, 0, 5000);
			}
		}
	};

	/**
	 * 报料按钮单击事件
	 * */
	private View.OnClickListener btnBl_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// roadName is filled by JavaScriptObj.GetRoad. With no road known, the button is
			// greyed out and made unclickable instead of opening the form.
			if (roadName != null && !"".equals(roadName)) {
				Intent intent = new Intent();
				intent.setClass(IndexActivity.this, BrokeNewsActivity.class);
				intent.putExtra("roadName", roadName);
				startActivity(intent);
				overridePendingTransition(
						android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);

			} else {
				changeBlBtnStatus(false);
			}
		}
	};

	/**
	 * 地图触摸事件：双指手势传给JS，拖动时停止自动定位
	 */
	private View.OnTouchListener mapTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// ACTION_MASK strips the pointer-index bits, so a second finger going down matches
			// ACTION_POINTER_DOWN whichever index it has.
			int action = event.getAction();
			int mask = action & MotionEvent.ACTION_MASK;
			if (event.getPointerCount() == 2) {
				// The gesture starts only once, when the second finger lands. Later two-finger
				// moves send gestureChange with both points converted by dip2px.
				if (!isGesture && mask == MotionEvent.ACTION_POINTER_DOWN) {
					webView.loadUrl("javascript:Weltarex.CLDTouth.gestureStart({x:"
							+ dip2px(event.getX(0)) + ",y:"
							+ dip2px(event.getY(0)) + "},{x:"
							+ dip2px(event.getX(1)) + ",y:"
							+ dip2px(event.getY(1)) + "});");
					isGesture = true;
					stopAutoLocation();
				} else if (isGesture && mask == MotionEvent.ACTION_MOVE) {
					webView.loadUrl("javascript:Weltarex.CLDTouth.gestureChange({x:"
							+ dip2px(event.getX(0)) + ",y:"
							+ dip2px(event.getY(0)) + "},{x:"
							+ dip2px(event.getX(1)) + ",y:"
							+ dip2px(event.getY(1)) + "});");
					stopAutoLocation();
				}
			} else if (event.getPointerCount() == 1 && isGesture
					&& (mask == MotionEvent.ACTION_POINTER_UP || mask == MotionEvent.ACTION_UP
							|| mask == MotionEvent.ACTION_CANCEL)) {
				webView.loadUrl("javascript:Weltarex.CLDTouth.gestureEnd();");
				stopAutoLocation();
				isGesture = false;
			}
			// The unmasked action is used here. For ACTION_DOWN and ACTION_UP the pointer-index
			// bits are zero, so the comparisons still work.
			int act = event.getAction();
			if (act == MotionEvent.ACTION_DOWN) {
				downX = (int) event.getX();
				downY = (int) event.getY();
			}
			if (act == MotionEvent.ACTION_UP) {
				upX = (int) event.getX();
				upY = (int) event.getY();
				// 拖动距离达到30时视为移动地图
				if ((int) Math.sqrt((upY - downY) * (upY - downY)
						+ (upX - downX) * (upX - downX)) >= 30) {
					stopAutoLocation();
				}
			}
			// Returning true while a two-finger gesture is active consumes the event, so the
			// WebView does not also handle the pinch itself.
			return isGesture;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView at the layout step below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 获取全局变量
		RTRCApp m_app = (RTRCApp) this.getApplication();
		appConfig = m_app.GetAppConfig();
		// 网络请求
		m_Request = new NetWork_Request();
		// 加载bMapMan
		baiduInit(m_app);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		// Display density, used by dip2px to turn touch pixels into the units passed to the page.
		scale = metrics.density;

		setContentView(R.layout.index);
		// 绑定webView
		webView = (WebView) findViewById(R.id.mapwebView);
		webView.setFocusable(false);
		webView.setScrollContainer(false);
		webView.setPadding(0, 0, 0, 0);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Required for every javascript: URL this class loads and for the javatojs bridge.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setOnTouchListener(mapTouchListener);
		// 向webview中注入一个对象，这个对象的方法可以被JavaScript调用
		// 参数2:JavaScript中访问该对象时使用的全局名称
		webView.addJavascriptInterface(new JavaScriptObj(), "javatojs");
		// The map functions called later (MapLoad, setCenter, getRoadInfo and others) exist only
		// after this page has loaded.
		webView.loadUrl("file:///android_asset/index.html");
		// 绑定按钮控件
		btnLocation = (Button) findViewById(R.id.btnLocation);
		btnDown = (Button) findViewById(R.id.btnDown);
		btnUp = (Button) findViewById(R.id.btnUp);
		imgAdvg = (ImageView) findViewById(R.id.imgAdvg);
		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnAbout = (Button) findViewById(R.id.btnAbout);
		btnBrokeNews = (Button) findViewById(R.id.btnBl);

		// 绑定事件
		btnDown.setOnClickListener(btnDown_click);
		btnUp.setOnClickListener(btnUp_click);
		btnLocation.setOnClickListener(btnLocation_click);
		imgAdvg.setOnClickListener(imgAdvg_click);
		btnSearch.setOnClickListener(btnSearch_click);
		btnAbout.setOnClickListener(btnAbout_click);
		btnBrokeNews.setOnClickListener(btnBl_click);

		// 开始广告切换
		Start_AdvSwitchTimer();

		// Map setup and location polling wait for onPageFinished, so no JS call is sent before the
		// page functions are defined.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Alert.ShowToast(IndexActivity.this, 3000, Gravity.BOTTOM,
						null, "正在获取位置...");
				// 加载地图
				InitMap();
				// 加载自动定位
				InitLocation();
			}
		});
	}

	/**
	 * 加载地图
	 */
	private void InitMap() {
		// 加载地图传参model
		webView.loadUrl("javascript:MapLoad(" + appConfig.GetCityLocation()
				+ ");");
		// 加载路况模块
		Alert.ShowToast(this, 3000, Gravity.BOTTOM, null, "正在获取路况...");
		// Calls LoadRoadMess every 5 s until JavaScriptObj.LoadRoadMessOk sets roadMessStatus. The
		// next tick after that cancels and nulls this timer. The run happens on the timer thread,
		// so the WebView call is posted to handler.
		timerRoadMess = new Timer();
		timerRoadMess.schedule(new TimerTask() {
			@Override
			public void run() {
				if (roadMessStatus) {
					if (timerRoadMess != null) {
						timerRoadMess.cancel();
						timerRoadMess = null;
					}
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl("javascript:LoadRoadMess();");
						}
					});
				}
			}
		}, 0, 5000);
	}

	/**
	 * 启动百度定位服务
	 * */
	private void baiduInit(RTRCApp m_app) {
		// 待监听定位
		if (m_app.mBMapMan == null) {
			// The manager lives on the application object, so it is built and initialised once and
			// reused by later instances of this activity. Only start() runs every time.
			m_app.mBMapMan = new BMapManager(getApplication());
			m_app.mBMapMan.init(m_app.mStrKey, null);
		}
		m_app.mBMapMan.start();
		// 注意： 请在start()之后调用。 获取百度定位
		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (location != null) {
					baiduLocation = location;
				}
			}
		};
	}

	/**
	 * 调用GPS获取位置
	 */
	private void InitLocation() {
		// 自动定位
		timer = new Timer();
		// Checks every 2 s until appConfig reports location ready, then makes one LocationMap call
		// and cancels itself. Later fixes come only from the location button timer.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (appConfig.Location_initialized) { // 如果gps
					// 初始化成功.
					// 进行经纬度转换
					LocationMap();
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
				}
			}
		}, 0, 2000);
	}

	/**
	 * 获取UTC时间：自1970年以来的毫秒数，与时区无关
	 */
	public static long GetUTCTime() {
		// getTimeInMillis is epoch milliseconds, so the locale passed here does not change the
		// value.
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		return cal.getTimeInMillis();
	}

	private void LocationMap() {
		Curr_Location = appConfig.GPS.Curr_Location;
		// A GPS fix is used only after the first location has been shown and only if it carries a
		// bearing. Otherwise it falls back to appConfig.GetLocation, then to baiduLocation, and is
		// reported as NET.
		if (!firstLocation && Curr_Location != null
				&& Curr_Location.hasBearing()) {
			location(GPS, Curr_Location);
		} else {
			Curr_Location = appConfig.GetLocation();
			if (Curr_Location == null) {
				Curr_Location = baiduLocation;
			}
			if (Curr_Location != null) {
				location(NET, Curr_Location);
			} else {
				// No source had a position. The toast and the network check touch UI, so they run
				// on the main thread, and auto-location is stopped instead of retrying every 5 s.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// 网络超时。
						Alert.ShowToast(IndexActivity.this, 3000,
								Gravity.BOTTOM, null, "暂时无法获取当前位置");
						stopAutoLocation();
						// 判断网络
						ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo info = cwjManager.getActiveNetworkInfo();
						if (info == null || !info.isAvailable()) {
							Alert.ShowToast(IndexActivity.this, 3000,
									Gravity.BOTTOM, null, "网络异常！");
						}
					}
				});
			}
		}
	}

	/**
	 * 修改报料按钮状态
	 */
	private void changeBlBtnStatus(Boolean clickable) {
		if (clickable) {
			// Only swaps the background when the button is currently disabled, so repeated enable
			// messages from every fix do not reset the drawable.
			if (!btnBrokeNews.isClickable()) {
				btnBrokeNews
						.setBackgroundResource(R.drawable.r_720x1280_ibtn_index_baoliao);
				btnBrokeNews.setClickable(true);
			}
		} else {
			btnBrokeNews
					.setBackgroundResource(R.drawable.r_720x1280_btn_index_bl_foc);
			btnBrokeNews.setClickable(false);
		}
	}

	/**
	 * 赋值GPS定位
	 * */
	private void location(int netTag, Location Curr_Location) {
		// 调用接口进行转换
		final Point p = convertCoordinate(
				Curr_Location.getLongitude(),
				// 经度
				Curr_Location.getLatitude(),
				// 纬度
				Curr_Location.getAltitude(),
				// 高度
				Curr_Location.getTime()); // 时间
		// Points with a non-positive x or y are ignored entirely. No centering, config update or
		// status message happens for them.
		if (p.x > 0 && p.y > 0) {
			if (netTag == GPS) {
				// Picks one of twelve 30-degree arrow images, each centered on a multiple of 30.
				// For example, bearing 100 falls in 75..105 and gives 3.png, and 350 wraps to
				// 0.png. NET fixes keep the last image chosen.
				int tbear = (int) Curr_Location.getBearing();
				if ((tbear >= 0 && tbear <= 15) || (tbear > 345 && tbear <= 360)) {
					locationPicName = "0.png";
				} else if (tbear > 15 && tbear <= 45) {
					locationPicName = "1.png";
				} else if (tbear > 45 && tbear <= 75) {
					locationPicName = "2.png";
				} else if (tbear > 75 && tbear <= 105) {
					locationPicName = "3.png";
				} else if (tbear > 105 && tbear <= 135) {
					locationPicName = "4.png";
				} else if (tbear > 135 && tbear <= 165) {
					locationPicName = "5.png";
				} else if (tbear > 165 && tbear <= 195) {
					locationPicName = "6.png";
				} else if (tbear > 195 && tbear <= 225) {
					locationPicName = "7.png";
				} else if (tbear > 225 && tbear <= 255) {
					locationPicName = "8.png";
				} else if (tbear > 255 && tbear <= 285) {
					locationPicName = "9.png";
				} else if (tbear > 285 && tbear <= 315) {
					locationPicName = "10.png";
				} else if (tbear > 315 && tbear <= 345) {
					locationPicName = "11.png";
				}
			}
			// 调用JS传递坐标（在主线程中调用WebView）
			handler.post(new Runnable() {
				@Override
				public void run() {
					// After the first fix, with auto-location on, setGPSCenter is used. Otherwise
					// setCenter is used. Either call is followed by a road-name lookup for the
					// same point.
					if (!firstLocation && isLocationstatus) {
						webView.loadUrl("javascript:setGPSCenter(" + p.x + "," + p.y
								+ ",'" + locationPicName + "');");
					} else {
						webView.loadUrl("javascript:setCenter(" + p.x + "," + p.y + ",'"
								+ locationPicName + "');");
					}
					GetRoadName(p);
				}
			});
			// The converted point is stored as the city location too, so a later MapLoad or city
			// lookup starts from the last fix.
			appConfig.now_kldLocation = p;
			appConfig.SetCityLocation(p.x, p.y);
			// locationStatusHandler runs on the main thread, so the button state can be updated
			// even though this method is called from timer threads.
			locationStatusHandler.sendEmptyMessage(netTag);
		}
	}

	/**
	 * 实际像素转换为相对像素
	 */
	private int dip2px(float dip) {
		// Divides by density, so with scale 2.0 a touch at x=300 is sent as 150.
		return Math.round(dip / scale);
	}

	/**
	 * 相对像素转换为实际像素
	 */
	@SuppressWarnings("unused")
	private int px2dip(float px) {
		// Multiplies by density, the inverse of dip2px.
		return Math.round(px * scale);
	}

	/**
	 * 调用服务进行坐标转换
	 */
	@SuppressWarnings("unused")
	private Point GPS2CLD(String x, String y) {
		// Starts from the same default as tCurrentPnt and keeps it unless the service reply yields
		// two integers.
		Point p = new Point();
		p.set(410942380, 81391943);
		// Degrees are scaled by 3600000, i.e. to thousandths of an arc-second. For example, 116.5
		// becomes 419400000.
		long lcs = (long) (Double.parseDouble(x) * 3600000.0);
		long lcd = (long) (Double.parseDouble(y) * 3600000.0);
		String ServiceUrl = "http://kz.mapvendor.example/kzservice/service/CLDWGS04B1E1C6BBEA.php";
		String para = "ServiceCode=SC4001V1001&Content=" + lcs + ","
				+ lcd + ";";
		// 坐标转换服务
		String response = m_Request.SendGet(ServiceUrl + "?" + para, "");
		// The result is read from the sixth quote-delimited piece of the reply. It is expected as
		// "x,y;", and the trailing semicolon is stripped.
		String[] p_temp = response.split("\"");
		if (response != "") {
			if (!"".equals(p_temp[5])) {
				response = p_temp[5].replace(";", "");// 返回结果：经度,纬度;
				// A reply of "1" or "0,0" leaves the default point.
				if (!"1".equals(response) && !"0,0".equals(response)) {
					String[] array = response.split(",");
					p.set(Integer.parseInt(array[0]),
							// 经度
							Integer.parseInt(array[1])); // 纬度
				}
			}
		}
		return p;
	}

	/**
	 * 转换坐标:将原始经度纬度转化为通用坐标值，由于是地理坐标系，所以 X 代表经度，Y
	 * 代表纬度。
	 * 
	 * @param in_dLontitude
	 *            :原始经度(GPS传回的经度)
	 * @param in_dLatitude
	 *            :原始纬度(GPS传回的纬度)
	 * @param in_dAltitude
	 *            :高度
	 * @param in_lUTC
	 *            :用于转换的时间
	 * @return Point
	 */
	private Point convertCoordinate(double in_dLontitude, double in_dLatitude,
			double in_dAltitude, long in_lUTC) {
		// 保存点坐标
		Calendar ca = Calendar.getInstance();
		// For any in_lUTC of -1 or above the calendar keeps the current time, so year, month and
		// day come from now.
		if (in_lUTC < -1) {
			ca.setTimeInMillis(1000 * in_lUTC);
		}
		long lYear = ca.get(Calendar.YEAR);
		long lMonth = ca.get(Calendar.MONTH) + 1;
		long lDay = ca.get(Calendar.DAY_OF_MONTH);

		// The date must be handed to the native side before the conversion call that follows.
		clde20e08d9bfd60d10(lYear, lMonth, lDay);

		cl_coord coord = new cl_coord();

		// 高度低于50时取50
		if (in_dAltitude < 50) {
			in_dAltitude = 50;
		}

		// 进行转换
		long lRet = cld0edb95bd1779300f(in_dLontitude, // 经度
				in_dLatitude, // 纬度
				in_dAltitude, // 高度
				coord); // 坐标
		// Only a zero return copies coord into tCurrentPnt. On any other result the previous
		// point, or the initial default, is returned. The same Point instance is returned on every
		// call.
		if (0 == lRet) {
			tCurrentPnt.set(coord.lX, coord.lY);
		}

		return tCurrentPnt;
	}

	// 关闭程序
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is always consumed and opens a confirm dialog. The negative button does
			// nothing, so the screen stays.
			Alert.alertDialog(this, "提示", "是否确定退出?",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// numDays is passed the current time, so every cache file last
							// modified before now is deleted.
							clearCacheFolder(getCacheDir(),
									System.currentTimeMillis());
							deleteDatabase("webview.db");
							deleteDatabase("webviewCache.db");
							finish();
							// Timers are cancelled before System.exit ends the process.
							cancelTimers();
							overridePendingTransition(android.R.anim.fade_in,
									android.R.anim.fade_out);
							System.exit(0);
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private int clearCacheFolder(File dir, long numDays) {
		int deletedFiles = 0;
		if (dir != null && dir.isDirectory()) {
			try {
				// Recurses into subdirectories first, so a directory is emptied before its own
				// delete is tried. Non-empty directories fail to delete and are not counted.
				for (File child : dir.listFiles()) {
					if (child.isDirectory()) {
						deletedFiles += clearCacheFolder(child, numDays);
					}
					if (child.lastModified() < numDays) {
						if (child.delete()) {
							deletedFiles++;
						}
					}
				}
			} catch (Exception e) {
				// listFiles returning null, or a security error, ends the scan with the count so
				// far.
				e.printStackTrace();
			}
		}
		return deletedFiles;
	}

	public static void GetRoadName(Point p) {
		// Asks the page for the road at this point. The page answers through
		// JavaScriptObj.GetRoad.
		webView.loadUrl("javascript:getRoadInfo(" + p.x + "," + p.y + ");");
	}

	public static void GetSearchPOIList(String key) {
		// The key is escaped because it is placed inside a single-quoted JS string.
		webView.loadUrl("javascript:searchPOIKen('" + escapeJs(key) + "');");
	}

	public static void ShowSearchPOIList(String id) {
		webView.loadUrl("javascript:ShowSearchPOI('" + escapeJs(id) + "');");
	}

	/**
	 * 转义放入JS单引号字符串中的文本
	 */
	private static String escapeJs(String s) {
		if (s == null) {
			return null;
		}
		// Backslashes are escaped first so the escapes added after them are not doubled. For
		// example, it's becomes it\'s.
		return s.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * 上传报料事件，失败时重试
	 */
	public static void BrokeNews(final ProtocalCommon.ProtPosition posInfo,
			final ProtocalCommon.ProtLocStatus netInfo,
			final ProtocalCommon.ProtEventInfo evtInfo) {
		// Retries every 5 s. A result of 1 or -2 stops at once. Otherwise uploadRetry climbs from
		// 1 to 10 and the tenth failure cancels, giving at most 10 attempts.
		uploadRetry = 1;
		m_ServerProtocal = new ServerProtocal(new NetWork_Request());
		Timer uploadTimer = new Timer();
		uploadTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				int res = m_ServerProtocal.uploadEvent(posInfo, netInfo, evtInfo);
				if (res == 1 || res == -2) {
					this.cancel();
				} else {
					if (uploadRetry != 10) {
						uploadRetry++;
					} else {
						this.cancel();
					}
				}
			}
		}, 0, 5000);
	}

	/**
	 * 广告定时器
	 */
	private void Start_AdvSwitchTimer() {
		// advg_timer is a single TimerTask instance, and a TimerTask can be scheduled only once. A
		// failure here is shown as a toast.
		try {
			// 启动轮换广告
			timerAdvg.schedule(advg_timer, 0, 15000);// 15秒切换一份位图
		} catch (Exception e) {
			Alert.ShowToast(this, 2000, Gravity.BOTTOM, null, e.getMessage());
		}
	}

	private TimerTask advg_timer = new TimerTask() {
		@Override
		public void run() {
			// Runs on the timer thread. The index is copied into a final local so the posted
			// runnable shows the banner chosen at this tick.
			final List<Protocal_AdveInfo> advList = appConfig.m_AdveInfoList;
			if (advList != null && advList.size() > 0) {
				if (advList.get(advg_i) != null) {
					final int index = advg_i;
					handler.post(new Runnable() {
						@Override
						public void run() {
							Bitmap bit = appConfig.AdvSwitch(index);
							if (bit != null) {
								imgAdvg.setImageBitmap(bit);
								imgAdvg.setTag(advList.get(index));
							}
						}
					});
				}
				// Advances even when the entry is null, and wraps to 0 at the end. For example,
				// with 3 ads the sequence is 0,1,2,0.
				advg_i++;
				if (advList.size() == advg_i) {
					advg_i = 0;
				}
			}
		}
	};

	/**
	 * Created with the activity, so handleMessage runs on the main thread. msg.what is GPS, NET or
	 * 100 from stopAutoLocation. Any message first re-enables the report button.
	 */
	private Handler locationStatusHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// 恢复报料按钮可点击状态
			changeBlBtnStatus(true);

			// The first message only lights the location button and clears firstLocation. With
			// polling stopped (timerLocation null), the icon returns to the scan image.
			if (firstLocation) {
				// 激活自动定位按钮
				btnLocation.setBackgroundResource(R.drawable.r_720x1280_ibtn_index_location_scan);
				firstLocation = false;
			} else if (timerLocation == null) {
				btnLocation
						.setBackgroundResource(R.drawable.r_720x1280_ibtn_index_location_scan);
				isLocationstatus = false;
			} else {
				isLocationstatus = true;
				switch (msg.what) {
				case GPS:
					btnLocation
							.setBackgroundResource(R.drawable.r_720x1280_ibtn_index_location_gps);
					break;
				case NET:
					btnLocation
							.setBackgroundResource(R.drawable.r_720x1280_ibtn_index_location_notgps);
					break;
				}
			}
		}
	};

	// 百度地图接口
	@Override
	protected void onPause() {
		// 停止百度定位监听
		RTRCApp m_app = (RTRCApp) this.getApplication();
		// Removes the listener and stops the shared manager so Baidu updates are paused while the
		// screen is hidden. onResume restores both.
		m_app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
		m_app.mBMapMan.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// 恢复百度定位监听
		RTRCApp m_app = (RTRCApp) this.getApplication();
		m_app.mBMapMan.getLocationManager().requestLocationUpdates(
				mLocationListener);
		m_app.mBMapMan.start();
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Polling stops whenever the screen is no longer visible. The other timers are only
		// cancelled in onDestroy.
		stopAutoLocation();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		cancelTimers();
		super.onDestroy();
	}

	/**
	 * 停止定时器
	 */
	private void cancelTimers() {
		// timerLocation is not cancelled here. stopAutoLocation handles it, and it is called from
		// onStop.
		if (timer != null) {
			timer.cancel();
		}
		if (timerRoadMess != null) {
			timerRoadMess.cancel();
		}
		if (timerAdvg != null) {
			timerAdvg.cancel();
		}
	}

	/**
	 * 停止自动定位
	 * */
	public void stopAutoLocation() {
		if (timerLocation != null) {
			timerLocation.cancel();
			timerLocation = null;
		}
		isLocationstatus = false;
		// Message 100 matches neither GPS nor NET, so handleMessage only re-enables the report
		// button and, after the first fix, resets the location icon.
		locationStatusHandler.sendEmptyMessage(100);

	}

	/**
	 * 通知JS当前操作来自地图按钮
	 */
	public void mapZoomOnButton() {
		webView.loadUrl("javascript:isOnButton=true;");
	}

	/**
	 * 供JavaScript调用的对象
	 */
	final class JavaScriptObj {
		/**
		 * 弹出提示框
		 */
		public void openAlert(String title, String msg) {
			Alert.alertDialog(IndexActivity.this, title, msg);
		}

		public String getServiceUrl() {
			return appConfig.mapAPIServerUrl;
		}

		public void LoadRoadMessOk() {
			Alert.ShowToast(IndexActivity.this,
					2000, Gravity.BOTTOM, null, "路况获取成功");
			roadMessStatus = true;
		}

		public void GetRoad(String r) {
			// Whitespace-only road names are stored as empty, which makes the report button grey
			// itself out when tapped.
			if (r.trim().length() > 0) {
				roadName = r;
			} else {
				roadName = "";
			}
		}

		public void stopLocation() {
			stopAutoLocation();
		}

		public void ShowRoadConditions(String data) {
			// 跳转至路况界面
			try {
				Intent intent = new Intent();
				intent.putExtra("data", data);
				intent.setClass(IndexActivity.this,
						RoadConditionsActivity.class);// 跳转至路况界面
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void GetSearchData(String data) {
			// Non-blank data is stored trimmed. Blank or whitespace-only data is stored as "1".
			if (!"".equals(data.trim())) {
				if (data.length() > 0) {
					SearchActivity.searchData = data.trim();
				} else {
					SearchActivity.searchData = "0";
				}
			} else {
				SearchActivity.searchData = "1";
			}
		}

		public void DoubleClickCityCenter(String cityCode) {
			if (cityCode.length() > 0) {
				try {
					// A non-numeric code throws and is caught, leaving the map unchanged.
					long tempCode = Long.parseLong(cityCode);
					City city = appConfig.GetPointByCity(tempCode);
					// Only cities with positive coordinates recenter the map. Auto-location is
					// then stopped so the next fix does not pull the view back.
					if (city.getX() > 0 && city.getY() > 0) {
						webView.loadUrl("javascript:map.setCenter(new Weltarex.CLDPoint("
								+ city.getX()
								+ ","
								+ city.getY()
								+ "));");
						stopAutoLocation();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 转换坐标
	 * 
	 * @param in_dLontitude
	 *            :原始经度(GPS传回的经度)
	 * @param in_dLatitude
	 *            :原始纬度(GPS传回的纬度)
	 * @param in_dAltitude
	 *            :高度
	 * @param out_pCoord
	 *            :转换后的坐标
	 * @return 0 转换成功;其它为失败
	 */
	private native long cld0edb95bd1779300f(double in_dLontitude,
			double in_dLatitude, double in_dAltitude, cl_coord out_pCoord);

	/**
	 * 初始化坐标转换
	 * 
	 * @param lYear
	 *            : 年
	 * @param lMoth
	 *            : 月
	 * @param lDay
	 *            : 日
	 */
	private native void clde20e08d9bfd60d10(long lYear, long lMoth, long lDay);
}

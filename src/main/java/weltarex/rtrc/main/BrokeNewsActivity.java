/*
 * Lets the user report a road event on the road named in the "roadName" extra. Five radio buttons
 * choose an event type code, two panels choose the report direction, and an EditText holds up to
 * 100 characters of description with a live counter. Pressing the report button shows a progress
 * dialog and runs BrokeTask. Its background step fills the position, network-status and event
 * structs from AppConfig, the phone's cell location and the form. onPostExecute closes the dialog,
 * passes the three structs to IndexActivity.BrokeNews, shows a toast and finishes the screen.
 */
package weltarex.rtrc.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import weltarex.Android.ShareLib.KLD_PhoneManager;
import weltarex.Android.ShareLib.NetWork_Request;
import weltarex.ServiceProtocal.ProtocalCommon;
import weltarex.ServiceProtocal.ServerProtocal;
import weltarex.rtrc.config.AppConfig;

public class BrokeNewsActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private AppConfig appConfig; // 存储系统级的信息
	private ImageView img1, img2, img3, img4, img5, img6, img7;
	private RelativeLayout leftR, rightR;
	private Button btnBrokeNews, btnBack;
	private RadioButton checkRadio, trafficBusyRadio, accidentRadio,
			hinderRadio, otherRadio;
	// 道路名称、报料内容
	private TextView roadNameText;
	private EditText eventInfo;
	private TextView word_num_text;
	/**
	 * Public and static, so the value is shared by all instances and outlives the activity;
	 * onCreate overwrites it from the intent each time.
	 */
	public static String roadName = "";
	// 报料结构体信息
	private ServerProtocal m_ServerProtocal = null;
	/**
	 * These structs are created once per activity, filled in doInBackground and read in
	 * onPostExecute. A second report on the same screen overwrites the same objects.
	 */
	private ProtocalCommon.ProtPosition posInfo = new ProtocalCommon.ProtPosition();
	private ProtocalCommon.ProtLocStatus netInfo = new ProtocalCommon.ProtLocStatus();
	private ProtocalCommon.ProtEventInfo evtInfo = new ProtocalCommon.ProtEventInfo();
	private TelephonyManager tm = null;
	private int ret = 0;
	/**
	 * Code set in onCheckedChanged: 1 check, 2 traffic busy, 3 accident, 4 road block, 5 other.
	 * The initial 1 is the check option's code.
	 */
	private int eventType = 1; // 事件类型
	/**
	 * 2 when the left panel r01 is tapped, 1 for the right panel r02.
	 */
	private int direction = 1; // 默认正向报料
	private InputMethodManager imm = null; // 管理IME

	// 创建进度条
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.baoliao);

		// 得到存储系统级信息对象
		RTRCApp m_app = (RTRCApp) getApplication();
		appConfig = m_app.GetAppConfig();
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// 获得正在浏览的道路名称
		roadName = this.getIntent().getExtras().getString("roadName");
		// init shows roadName, so the extra has to be read first. The caller must supply extras,
		// because getExtras() returns null when there are none.
		init();
	}

	// 初始化
	private void init() {
		btnBrokeNews = (Button) findViewById(R.id.btnBl);
		btnBack = (Button) findViewById(R.id.btnBack);
		leftR = (RelativeLayout) findViewById(R.id.r01);
		rightR = (RelativeLayout) findViewById(R.id.r02);
		roadNameText = (TextView) findViewById(R.id.nameText);
		eventInfo = (EditText) findViewById(R.id.moreinfoEdit);
		word_num_text = (TextView) findViewById(R.id.word_num_text);
		// 5个单选框图片
		img1 = (ImageView) findViewById(R.id.img1);
		img2 = (ImageView) findViewById(R.id.img2);
		img3 = (ImageView) findViewById(R.id.img3);
		img4 = (ImageView) findViewById(R.id.img4);
		img5 = (ImageView) findViewById(R.id.img5);

		// 正向报料和反向报料，图片
		img6 = (ImageView) findViewById(R.id.img6);
		img7 = (ImageView) findViewById(R.id.img7);

		checkRadio = (RadioButton) findViewById(R.id.rd_check);
		trafficBusyRadio = (RadioButton) findViewById(R.id.rd_trafficbusy);
		accidentRadio = (RadioButton) findViewById(R.id.rd_accident);
		hinderRadio = (RadioButton) findViewById(R.id.rd_hinder);
		otherRadio = (RadioButton) findViewById(R.id.rd_other);

		// 设置道路名称
		roadNameText.setText(roadName);
		// 增加报料内容输入值变化监听事件
		eventInfo.addTextChangedListener(text_watcher);

		// The activity listens to every radio button and clickable view itself, and dispatches by
		// view id in onCheckedChanged and onClick.
		checkRadio.setOnCheckedChangeListener(this);
		trafficBusyRadio.setOnCheckedChangeListener(this);
		accidentRadio.setOnCheckedChangeListener(this);
		hinderRadio.setOnCheckedChangeListener(this);
		otherRadio.setOnCheckedChangeListener(this);
		btnBrokeNews.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		leftR.setOnClickListener(this);
		rightR.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBl:
			// 执行报料方法
			brokeNews();
			break;
		case R.id.btnBack:
			// 关闭页面
			this.finish();
			this.overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			break;
		case R.id.r01:
			// 隐藏键盘
			hideInputWindow();
			// The left panel takes direction 2, shows img6 and hides img7. The right panel does
			// the reverse with direction 1, so only one direction mark is visible after either
			// tap.
			direction = 2;
			leftR.setBackgroundResource(R.drawable.bl_event_l_che);
			rightR.setBackgroundResource(R.drawable.bl_event_r_nor);
			img6.setVisibility(View.VISIBLE);
			img7.setVisibility(View.GONE);
			break;
		case R.id.r02:
			// 隐藏键盘
			hideInputWindow();
			direction = 1;
			leftR.setBackgroundResource(R.drawable.bl_event_l_nor);
			rightR.setBackgroundResource(R.drawable.bl_event_r_che);
			img6.setVisibility(View.GONE);
			img7.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	// 隐藏键盘
	private void hideInputWindow() {
		// Flag 0 hides the keyboard unconditionally, using the window the description field
		// belongs to.
		imm.hideSoftInputFromWindow(eventInfo.getWindowToken(), 0);
	}

	// 点击报料按钮之后
	private void brokeNews() {
		// A new dialog is built on each press. onPostExecute dismisses whichever one
		// progressDialog refers to at that time.
		progressDialog = new ProgressDialog(BrokeNewsActivity.this);
		progressDialog.setMessage("正在报料,请稍等...");
		progressDialog.show();
		// execute runs doInBackground on a worker thread, then onPostExecute back on the UI
		// thread.
		new BrokeTask().execute();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// 隐藏键盘
		hideInputWindow();

		// eventType takes the code of the button that became checked; the group's unchecking of
		// the previous button fires after it and leaves eventType alone.
		switch (buttonView.getId()) {
		// 交通繁忙
		case R.id.rd_trafficbusy:

			// Each button drives its own marker image, so the icon follows the button both when
			// checked and when unchecked.
			showCheckedIcon(img1, isChecked);

			if (isChecked)
				eventType = 2;

			break;
		// 事故
		case R.id.rd_accident:

			showCheckedIcon(img2, isChecked);
			if (isChecked)
				eventType = 3;
			break;
		// 路障
		case R.id.rd_hinder:

			showCheckedIcon(img3, isChecked);
			if (isChecked)
				eventType = 4;
			break;
		// 检查
		case R.id.rd_check:

			showCheckedIcon(img4, isChecked);
			if (isChecked)
				eventType = 1;
			break;
		case R.id.rd_other:

			showCheckedIcon(img5, isChecked);
			if (isChecked)
				eventType = 5;
			break;
		default:
			break;
		}
	}

	// 显示或隐藏单选框对应图片
	private void showCheckedIcon(ImageView img, boolean isChecked) {
		if (isChecked)
			img.setVisibility(View.VISIBLE);
		else
			img.setVisibility(View.GONE);
	}

	/**
	 * 监听报料框，如果超过字数。提示
	 */
	private TextWatcher text_watcher = new TextWatcher() {
		private CharSequence temp;// 监听前的文本
		private Boolean isEdit = true;// 是否可以修改
		// maxLength drives both the counter text, for example "37/100", and the trimming in
		// afterTextChanged.
		int maxLength = 100;// 规定的字符个数

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// isEdit is false only on the pass triggered by the trimming setText. On that pass the
			// counter is left as it was, a toast warns, and the cursor is moved to the end.
			if (!isEdit) {
				Toast.makeText(BrokeNewsActivity.this, "已超过文字输入上限", Toast.LENGTH_SHORT).show();
				Editable etext = eventInfo.getText();
				int pos = etext.length();
				Selection.setSelection(etext, pos);
			} else {
				word_num_text.setText(s.length() + "/" + maxLength);
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// temp holds the CharSequence given here, and afterTextChanged compares its length to
			// the limit.
			temp = s;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Over the limit, the character just typed (before the cursor) is removed and the
			// text is set again. That setText runs this watcher once more, with isEdit false.
			if (temp.length() > maxLength) {
				int i = eventInfo.getSelectionStart();
				isEdit = false;
				// Example: typing a 101st character at the end leaves the cursor at 101.
				// delete(100, 101) removes it and the cursor returns to 100. Inserting at cursor
				// 50 instead deletes 49 to 50 and puts the cursor at 49.
				s.delete(i - 1, i);
				eventInfo.setText(s);
				if (i > maxLength) {
					eventInfo.setSelection(maxLength);
				} else {
					eventInfo.setSelection(i - 1);
				}
			} else {
				// Back within the limit, isEdit becomes true so the next change updates the
				// counter again.
				isEdit = true;
			}
		}
	};

	// 报料的异步方法
	private class BrokeTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// 获得报料信息，经坐标，纬坐标，速度，方向，时间
			Location location = appConfig.GPS.Curr_Location;
			KLD_PhoneManager kld_PhoneManager = new KLD_PhoneManager(
					BrokeNewsActivity.this);
			m_ServerProtocal = new ServerProtocal(new NetWork_Request());
			tm = (TelephonyManager) BrokeNewsActivity.this
					.getSystemService(Context.TELEPHONY_SERVICE);
			// 获得行政区划编码
			if ((appConfig.RegionCode == null || appConfig.RegionCode.length() == 0)
					&& IndexActivity.baiduLocation != null) {
				appConfig.setRegionInfo(IndexActivity.baiduLocation);
			}

			// Region info is filled from IndexActivity.baiduLocation only when RegionCode is empty
			// and that location exists. If the code is still empty, lRegionCode is not set. A
			// non-numeric code makes parseLong throw NumberFormatException.
			if (appConfig.RegionCode != null
					&& appConfig.RegionCode.length() > 0) {
				posInfo.lRegionCode = Long
						.parseLong(appConfig.RegionCode);
			}

			// 使用当前坐标
			posInfo.lX = appConfig.now_kldLocation.x;
			posInfo.lY = appConfig.now_kldLocation.y;
			// The height is always sent as 50.
			posInfo.lZ = 50;
			if (location != null) {

				// Speed in m/s and bearing in degrees are truncated, so 13.9 becomes 13 and 271.6
				// becomes 271. getTime is in milliseconds since the epoch.
				posInfo.unGpsSpeed = (int) location.getSpeed();
				posInfo.unDirection = (int) location.getBearing();
				posInfo.ulUTCTime = location.getTime();
			}
			// 获取通信状态
			netInfo.ucGsmSigStrength = (byte) kld_PhoneManager
					.getSignalStrength();
			// Cell data is read only for GSM and CDMA phones. GSM supplies the location area code
			// and cell id, and CDMA puts its network id and base station id into the same two
			// fields. Other phone types, or a null cell location, leave both unset.
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
				GsmCellLocation gsmCellLocation = (GsmCellLocation) tm
						.getCellLocation();
				if (gsmCellLocation != null) {
					netInfo.unLocationAreaCode = gsmCellLocation.getLac(); // 位置区
					netInfo.unCellId = gsmCellLocation.getCid(); // 基站Id
				}
			} else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
				CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) tm
						.getCellLocation();
				if (cdmaCellLocation != null) {
					netInfo.unLocationAreaCode = cdmaCellLocation
							.getNetworkId(); // 网络Id
					netInfo.unCellId = cdmaCellLocation.getBaseStationId(); // 基站Id
				}
			}
			// 获取事件类型
			evtInfo.unEvtDirection = direction;
			evtInfo.unEvtType = eventType;
			evtInfo.unEvtSource = 2; // 事件来源
			evtInfo.szEvtDes = eventInfo.getText().toString().getBytes(); // 事件说明

			try {
				// The one-second pause keeps the progress dialog visible for at least that long
				// before onPostExecute runs.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// 解析的线程方法完毕，关闭进度条
			if (progressDialog.isShowing()) {
				// isShowing guards against dismissing a dialog that is already gone.
				progressDialog.dismiss();
			}

			// 报料
			IndexActivity.BrokeNews(posInfo, netInfo, evtInfo);
			Toast.makeText(getApplicationContext(), "报料已提交", Toast.LENGTH_LONG).show();

			// Closing uses the same slide animation as the back button.
			BrokeNewsActivity.this.finish();
			BrokeNewsActivity.this.overridePendingTransition(
					android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}
}

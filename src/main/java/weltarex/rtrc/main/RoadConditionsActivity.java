/*
 * Shows one road-condition report, passed in as a JSON string in the "data" extra, and rotates
 * advertisement images below it. onCreate fills the text views and picks a status picture from the
 * JSON. It keeps the parsed object in json so the share button can rebuild a text message from the
 * same fields. It also starts a Timer that posts the next ad bitmap to the UI thread every 15
 * seconds. Each shown ad image carries its ad record as a view tag, which the click handler reads
 * to log the click in the shared AppConfig and open the ad's target; onDestroy cancels the Timer.
 */
package weltarex.rtrc.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import weltarex.ServiceProtocal.Protocal_AdveClick;
import weltarex.ServiceProtocal.Protocal_AdveInfo;
import weltarex.rtrc.config.AppConfig;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RoadConditionsActivity extends Activity {
	
	private Button btnBackMap;
	private Button btnShare;

	private RelativeLayout rlRoadMess;
	private ImageView imgRodePic;
	private ImageView imgAdvgRoad;
	private ImageView ivAdv;
	private RelativeLayout rlLayout;
	private TextView txtEn;
	private TextView txtRgn;			//路段所在行政区
	private TextView txtRdn;			//路段所在道路
	private TextView txtTn;				//路段名称（途经地名）
	private TextView txtLs;				//路段起点
	private TextView txtLe;				//路段终点
	private TextView txtM;				//路况描述
	private TextView txtK1;				//K码
	private TextView txtK2;				//K码
	private TextView txtK3;				//K码
	
	/**
	 * Parsed report from the "data" extra; it stays null if parsing fails, and the share handler
	 * reads its fields again from here.
	 */
	private JSONObject json;

	// 广告更新
	private AppConfig appConfig;
	/**
	 * Index of the next ad to show; the timer task advances it and wraps it back to 0 at the list
	 * size.
	 */
	private int advg_i = 0;
	/**
	 * Created with the activity on the main thread, so Runnables posted to it from the timer
	 * thread run on the main thread, where views may be changed.
	 */
	private Handler handler = new Handler();
	private Timer timerAdvg = new Timer();//控制广告轮显的Timer
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.roadconditions);
		
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics display = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(display);
       
		RTRCApp m_app = (RTRCApp) getApplication();  	//获取当前APP信息
        appConfig = m_app.GetAppConfig();
		
		GetElement();
		
		txtRgn.setEllipsize(android.text.TextUtils.TruncateAt.END);
		txtRgn.setSingleLine(true); 
		
		txtRdn.setEllipsize(android.text.TextUtils.TruncateAt.END);
		txtRdn.setSingleLine(true); 	
		
		// Keeps the title at 80% of the screen width, centred, e.g. 576 px on a screen 720 px
		// wide.
		txtEn.setWidth((int) (display.widthPixels * 0.8));
		txtEn.setGravity(Gravity.CENTER);
		
		txtLs.setEllipsize(android.text.TextUtils.TruncateAt.END);
		txtLs.setSingleLine(true);
		
		txtLe.setEllipsize(android.text.TextUtils.TruncateAt.END);
		txtLe.setSingleLine(true);		
		
		Intent intent = getIntent();
		String temp = intent.getStringExtra("data");
		
		
		try {
			 json = new JSONObject(temp);
				// Fields are read in this order; a missing key throws JSONException at that point,
				// leaving earlier views filled and later ones with their layout text.
				txtEn.setText(json.getString("en"));
				txtRdn.setText(json.getString("rdn"));
				txtTn.setText(json.getString("tn"));
				
				// An empty start or end place is shown as "--" rather than as a blank line.
				if(!"".equals(json.getString("ls"))){						
					txtLs.setText(json.getString("ls"));
				}else{
					txtLs.setText("--");
				}
					
				if(!"".equals(json.getString("le"))){					
					txtLe.setText(json.getString("le"));
				}else{
					txtLe.setText("--");
				}
				txtM.setText(json.getString("m"));
				// The K code must have at least nine characters and is shown in three groups of
				// three, e.g. "123456789" gives "123", "456" and "789".
				String k = json.getString("k");
				txtK1.setText(k.subSequence(0, 3));
				txtK2.setText(k.subSequence(3, 6));
				txtK3.setText(k.subSequence(6, 9));
				
				// The status code "t" is trimmed before parsing; codes without a case, such as 4,
				// leave the layout's default picture.
				switch(Integer.parseInt(json.getString("t").trim()))
				{
				case 1:  // (1畅顺)/正常
					imgRodePic.setImageResource(R.drawable.r_720x1280_road_check);
					break;
				case 2:  //(2缓慢)/慢速
					imgRodePic.setImageResource(R.drawable.r_720x1280_road_slow);
					break;
				case 3://(3拥堵)/严重拥堵
						imgRodePic.setImageResource(R.drawable.r_720x1280_road_accident);
						break;
				case 7: //(7施工)/封闭/施工
					imgRodePic.setImageResource(R.drawable.r_720x1280_road_construction);
					break;
				case 8: //(8封道)/封闭/施工
					imgRodePic.setImageResource(R.drawable.r_720x1280_road_close);
					break;
				case 9://(9方向)/拥堵(临时)
						imgRodePic.setImageResource(R.drawable.r_720x1280_road_jam);
						break;
				case 10: //(10事故)/事故
					imgRodePic.setImageResource(R.drawable.r_720x1280_road_accident);
					break;
				case 11://(11排障)/排障
						imgRodePic.setImageResource(R.drawable.r_720x1280_road_care);
						break;
				}
								
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		btnBackMap.setOnClickListener(back_click);
		btnShare.setOnClickListener(share_click);	
		
		Start_AdvSwitchTimer();		//开启广告定时器
		
		imgAdvgRoad.setOnClickListener(advg_click);	//广告点击事件
	}

	/**
	 * 获取界面上的部件
	 */
	private void GetElement() {
		btnBackMap = (Button)this.findViewById(R.id.btnBackMap);
		btnShare = (Button)this.findViewById(R.id.btnShare);
		rlRoadMess = (RelativeLayout)this.findViewById(R.id.relativeLayout3);
		imgRodePic = (ImageView)this.findViewById(R.id.imgRodePic);
		imgAdvgRoad = (ImageView)this.findViewById(R.id.imgAdvgRoad);
		rlLayout = (RelativeLayout)this.findViewById(R.id.relativeLayout4);
		txtEn = (TextView)this.findViewById(R.id.txtEn);
		txtRgn = (TextView)this.findViewById(R.id.txtRgn);
		txtRdn = (TextView)this.findViewById(R.id.txtRdn);
		txtTn= (TextView)this.findViewById(R.id.txtTn);
		txtLs= (TextView)this.findViewById(R.id.txtLs);
		txtLe= (TextView)this.findViewById(R.id.txtLe);
		txtM = (TextView)this.findViewById(R.id.txtM);
		txtK1= (TextView)this.findViewById(R.id.txtK1);
		txtK2= (TextView)this.findViewById(R.id.txtK2);
		txtK3= (TextView)this.findViewById(R.id.txtK3);
	}
	

	/**
	 * Closes the screen with a slide-out-to-the-right transition in place of the default one.
	 */
	private OnClickListener back_click = new OnClickListener() {
		public void onClick(View v) {
			finish();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	};

	/**分享点击事件**/
	private OnClickListener share_click = new OnClickListener() {
		public void onClick(View v) {


			// The message is "#示例路况#", then road name and place names, then "。起点：" and the start
			// if there is one, then ",K码：" with the three code groups separated by spaces. It
			// continues with ",终点：" and the end if there is one, then "。", a fixed site address
			// and a trailing space. E.g. rdn "R", tn "T", ls "", k "123456789" and le "E" give
			// "#示例路况#RT,K码：123 456 789,终点：E。" followed by the address.
			StringBuffer mess = new StringBuffer();  
			try {	
				String k = json.getString("k");
				
				//----------------(路况)，(描述)（路名，途经地名）[k码（格式化）]，起点：，终点：(网址)
				mess.append("#示例路况#");
				mess.append(json.getString("rdn"));
				mess.append(json.getString("tn"));
				
				if(!"".equals(json.getString("ls"))){			
					mess.append("。起点：");
					mess.append(json.getString("ls"));
				}
				
				mess.append(",K码：");
				
				mess.append(k.subSequence(0, 3));
				mess.append(" ");
				mess.append(k.subSequence(3, 6));
				mess.append(" ");
				mess.append(k.subSequence(6, 9));
				
				if(!"".equals(json.getString("le"))){				
					mess.append(",终点：");
					mess.append(json.getString("le"));
				}
				
				mess.append("。");
				mess.append("http://map.example");
				mess.append(" "); 
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

			  
			//实例化Intent  
					Intent intent=new Intent(Intent.ACTION_SEND);  
			//设置分享内容的类型  
					intent.setType("text/plain");   
			//添加分享内容主题  
					intent.putExtra(Intent.EXTRA_SUBJECT, "分享");  
			//添加分享内容 
					intent.putExtra(Intent.EXTRA_TEXT, mess.toString());  
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			//创建分享的Dialog  
					intent=Intent.createChooser(intent, getTitle());  
					startActivity(intent); 
		}
	};	
	
	/**打开广告点击事件**/
	private OnClickListener advg_click = new OnClickListener() {
		public void onClick(View v) {
			Protocal_AdveInfo adInfo;
			try {
				// The tag is the Protocal_AdveInfo set by the timer task; before the first ad is
				// shown it is null and a tap does nothing.
				adInfo =  (Protocal_AdveInfo)v.getTag();

				if(null != adInfo){
					// Ads with an empty target URL are neither logged nor opened.
					if(adInfo.GetAdvUrlTarget().length() > 0)
					{
						Protocal_AdveClick adclick = new Protocal_AdveClick();
						adclick.SetAdID(adInfo.GetAdvID());
						// Click time is stored in whole seconds, e.g. 90500 ms becomes 90.
						adclick.Setclktime(GetUTCTime() / 1000);
						// The click is appended to the list held by the shared AppConfig; this
						// class only adds to it.
						appConfig.m_AdveClick.add(adclick);
							
							Uri uri = Uri.parse(adInfo.GetAdvUrlTarget());
							Intent it = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(it);
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	};
	
	
	/**
	 * Runs on the Timer's thread, so it only chooses the index here and posts the bitmap swap to
	 * handler. An empty or missing list skips the turn without moving the index.
	 */
	private TimerTask advg_timer = new TimerTask(){
		public void run(){
			
			List<Protocal_AdveInfo> advList = appConfig.m_AdveInfoList;
			if(null == advList || advList.size() <= 0){
				return;
			}else{
				Protocal_AdveInfo info = advList.get(advg_i);
				if(info != null){
					// Copied because advg_i is advanced right after posting, before the posted
					// Runnable runs.
					final int index = advg_i;
					handler.post(new Runnable() {
			            public void run() {
			            	
			            	 // A null bitmap from AdvSwitch leaves the current image and its tag
			            	 // unchanged.
			            	 Bitmap bm = appConfig.AdvSwitch(index);
							
							 if(bm != null){
								 imgAdvgRoad.setImageBitmap(bm);
								 // This tag is what advg_click reads to know which ad was tapped.
								 imgAdvgRoad.setTag(advList.get(index));       //点击图片连接地址
							 }
			            }
					});
				}
				// A null entry is skipped but still advances the index; with three ads the order
				// is 0, 1, 2, 0 and so on.
				advg_i ++;
				if(advList.size() == advg_i )
					advg_i = 0;
			}
		}
	};
	

	
	/**
	 * 开启广告定时器
	 */
	private void Start_AdvSwitchTimer()
	{
		try {
			timerAdvg.schedule(advg_timer, 50, 15*1000); 	//50毫秒后启动，间隔15秒切换1次广告
		} catch (Exception e) {
			// Timer.schedule throws if the task was already scheduled or the timer cancelled; the
			// message is then shown as a two-second toast at the bottom.
			Alert.ShowToast(this, 2000, Gravity.BOTTOM, null, e.getMessage());
		}
	}

	
	
	/**
	 * 获得UTC时间 UTC 指的是世界中心协调时间(Universal Time Coordinated，缩写UTC)
	 * 自1970年以来的毫秒数本身即为UTC时间，与当前时区无关
	 * @return （UTC时间）
	 */
	private long GetUTCTime(){
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		return cal.getTimeInMillis();
	}

	@Override
	protected void onDestroy() {
		// Without this the Timer's thread keeps running and posting ad switches after the activity
		// is gone.
		timerAdvg.cancel();		//停止广告轮显
		super.onDestroy();
	}
}

/*
 * Takes a keyword, runs the search in the background, lists the results and keeps a short history
 * of keywords that returned data. Typing goes through ShowSearchRecord, which loads the history
 * once into lstSearchRecord. Search() hides that list, shows a progress dialog and starts
 * WSAsyncTask, whose timer checks searchData every second and posts ShowSearchResult to the main
 * thread. ShowSearchResult saves the keyword with KeysRecord and binds the parsed results to
 * lstSearch. Tapping a result hands its position to IndexActivity and closes the screen.
 */
package weltarex.rtrc.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import weltarex.Android.ShareLib.FileOperation;
import weltarex.rtrc.config.AppConfig;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search screen. It lists up to five recent keywords stored "@"-separated in the private file
 * "WeltarexRTRC.txt", starts a search through IndexActivity and polls searchData for the answer.
 */
public class SearchActivity extends Activity {
	
	private ListView lstSearch;
	private ListView lstSearchRecord;
	private EditText etxtSearch;
	private ImageButton btnSearch;
	private Button btnBackMapSearch;
	private RelativeLayout rlSearchListLayout;
	private LinearLayout searchLayout;
	private String key;
	
	private Timer timer;
	private ProgressDialog myDialog;
	/**
	 * Static result slot filled for the search started through IndexActivity; the poll waits while
	 * it is empty or null, and ShowSearchResult takes "0" or "1" as no data.
	 */
	public static String searchData;
	/**
	 * KeysRecord rebuilds the saved text from this in-memory copy of the file.
	 */
	private String searchRecord = "";			//用来保存搜索历史
	private boolean searchKeysStatus = true;	//用来判断是否重新加载保存历史搜索数据
	
	private Handler handler = new Handler();
	private Handler recordHandler = new Handler();
	/**
	 * Counts empty polls of the current search and is reset at each search.
	 */
	private int timer_i = 0;
	private InputMethodManager imm=null;//键盘
	int statusHeight = 0;

	private AppConfig appConfig;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search);

		RTRCApp m_app = (RTRCApp) getApplication();    //获取当前APP信息
		appConfig = m_app.GetAppConfig();
		
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics display = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(display);

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		GetElement();

		
		etxtSearch.addTextChangedListener(etxtSearch_TextWatcher);
		etxtSearch.setOnFocusChangeListener(etxtSearch_focusChange); //设置输入框焦点选择事件
		
		btnBackMapSearch.setOnClickListener(btnBackMapSearch_click);
		btnSearch.setOnClickListener(btnSearch_click);

		lstSearch.setOnTouchListener(lstSearch_touch);

		// Delayed by 50 ms so the history loads after onCreate returns; the empty argument also
		// clears lstSearch.
		recordHandler.postDelayed(new Runnable(){
			public void run() {
				ShowSearchRecord("");
			}    
		}, 50);
		
	}

	
	/**
	 * 获取界面上的部件
	 */
	private void GetElement() {
		lstSearch = (ListView)this.findViewById(R.id.lstSearch);
		lstSearchRecord = (ListView)this.findViewById(R.id.lstSearchRecord);
		etxtSearch = (EditText)this.findViewById(R.id.etxtSearch);
		btnSearch = (ImageButton)this.findViewById(R.id.btnSearch);
		btnBackMapSearch = (Button)this.findViewById(R.id.btnBackMapSearch);
		rlSearchListLayout = (RelativeLayout)this.findViewById(R.id.rlSearchListLayout);
	}


	
	
	/**取消搜索点击事件**/
	private OnClickListener btnBackMapSearch_click = new OnClickListener() {       
		public void onClick(View v) {
			finish();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	};

	/**搜索点击事件**/
	private OnClickListener btnSearch_click = new OnClickListener() {
		public void onClick(View v) {
			Search();
		}
	};

	/**输入框焦点选择事件**/
    private OnFocusChangeListener etxtSearch_focusChange = new OnFocusChangeListener(){ 
        public void onFocusChange(View v, boolean hasFocus) 
        { 
            if(hasFocus) 
            {                 //如果当前的View被选中，则执行这个方法 
            	imm.showSoftInput(etxtSearch, 0);//弹出键盘
            }
           else if(!hasFocus)
            { 
				imm.hideSoftInputFromWindow(etxtSearch.getWindowToken(), 0);//隐藏键盘
            } 
        } 
    }; 

	/**列表焦点选择事件**/
	private OnTouchListener lstSearch_touch = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			imm.hideSoftInputFromWindow(etxtSearch.getWindowToken(), 0);
			// Returning false leaves the touch to the list, so scrolling and item clicks still
			// work.
			return false;
		}
	};	

	/**输入框事件**/
	private TextWatcher etxtSearch_TextWatcher = new TextWatcher() {

		//当指定的文本将要改变时执行
		public void beforeTextChanged(CharSequence s, int start,int count, int after) {		
		}

		//当指定的文本改变之后执行
		public void afterTextChanged(Editable s){
		}

		//当指定的文本已经改变
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Each change calls ShowSearchRecord; clearing the box also clears the result list.
			ShowSearchRecord(s);
		}
	};


	/**
	 * 列表点击事件
	 * **/
	private OnItemClickListener list_click = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HashMap<String, Object> map = (HashMap<String, Object>) parent.getAdapter().getItem(position); //数据项
			// Puts the keyword of the tapped history row into the box and searches with it as if
			// it had been typed.
			String value = map.get("value").toString();		//value
			etxtSearch.setText(value);
			Search();
		}
	};
	
	/**
	 * 搜索结果列表点击事件
	 * **/
	private OnItemClickListener listdata_click = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The 0-based row position is passed as text while the list shows a 1-based number,
			// e.g. the row numbered 1 passes "0".
			IndexActivity.ShowSearchPOIList(position+"");
			finish();
	        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	};	

	/**
	 * 显示搜索记录
	 */
	private void ShowSearchRecord(CharSequence s) {
		
		// Only empty text clears lstSearch; other text leaves the current results in place.
		if("".equals(s+"")){     //清空列表
			ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_expandable_list_item_1, new ArrayList());
			lstSearch.setAdapter(adapter);  	
		}
		
		if(searchKeysStatus){    //判断是否第一次加载搜索历史，如果不是就不需要重新加载数据
			ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();

			try {
				// If reading fails, searchRecord keeps its previous value, "" on the first load.
				searchRecord = FileOperation.read(openFileInput("WeltarexRTRC.txt"));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			// With no history CreateLstSearch is not called, so searchKeysStatus stays true and
			// the file is read again on the next keystroke.
			if(searchRecord != null && searchRecord != ""){

				String[] p = searchRecord.split("@");

					// KeysRecord writes the newest keyword first, so the rows shown start with the
					// most recent.
					for (int i = 0; i < p.length && i < 5; i++) {  //最多显示5条搜索记录
						HashMap<String, Object> map = new HashMap<String, Object>();
	
						map.put("value", p[i]);
	
						listItem.add(map);
					}

				CreateLstSearch(listItem);
			}
		}	
	}
	
	//创建列表
	private void CreateLstSearch(ArrayList<HashMap<String, Object>> listItem)
	{

		if(listItem != null){
			SimpleAdapter listItemAdapter = new SimpleAdapter(this, listItem, R.layout.searchlist,
					new String[] { "value" },
					new int[] { R.id.ItemTitle});
			lstSearchRecord.setAdapter(listItemAdapter);		
		}

		
		//添加点击事件
		lstSearchRecord.setBackgroundColor(Color.WHITE);
		lstSearchRecord.setCacheColorHint(Color.TRANSPARENT);	
		lstSearchRecord.setOnItemClickListener(list_click);
		
		// Set after binding, so ShowSearchRecord no longer reads the file during this activity.
		searchKeysStatus = false;
	}
	
	/**
	 * 搜索
	 */
	private void Search()
	{
		// An empty keyword stops here with a one-second centred toast and starts nothing.
		key = etxtSearch.getText().toString();
		
		if(key.equals(""))
        {
            Alert.ShowToast(this, 1000, Gravity.CENTER, null, "请输入关键字");
            return;
        }else{	//隐藏记录显示数据
			HidSearch();
	        //启用进度条
			myDialog = new ProgressDialog(this);     
			myDialog.setMessage("正在搜索...");    
			myDialog.setIndeterminate(true);     
			// The dialog can be dismissed with back; the poll keeps running and its result is
			// still shown.
			myDialog.setCancelable(true);  		
			myDialog.show();

			// Only the request and the start of the poll run off the main thread; doInBackground
			// returns at once and the answer arrives through the poll.
			new WSAsyncTask().execute();   //开启查询线程
		}	
	}
	
	/**
	 * 保存搜索值
	 */
	private void KeysRecord(){
		
		// Called only after a search returns data, so keywords with no results are never saved.
		if(!key.equals("")){
			
			try {     
				// This moves an existing key to the front, e.g. key "b" in "a@b@c" is saved as
				// "b@a@c". Only a whole entry matches: key "b" leaves "ab@c" alone.
				if(searchRecord.indexOf("@" + key + "@") >= 0){
					searchRecord = searchRecord.replace("@" + key + "@", "@");
				}
				// E.g. key "c" in "a@b@c" trims the text to "a@b" before the key is put in front.
				if(searchRecord.endsWith("@" + key)){
					searchRecord = searchRecord.substring(0, searchRecord.length() - key.length() - 1);
				}
				if(searchRecord.startsWith(key + "@")){
					searchRecord = searchRecord.substring(key.length() + 1);
				}
				
				// The count is taken after a repeated key is removed, so a repeat does not count
				// toward the five-entry limit.
				String[] p = searchRecord.split("@");
				
				String data = "";
				// Below five entries the key is only prepended; at five or more the last entry is
				// cut, e.g. "a@b@c@d@e" with key "f" saves "f@a@b@c@d". With an empty history the
				// saved text is "f@", which split("@") later reads as one entry because trailing
				// empty parts are dropped.
				if(p.length < 5)
				{
					data = key + "@" + searchRecord;
				}else{
					data = key + "@" + searchRecord.substring(0 , searchRecord.lastIndexOf("@"));
				}
				
				// MODE_PRIVATE replaces the whole file with data on each save.
				OutputStream outStream = this.openFileOutput("WeltarexRTRC.txt", MODE_PRIVATE);
				FileOperation.save(outStream, data);
				
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
	}
	/**
	 * 获取搜索事件
	 */
	class WSAsyncTask extends AsyncTask<Object, Object, Object>{

		@Override
		protected Object doInBackground(Object... params) {

			// Cleared before the request so an answer left from an earlier search is not taken as
			// this one's.
			searchData = "";
			
			IndexActivity.GetSearchPOIList(key);
			
			timer_i = 0;
			// A poll left from an earlier search stops; each poll ends its own timer.
			if(null != timer)
				timer.cancel();
			final Timer poll = new Timer();
			timer = poll;
			// First check after 1 s, then every second. Empty checks raise timer_i from 0 to 10 by
			// the 10th second; at 11 s searchData is set to "0", and at 12 s that value ends the
			// poll and shows the no-data alert.
			timer.schedule(new TimerTask(){
				public void run(){

					if("" != searchData && null != searchData){
						// This poll is stopped before posting, so ShowSearchResult runs only once
						// per search.
						poll.cancel();

						// Posted to handler so the dialog and the lists are changed on the main
						// thread.
						handler.post(new Runnable() {  
							public void run() {  
								ShowSearchResult();
							}  
						});

					}else if(timer_i == 10){	
						searchData = "0";
					}					
					else{
						timer_i++;
					}
				}
			}, 1000, 1000); 
			
			return null;
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// 停止查询
		if(null != timer)
			timer.cancel();
		// Cancelling the timer first stops the poll from posting ShowSearchResult to a finished
		// activity.
		super.onDestroy();
	}

	/**
	 * 隐藏查看搜索记录界面，显示搜索列表界面
	 */
	private void HidSearch(){
		lstSearchRecord.setVisibility(View.GONE);
	}
	
	/**
	 * 获取后台服务器返回值
	 */
	public void ShowSearchResult() {
		// Dismissed and cleared first, so the dialog closes in both the no-data case and the
		// results case.
		if(myDialog != null){
			myDialog.dismiss();   //隐藏进度条
			myDialog = null;
		}
		
		// "0" is the value the poll sets after about 11 seconds without an answer.
		if("0".equals(searchData) || "1".equals(searchData)){		
			Alert.alertDialog(this,"提示", "没有搜索到数据");
			return;
		}
		else {	
			
			KeysRecord();      //关键字记录方法
			
			JSONArray jsonArray;
			try {
				jsonArray = new JSONArray(searchData);

				ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < jsonArray.length() ; i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					JSONObject json = jsonArray.getJSONObject(i);


					// "index" is 1-based for display; the K code is cut into three groups of
					// three, e.g. "123456789" gives "123", "456" and "789".
					map.put("index", (i+1));
					map.put("id", json.get("id"));
					map.put("name", json.get("name"));
					map.put("address", json.get("address"));
					String k = json.getString("k");
					map.put("k1", k.subSequence(0, 3));
					map.put("k2", k.subSequence(3, 6));
					map.put("k3", k.subSequence(6, 9));

					listItem.add(map);				
				}
				
				// A JSONException on any item skips binding, leaving the previous results shown
				// although the keyword was already saved.
				ShowSearchList(listItem);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
   }
	
	/**
	 * 绑定搜索列表
	 * **/
	public void ShowSearchList(ArrayList<HashMap<String, Object>> listItem)
	{

		// Each map key is bound to the view at the same position in the second array, e.g. "k2" to
		// txtlistK2; "id" stays in the map but is not shown.
		SimpleAdapter listItemAdapter = new SimpleAdapter(this, listItem, R.layout.searchlistdata,
				new String[] { "index", "name", "k1", "k2", "k3", "address"},
				new int[] { R.id.txtListIndex, R.id.txtListName, R.id.txtlistK1,R.id.txtlistK2,R.id.txtlistK3, R.id.txtListAddress});
		lstSearch.setAdapter(listItemAdapter);		

		//添加点击事件
		lstSearch.setBackgroundColor(Color.WHITE);
		lstSearch.setCacheColorHint(Color.TRANSPARENT);	
		lstSearch.setOnItemClickListener(listdata_click);
	}
	
}

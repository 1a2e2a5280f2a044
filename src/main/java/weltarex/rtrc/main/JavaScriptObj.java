/*
 * Holds a Context, a WebView and the AppConfig, and offers methods that show alerts and toasts,
 * return the map server URL, open RoadConditionsActivity with a data string, record the current
 * search text and recenter the map. Recentering sends a javascript: URL back into the same
 * WebView.
 */
package weltarex.rtrc.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.webkit.WebView;

import weltarex.rtrc.config.AppConfig;
import weltarex.rtrc.config.City;

public class JavaScriptObj extends Activity {
	
	private Context m_context = null;
	private WebView m_WebView = null;
	private AppConfig m_Appconfig = null;
	
	public JavaScriptObj(Context context, WebView webView, AppConfig Appconfig)
	{
		m_context = context;
		m_WebView = webView;
		m_Appconfig = Appconfig;
	}
	
	public void openAlert(String title, String content) {				
		Alert.alertDialog(m_context, title, content);
	}
	
	//获取地图服务器地址
	public String getServiceUrl()
	{
		return m_Appconfig.mapServerUrl;
	}
	
	//获取路况信息完毕
	public void LoadRoadMessOk()
	{
		Alert.ShowToast(m_context, 2000, Gravity.BOTTOM, null, "路况获取成功");
	}
	
	
	//显示路况界面
	public void ShowRoadConditions(String data) {
		try {
			Intent intent =new Intent();
			// The raw string travels unchanged as the "data" extra.
			intent.putExtra("data", data);
			intent.setClass(m_context, RoadConditionsActivity.class);
			m_context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 得到正在搜索的搜索项
	public void GetSearchData(String data) {

		// Blank or whitespace-only input is stored as "0"; otherwise the trimmed text is stored,
		// so "  bank " becomes "bank". A null argument throws on trim.
		if (data.trim().length() == 0){
			SearchActivity.searchData = "0";
		}else {
			if (data.trim() != null) {
				if (data.length() > 0) {
					SearchActivity.searchData = data.trim();
				} else {
					SearchActivity.searchData = "0";
				}
			} else {
				SearchActivity.searchData = "0";
			}
		}
	}
	
	//根据城市编码将地图中心移到该城市的中心点
	public void DoubleClickCityCenter(String cityCode)
	{
		// An empty code is ignored. A non-numeric code, or a null city, throws inside the try and
		// is printed. For example, "1234" is looked up as 1234, and the map moves only if both
		// coordinates of that city are above zero.
		if(cityCode.length()>0){
			try{
				long citycode = Long.parseLong(cityCode);
				City city = m_Appconfig.GetPointByCity(citycode);
				if (city.getX() > 0 && city.getY() > 0)  //城市中心点坐标有效时才移动地图
				{  
					m_WebView.loadUrl("javascript:map.setCenter(new Weltarex.CLDPoint(" +city.getX() +"," +city.getY()+"));");  
				}			
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}

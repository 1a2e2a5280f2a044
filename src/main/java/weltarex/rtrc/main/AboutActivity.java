/*
 * Shows the about screen. onCreate takes the shared AppConfig from the RTRCApp application and
 * binds the views through GetElement. It then fills in the version, the map code and the region
 * text, and wires up three buttons. The back button closes the screen with a slide animation. The
 * update button opens the configured link when it is non-empty, and the help button starts
 * TipsActivity with a tag naming this screen.
 */
package weltarex.rtrc.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import weltarex.rtrc.config.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends Activity {
	
	private AppConfig m_appConfig = null;
	
	private Button btnBack = null;
	private TextView txtVersion = null;
	private TextView txtMapNO = null;
	private TextView txtMessTitle = null;
	private TextView txtWeb = null;
	private Button btnHelp = null;
	private Button btnGetCM = null;
	private TextView txtWeb1 = null;
	
	private View.OnClickListener btnBack_click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AboutActivity.this.finish();
			AboutActivity.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	};
	
	private View.OnClickListener btnGetCM_click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				 // An empty link makes the button do nothing. A failure while parsing the link or
				 // starting the viewer is only printed.
				 String strURL = m_appConfig.NAVIONE_LinkURL;
			     if(strURL.length() > 0) {
				 Uri uri = Uri.parse(strURL);
				 startActivity(new Intent(Intent.ACTION_VIEW, uri));
			     }
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private View.OnClickListener btnHelp_click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The "tag" extra passes this screen's name to TipsActivity.
			startActivity(new Intent().setClass(
					AboutActivity.this, TipsActivity.class).putExtra("tag",
					"AboutActivity"));
		}
	};

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, which is why the order
        // here matters.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);
        RTRCApp m_app = (RTRCApp) getApplication();
		m_appConfig = m_app.GetAppConfig();
        // GetElement must run after setContentView, because findViewById searches the about
        // layout, and before the view fields are used below.
        GetElement();
        try {
			// mapAPIServerUrl is parsed as a JSON object and its GScode value is shown. If the
			// text is not valid JSON or lacks that key, the exception is printed and the map code
			// view keeps its layout text.
			JSONObject json = new JSONObject(m_appConfig.mapAPIServerUrl);
			txtMapNO.setText(json.getString("GScode"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
        txtVersion.setText(m_appConfig.versionName);
        // The region line is prefixed only when RegionText is non-empty: region "X" gives "X\n"
        // ahead of the fixed name, and an empty region gives the name alone.
        String s = "";
        if(m_appConfig.RegionText.length() > 0)
        	 s = m_appConfig.RegionText+"\n";       
        txtMessTitle.setText(s+"示例导航科技股份有限公司");
        txtWeb.setText("http://www.navimaker.example");
        btnBack.setOnClickListener(btnBack_click);
        btnGetCM.setOnClickListener(btnGetCM_click);
        btnHelp.setOnClickListener(btnHelp_click);
    }
    
    private void GetElement(){
    	btnBack = (Button)findViewById(R.id.btnAboutBack);
        txtVersion = (TextView)findViewById(R.id.txtVersionInfo);
        txtMapNO = (TextView)findViewById(R.id.txtMapNOInfo);
        txtMessTitle = (TextView)findViewById(R.id.txtMessTitleInfo);
        txtWeb = (TextView)findViewById(R.id.txtWebInfo);
        btnHelp = (Button)findViewById(R.id.btnHelp);
        btnGetCM = (Button)findViewById(R.id.btnUpdate);
    }
}

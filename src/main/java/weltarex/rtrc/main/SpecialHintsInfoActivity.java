/*
 * Loads a hints web page into a title-less WebView, with a back button that closes the screen. The
 * URL comes from the application's config, and a non-empty ProtocalURL overrides it. A cancelable
 * loading dialog is dismissed by whichever comes first, the page-finished callback or onDestroy,
 * and both then clear the shared myDialog field.
 */
package weltarex.rtrc.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import weltarex.rtrc.config.AppConfig;

public class SpecialHintsInfoActivity extends Activity {

	/**
	 * Null whenever no loading dialog is showing, so the null checks stop a second dismiss.
	 */
	private ProgressDialog myDialog;
	private AppConfig appConfig;

	private Button btnBack;
	private WebView webview;
	private TextView txtHintsInfo;
	private LinearLayout abSpecialHints;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 取消标题
		setContentView(R.layout.specialhintsinfo);

		RTRCApp m_app = (RTRCApp) getApplication();
		appConfig = m_app.GetAppConfig(); // 取得启动本程序的 ApplicationConfig

		GetElement();
		btnBack.setOnClickListener(btnBack_click);
		abSpecialHints.setBackgroundColor(Color.WHITE);
		webview.setScrollContainer(false);
		webview.setPadding(0, 0, 0, 0); // 去掉空白的边
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY); // 滚动条作为覆盖
		String strUrl = this.appConfig.GetSpecialHintsInfoUrl();

		if (this.appConfig.ProtocalURL.length() > 0) {
			strUrl = this.appConfig.ProtocalURL;
		}

		webview.loadUrl(strUrl);

		// show a ProgressDialog
		myDialog = new ProgressDialog(this);
		myDialog.setMessage("奋力加载中...");
		myDialog.setIndeterminate(true);
		myDialog.setCancelable(true);
		myDialog.show();

		// A WebViewClient also keeps links that are tapped inside this WebView instead of handing
		// them to another app.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// may be called more than once (redirects, frames)
				if (myDialog != null) {
					myDialog.dismiss();
					myDialog = null;
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// the page may still be loading
		if (myDialog != null) {
			myDialog.dismiss();
			myDialog = null;
		}
		super.onDestroy();
	}

	/**
	 * Plays a slide-right exit in place of the default transition; overridePendingTransition must
	 * follow finish to apply to it.
	 */
	private View.OnClickListener btnBack_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SpecialHintsInfoActivity.this.finish();
			SpecialHintsInfoActivity.this.overridePendingTransition(
					android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	};

	/**
	 * Must run before onCreate touches any of these views, since they stay null until then.
	 */
	private void GetElement() {
		btnBack = (Button) findViewById(R.id.btnHintsBack);
		webview = (WebView) findViewById(R.id.webMess);

		abSpecialHints = (LinearLayout) findViewById(R.id.abSpecialHints);
	}
}

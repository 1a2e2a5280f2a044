/*
 * The start screen offers three actions. OK chooses the next screen from a stored first-run flag,
 * Exit closes the screen, and the hints text opens a detail screen on top.
 */
package weltarex.rtrc.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * 启动页：特别提示。确定后首次运行进入使用帮助，以后进入地图首页。
 */
public class SpecialHintsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.specialhints);

		Button btnOk = (Button) findViewById(R.id.btnOk);
		Button btnExit = (Button) findViewById(R.id.btnExit);
		TextView txtHintsInfo = (TextView) findViewById(R.id.txthints6);

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing flag counts as a first run. This screen only reads the flag and never
				// stores it.
				boolean flagFirst = getSharedPreferences("setting",
						Context.MODE_PRIVATE).getBoolean("flagFirst", true);
				if (flagFirst) {
					startActivity(new Intent(SpecialHintsActivity.this,
							TipsActivity.class).putExtra("tag", "IndexActivity"));
				} else {
					startActivity(new Intent(SpecialHintsActivity.this,
							IndexActivity.class));
				}
				// Finishing removes the start screen, so Back from the next screen does not return
				// to it.
				finish();
			}
		});
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		txtHintsInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SpecialHintsActivity.this,
						SpecialHintsInfoActivity.class));
			}
		});
	}
}

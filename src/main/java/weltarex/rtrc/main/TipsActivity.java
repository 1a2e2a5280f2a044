/*
 * Shows three swipeable tip pages with three indicator images that both mark and select the
 * current page. On creation it sets flagFirst to false in the "setting" preferences to record that
 * the tips were seen. Page changes update the shared current index, which the touch handler reads
 * so that a left swipe on the last page closes the screen, first opening IndexActivity when the
 * intent's "tag" extra is "IndexActivity".
 */
package weltarex.rtrc.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class TipsActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener {

	private ViewPager viewPager;
	private ArrayList<View> views;
	private LayoutInflater inflater;
	private PagerAdapter pagerAdapter;
	/**
	 * current is the selected page index, written by the page listener; count is the page total,
	 * fixed once the views list is filled.
	 */
	private int current, count;
	private ArrayList<ImageView> imgs;
	private ImageView imageView1, imageView2, imageView3;
	/**
	 * X positions of the last touch down and up, compared to detect a left swipe on the last page.
	 */
	private float down = 0, up = 0;
	private String tag = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tips_view);
		Bundle bundle = getIntent().getExtras();
		// Needs the launching intent to carry extras; tag decides whether leaving the last page
		// opens IndexActivity.
		tag = bundle.getString("tag");
		// 获取SharedPreferences对象
		SharedPreferences sp = getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		boolean flagFirst = sp.getBoolean("flagFirst", true);
		// Only the first run writes the flag, so later launches skip the write.
		if (flagFirst) {
			// 存入数据
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("flagFirst", false);
			editor.commit();
		}

		imageView1 = (ImageView) findViewById(R.id.imageView1);
		imageView2 = (ImageView) findViewById(R.id.imageView2);
		imageView3 = (ImageView) findViewById(R.id.imageView3);
		imgs = new ArrayList<ImageView>();
		imgs.add(imageView1);
		imgs.add(imageView2);
		imgs.add(imageView3);
		imageView1.setOnClickListener(this);
		imageView2.setOnClickListener(this);
		imageView3.setOnClickListener(this);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		// The views list it serves is filled below before setAdapter, so getCount already returns
		// 3 when the pager first asks.
		pagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position));

				return views.get(position);
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}
		};

		views = new ArrayList<View>();
		inflater = LayoutInflater.from(this);
		View item0 = inflater.inflate(R.layout.tips_item0, null);
		View item1 = inflater.inflate(R.layout.tips_item1, null);
		View item2 = inflater.inflate(R.layout.tips_item2, null);

		views.add(item0);
		views.add(item1);
		views.add(item2);

		count = views.size();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pageChangeListener);
		viewPager.setCurrentItem(0);
		viewPager.setOnTouchListener(this);
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			current = position;
			// Marks the selected indicator focused and every other one normal; for example,
			// position 1 leaves indicators 0 and 2 normal.
			for (int i = 0; i < count; i++) {

				imgs.get(position).setImageResource(R.drawable.page_indicator_foc);

				if (position != i) {

					imgs.get(i).setImageResource(R.drawable.page_indicator_nor);

				}
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// A tap only jumps to the matching page; the page listener then updates the indicators.
		switch (id) {
		case R.id.imageView1:
			viewPager.setCurrentItem(0);
			break;

		case R.id.imageView2:
			viewPager.setCurrentItem(1);
			break;

		case R.id.imageView3:
			viewPager.setCurrentItem(2);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Swipe detection only runs on the last page.
		if (current == 2) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				down = event.getX();
			}
			if (action == MotionEvent.ACTION_UP) {
				up = event.getX();
				// swiping left on the last page leaves the tips
				if (down - up > 30) {
					if(tag.equals("IndexActivity")){
						startActivity(new Intent(TipsActivity.this, IndexActivity.class));
					}
					finish();
					
					overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);
				}
			}
		}
		// Returning false lets the ViewPager handle the same touch, so paging keeps working.
		return false;
	}

}

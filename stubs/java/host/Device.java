/*
 * Host stand-in (stubs/ of RTRC): plays the device for the app under Robolectric. It launches
 * the manifest's launcher activity, keeps the activity stack as Android would (starting what the
 * app starts, going back when a screen finishes), finishes page loads as the WebView would, lets
 * a user act on the screen, gives the device's fixes and cell, and prints what the screen shows.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class Device {
	public final Application app = RuntimeEnvironment.getApplication();
	/** Intents the app hands to other apps (browser, share), in order. */
	public final List<Intent> outside = new ArrayList<>();
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Map<Activity, Integer> pagesFinished = new HashMap<>();
	private int toastsShown = 0;
	private int outsideShown = 0;

	/** The device, with the app's launcher activity started as a user's tap on its icon does. */
	public static Device launch() {
		Device device = new Device();
		device.start(device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName()));
		return device;
	}

	public void start(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			if (!stack.isEmpty()) {
				// The current screen is paused and stopped before the new one is created. On
				// Android the old screen is paused first and stopped only after the new one has
				// resumed.
				stack.peek().pause().stop();
			}
			stack.push(Robolectric.buildActivity(type, intent).setup());
			settle();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public Activity activity() {
		return stack.isEmpty() ? null : stack.peek().get();
	}

	/** Runs what is due on the main thread, then follows the screens the app started or closed. */
	public void settle() {
		for (boolean changed = true; changed;) {
			shadowOf(Looper.getMainLooper()).idle();
			changed = false;
			Activity current = activity();
			if (current == null) {
				return;
			}
			finishPages(current);
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next == null) {
				next = shadowOf(app).getNextStartedActivity();
			}
			if (next != null) {
				// Only intents naming a component of this package are started, and launch modes
				// and intent flags are ignored, so every start pushes a new screen. Android
				// resolves implicit intents, which can land in the app itself, and applies the
				// flags.
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
					start(next);
				} else {
					outside.add(next);
				}
				changed = true;
			} else if (current.isFinishing()) {
				stack.pop().pause().stop().destroy();
				if (!stack.isEmpty()) {
					stack.peek().restart().resume();
				}
				changed = true;
			}
		}
	}

	/** The WebView's page loads finish as the app's WebViewClient expects. */
	private void finishPages(Activity activity) {
		List<WebView> webViews = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), WebView.class, webViews);
		Integer done = pagesFinished.getOrDefault(activity, 0);
		for (WebView web : webViews) {
			PageWebView page = Shadow.extract(web);
			if (page.getWebViewClient() != null && page.loaded.size() > 0 && done < webViews.size()) {
				// onPageFinished is given once per WebView per screen, with the first URL the page
				// got. Android's WebView reports each load it finishes.
				page.getWebViewClient().onPageFinished(web, page.loaded.get(0));
				pagesFinished.put(activity, ++done);
			}
		}
	}

	private static <T> void collect(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}

	/** Lets the app's timers run for that long, as a user waits. */
	public void waitSeconds(double seconds) {
		long end = SystemClock.uptimeMillis() + (long) (seconds * 1000);
		while (SystemClock.uptimeMillis() < end) {
			settle();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
		settle();
	}

	/** Waits, as a user does, until the condition holds; fails after 20 seconds. */
	public void waitFor(java.util.function.BooleanSupplier condition) {
		long end = SystemClock.uptimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (SystemClock.uptimeMillis() > end) {
				throw new AssertionError("waited 20 s in vain; the screen shows:\n" + screen());
			}
			waitSeconds(0.1);
		}
	}

	/** Closes every screen, as leaving the app does. */
	public void close() {
		while (!stack.isEmpty()) {
			stack.pop().pause().stop().destroy();
		}
	}

	public View view(String id) {
		int res = app.getResources().getIdentifier(id, "id", app.getPackageName());
		View v = activity().findViewById(res);
		if (v == null) {
			throw new IllegalArgumentException("no view " + id + " on " + activity().getClass().getSimpleName());
		}
		return v;
	}

	/** A tap: it does nothing on a view that can't be clicked. */
	public void click(String id) {
		View v = view(id);
		if (!v.isClickable() || !v.isEnabled()) {
			return;
		}
		// A tap here only ever checks the button through setChecked, so no click listener runs. On
		// Android a tap goes through performClick, which unchecks a checked CheckBox or Switch.
		if (v instanceof CompoundButton) {
			((CompoundButton) v).setChecked(true);
		} else {
			v.performClick();
		}
		settle();
	}

	/** Types the text at the end of the field, one character after another, as a keyboard does. */
	public void type(String id, String text) {
		TextView field = (TextView) view(id);
		for (char c : text.toCharArray()) {
			field.append(String.valueOf(c));
		}
		settle();
	}

	/** Taps row n of a list. */
	public void item(String id, int n) {
		AdapterView<?> list = (AdapterView<?>) view(id);
		list.performItemClick(null, n, list.getItemIdAtPosition(n));
		settle();
	}

	/** A finger swipe across the view: dx &lt; 0 is to the left. */
	public void swipe(String id, int dx) {
		View v = view(id);
		long t = SystemClock.uptimeMillis();
		// The gesture uses fixed points (x 300, y 100) and 200 ms, whatever the view's size.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 300 + dx / 2, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 300 + dx, 100, 0));
		settle();
	}

	/** The Back key: its release goes to the window on top, a dialog the press opened if any. */
	public void back() {
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		android.app.Dialog top = ShadowDialog.getLatestDialog();
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		if (top != null && top != before && top.isShowing()) {
			top.dispatchKeyEvent(up);
		} else {
			activity().dispatchKeyEvent(up);
		}
		settle();
	}

	/** Presses a button of the dialog on top: "ok" or "cancel". */
	public void dialog(String button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(button.equals("ok") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE)
				.performClick();
		settle();
	}

	/** The page on the current screen calls the app's javatojs object, as the map page does. */
	public Object page(String method, String... args) throws Exception {
		PageWebView page = Shadow.extract(webView());
		Object bridge = page.getJavascriptInterface("javatojs");
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method m = bridge.getClass().getMethod(method, types);
		m.setAccessible(true);
		Object result = m.invoke(bridge, (Object[]) args);
		settle();
		return result;
	}

	/** The WebView of the topmost screen that has one (a page keeps running under other screens). */
	public WebView webView() {
		for (ActivityController<? extends Activity> c : stack) {
			List<WebView> webViews = new ArrayList<>();
			collect(c.get().getWindow().getDecorView(), WebView.class, webViews);
			if (!webViews.isEmpty()) {
				return webViews.get(0);
			}
		}
		throw new IllegalStateException("no page on the screens");
	}

	/** The URLs and javascript: calls the app gave the current screen's page. */
	public List<String> pageCalls() {
		PageWebView page = Shadow.extract(webView());
		synchronized (page.loaded) {
			return new ArrayList<>(page.loaded);
		}
	}

	/** A GPS fix, as the GPS receiver gives it to the app. */
	public void gps(double lon, double lat, float bearing) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(lon);
		fix.setLatitude(lat);
		fix.setBearing(bearing);
		fix.setTime(System.currentTimeMillis());
		try {
			// The fix goes straight to the app's GPS object by reflection, without LocationManager
			// and without settle(). A real receiver delivers it through LocationManager listeners.
			Object config = app.getClass().getMethod("GetAppConfig").invoke(app);
			Object gps = config.getClass().getField("GPS").get(config);
			gps.getClass().getMethod("SetLocation", Location.class).invoke(gps, fix);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A fix of Android's network location provider. */
	public void networkFix(double lon, double lat) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLongitude(lon);
		fix.setLatitude(lat);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		settle();
	}

	/** The GSM cell the phone is in: operator is MCC and MNC, as "46000". */
	public void cell(String operator, int lac, int cid) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		shadowOf(tm).setCellLocation(cell);
		shadowOf(tm).setNetworkOperator(operator);
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
	}

	/** Does one action of the start command's list (see README), and says what it did. */
	public void act(String action) throws Exception {
		String[] w = action.trim().split("\\s+", 3);
		String arg = w.length > 1 ? w[1] : "";
		String rest = w.length > 2 ? w[2] : "";
		switch (w[0]) {
		case "click":
			click(arg);
			break;
		case "type":
			type(arg, rest);
			break;
		case "item":
			item(arg, Integer.parseInt(rest));
			break;
		case "swipe":
			swipe(arg, Integer.parseInt(rest));
			break;
		case "back":
			back();
			break;
		case "dialog":
			dialog(arg);
			break;
		case "page":
			Object result = rest.isEmpty() ? page(arg) : page(arg, rest.split("\\|"));
			if (result != null) {
				System.out.println("page got: " + result);
			}
			break;
		case "gps":
			gps(Double.parseDouble(arg), Double.parseDouble(w[2].split(" ")[0]),
					w[2].contains(" ") ? Float.parseFloat(w[2].split(" ")[1]) : 0);
			break;
		case "netfix":
			networkFix(Double.parseDouble(arg), Double.parseDouble(rest));
			break;
		case "cell":
			String[] c = rest.split(" ");
			cell(arg, Integer.parseInt(c[0]), Integer.parseInt(c[1]));
			break;
		case "wait":
			waitSeconds(Double.parseDouble(arg));
			break;
		case "show":
			break;
		default:
			throw new IllegalArgumentException("unknown action: " + action);
		}
	}

	/** What the screen shows: its views with ids, new toasts, the dialog, the page's calls. */
	public String screen() {
		StringBuilder s = new StringBuilder();
		Activity a = activity();
		if (a == null) {
			return "(the app is closed)\n";
		}
		s.append("== ").append(a.getClass().getSimpleName()).append('\n');
		describe(a.getWindow().getDecorView(), s);
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; toastsShown < toasts.size(); toastsShown++) {
			ShadowToast toast = Shadow.extract(toasts.get(toastsShown));
			s.append("toast: ").append((String) ReflectionHelpers.getField(toast, "text")).append('\n');
		}
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof AlertDialog && d.isShowing()) {
			s.append("dialog: ").append(shadowOf((AlertDialog) d).getTitle()).append(" / ")
					.append(shadowOf((AlertDialog) d).getMessage()).append('\n');
		}
		for (; outsideShown < outside.size(); outsideShown++) {
			Intent intent = outside.get(outsideShown);
			Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			s.append("handed to another app: ").append(intent.getAction()).append(' ')
					.append(shared == null ? intent.getData() : shared.getStringExtra(Intent.EXTRA_TEXT)).append('\n');
		}
		return s.toString();
	}

	private void describe(View v, StringBuilder s) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? app.getResources().getResourceEntryName(v.getId()) : null;
		if (v instanceof WebView) {
			List<String> calls = ((PageWebView) Shadow.extract(v)).loaded;
			s.append(id).append(" page: ").append(calls).append('\n');
		} else if (v instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				s.append(id).append(" row ").append(i).append(": ").append(adapter.getItem(i)).append('\n');
			}
			return;
		} else if (v instanceof TextView) {
			s.append(id == null ? "" : id + ": ").append(((TextView) v).getText());
			if (v instanceof CompoundButton && ((CompoundButton) v).isChecked()) {
				s.append(" (checked)");
			}
			s.append(picture(v.getBackground())).append('\n');
		} else if (v instanceof ImageView && id != null) {
			s.append(id).append(": picture").append(picture(((ImageView) v).getDrawable())).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				describe(((ViewGroup) v).getChildAt(i), s);
			}
		}
	}

	private String picture(Drawable d) {
		if (d == null) {
			return "";
		}
		int res = shadowOf(d).getCreatedFromResId();
		if (res > 0) {
			return " [" + app.getResources().getResourceEntryName(res) + "]";
		}
		if (d instanceof BitmapDrawable) {
			return " [bitmap " + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight() + "]";
		}
		return "";
	}
}

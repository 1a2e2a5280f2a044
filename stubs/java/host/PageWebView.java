/*
 * Host stand-in (stubs/ of RTRC): Robolectric's WebView runs no page, so this shadow keeps every
 * URL and javascript: call the app gives its WebViews, for the start command and the tests to
 * show and check. Registered for all runs in robolectric.properties.
 */
package host;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Records each URL given to loadUrl, then lets Robolectric's shadow handle it.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
	public final List<String> loaded = Collections.synchronizedList(new ArrayList<String>());

	@Implementation
	@Override
	protected void loadUrl(String url) {
		loaded.add(url);
		super.loadUrl(url);
	}
}

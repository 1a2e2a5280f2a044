/*
 * Drives the search screen opened from the map. A search types a key, the app asks the page with
 * searchPOIKen, and the page's GetSearchData answer fills the result list. The key is then written
 * to the history file WeltarexRTRC.txt, keys joined by "@". search() waits for the progress dialog
 * to close, so each following step sees the answer handled.
 */
package weltarex.rtrc.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import weltarex.Android.ShareLib.FileOperation;

/** Search with its history. */
public class SearchTest extends OnDevice {
	/**
	 * Two POIs whose k codes are shown split into groups of three.
	 */
	private static final String FOUND = "[{\"id\":1,\"name\":\"深圳北站\",\"address\":\"深圳市龙华区民治街道\",\"k\":\"612345678\"},"
			+ "{\"id\":4,\"name\":\"布吉站\",\"address\":\"深圳市龙岗区布吉街道\",\"k\":\"645678912\"}]";

	@Before
	public void openSearch() throws Exception {
		device.start(new Intent(device.app, IndexActivity.class));
		device.page("LoadRoadMessOk");
		device.click("btnSearch");
	}

	private ListView list(String id) {
		return (ListView) device.view(id);
	}

	private String history() throws Exception {
		return FileOperation.read(device.app.openFileInput("WeltarexRTRC.txt"));
	}

	/** Searches the key; the page answers with the given data. */
	private void search(String key, String answer) throws Exception {
		device.type("etxtSearch", key);
		device.click("btnSearch");
		assertTrue(device.pageCalls().contains("javascript:searchPOIKen('" + key + "');"));
		// The dialog is taken before the answer, so the wait below follows this search's own
		// dialog.
		Dialog searching = ShadowDialog.getLatestDialog();
		device.page("GetSearchData", answer);
		device.waitFor(() -> !searching.isShowing());
	}

	@Test
	public void resultsListThePoisAndARowShowsItOnTheMap() throws Exception {
		search("深圳", FOUND);
		ListView results = list("lstSearch");
		assertEquals(2, results.getCount());
		HashMap<?, ?> row = (HashMap<?, ?>) results.getItemAtPosition(1);
		// Rows count from 1: position 1 is index 2. The k code 645678912 splits into k1 645 and k3
		// 912.
		assertEquals(2, row.get("index"));
		assertEquals("布吉站", row.get("name"));
		assertEquals("645", row.get("k1").toString());
		assertEquals("912", row.get("k3").toString());
		// A single key is saved with a trailing @.
		assertEquals("深圳@", history());

		device.item("lstSearch", 1);
		assertTrue(device.activity() instanceof IndexActivity);
		// The call gives the row's position 1, not its index 2 or the POI's id 4.
		assertTrue(device.pageCalls().contains("javascript:ShowSearchPOI('1');"));
	}

	@Test
	public void historyKeepsFiveNewestWithARepeatMovedToTheFront() throws Exception {
		// Back closes the search screen opened before the test, so the file written next is read
		// when search reopens.
		device.back();
		try (FileOutputStream out = device.app.openFileOutput("WeltarexRTRC.txt", Context.MODE_PRIVATE)) {
			FileOperation.save(out, "a@b@c@d@e@f");
		}
		device.click("btnSearch");
		// Six keys in the file show as five rows.
		device.waitFor(() -> list("lstSearchRecord").getCount() == 5);
		search("g", FOUND);
		// The new key goes first, followed by the first five old keys; f is gone, so six keys are
		// saved.
		assertEquals("g@a@b@c@d@e", history());

		// Picking a row returns to the map, where the search button reopens the search.
		device.item("lstSearch", 0);
		device.click("btnSearch");
		search("c", FOUND);
		// The repeated c moves to the front and e drops, leaving five keys.
		assertEquals("c@g@a@b@d", history());

		device.item("lstSearch", 0);
		try (FileOutputStream out = device.app.openFileOutput("WeltarexRTRC.txt", Context.MODE_PRIVATE)) {
			FileOperation.save(out, "深圳北站@北站@南山");
		}
		device.click("btnSearch");
		search("北站", FOUND);
		// Keys match only as whole keys: 北站 moves to the front while 深圳北站, which contains it,
		// stays in place.
		assertEquals("北站@深圳北站@南山", history());
	}

	@Test
	public void aCancelledSearchEndsWhenTheNextStarts() throws Exception {
		device.type("etxtSearch", "火星");
		device.click("btnSearch");
		ShadowDialog.getLatestDialog().cancel();
		((EditText) device.view("etxtSearch")).setText("");
		// type() appends, so the field was emptied first for the key to be 深圳 alone.
		search("深圳", FOUND);
		ListAdapter shown = list("lstSearch").getAdapter();
		// Had the cancelled search's answer still come, it would have replaced the list; the same
		// adapter after 2.5 s shows it did not.
		device.waitSeconds(2.5);
		assertSame(shown, list("lstSearch").getAdapter());
	}

	@Test
	public void leavingDuringASearchDropsItsAnswer() throws Exception {
		device.type("etxtSearch", "深圳");
		device.click("btnSearch");
		device.waitFor(() -> device.pageCalls().contains("javascript:searchPOIKen('深圳');"));
		ShadowDialog.getLatestDialog().cancel();
		device.back();
		assertTrue(device.activity() instanceof IndexActivity);
		// The answer comes after the search screen is left; no history file afterwards means it
		// was dropped.
		device.page("GetSearchData", FOUND);
		device.waitSeconds(1.5);
		assertFalse(device.app.getFileStreamPath("WeltarexRTRC.txt").exists());
	}

	@Test
	public void emptyKeywordAndNoResultsAreSaid() throws Exception {
		// With an empty key a toast asks for one.
		device.click("btnSearch");
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());

		// An empty answer gives an alert and an empty list.
		search("火星", "");
		assertEquals("没有搜索到数据", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(0, list("lstSearch").getCount());
	}
}

/*
 * Tests WindowActivity as the shell's page host: the root window with its splash overlay and bound
 * services, and how addresses become loads. It also covers back-key handling and the queue of
 * script, history and URL tasks run against named WebViews. The rest covers pop-up WebViews and
 * opening, styling and closing windows through WindowManager. Each test opens windows with
 * ShellTestBase.open and moves the main looper on so posted work runs before the assertions.
 */
package com.dorvotra.powerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.activity.callback.WebViewOperCallback;
import com.dorvotra.powerapp.core.WindowManager;
import com.dorvotra.powerapp.service.PowerWidgetOne;
import com.dorvotra.xzsnrs.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The root window, keys and the window calls of WindowActivity. */
public class WindowActivityTest extends ShellTestBase {

	@Test
	public void rootWindowLoadsFirstPageWithServicesBound() throws Exception {
		ActivityController<WindowActivity> controller = Robolectric.buildActivity(WindowActivity.class,
				new Intent().putExtra("winid", "root").putExtra("winurl", "index.html")).setup();
		WindowActivity root = controller.get();
		RelativeLayout layout = root.getmLayout();
		// Child count right after setup, while the splash overlay is still in the layout; after
		// 2000 ms more of looper time there is one child fewer.
		int withSplash = layout.getChildCount();
		idle(300);
		WebView webView = root.getWebView("root");
		// A relative winurl is loaded under AppDefine.BASE_PATH.
		assertEquals(AppDefine.BASE_PATH + "index.html", lastUrl(webView));
		// Every service from service.xml is bound to the WebView under its own id, as the same
		// instance the manager holds.
		for (String id : serviceIds()) {
			assertSame(id, service(id), shadowOf(webView).getJavascriptInterface(id));
		}
		assertNotNull(shadowOf(webView).getJavascriptInterface("PowerInit"));
		// The page WebView uses a software layer, and the window pans for the soft keyboard.
		assertEquals(View.LAYER_TYPE_SOFTWARE, webView.getLayerType());
		assertEquals(LayoutParams.SOFT_INPUT_ADJUST_PAN, root.getWindow().getAttributes().softInputMode);
		// Child 0 of the layout starts GONE; setStateBarVis later makes it VISIBLE.
		assertEquals(View.GONE, layout.getChildAt(0).getVisibility());
		idle(2000);
		assertEquals(withSplash - 1, layout.getChildCount());
		assertSame(root, WindowManager.getInstance().getWindow("root"));

		// Pausing and resuming the activity forward onPause and onResume to the page's
		// _PowerWindow object.
		controller.pause();
		assertEquals("javascript:window._PowerWindow.onPause()", lastUrl(webView));
		controller.resume();
		assertEquals("javascript:window._PowerWindow.onResume()", lastUrl(webView));

		root.setStateBarVis();
		idle(10);
		assertEquals(View.VISIBLE, layout.getChildAt(0).getVisibility());
	}

	@Test
	public void httpAddressLoadsAsItIsWithDeviceId() {
		// An http winurl is loaded as given, except that the DEVICEID value is replaced by the id
		// pexWidgetOne reports.
		WindowActivity window = open("web", "http://127.0.0.1/a?deviceId=DEVICEID");
		String id = ((PowerWidgetOne) service("pexWidgetOne")).getDeviceIDin(window);
		assertEquals("http://127.0.0.1/a?deviceId=" + id, lastUrl(window.getWebView("root")));
		// Without a winid no root WebView is created.
		assertNull(open(null, "index.html").getWebView("root"));
	}

	@Test
	public void keysReportedToPageOrHandledByShell() {
		WindowActivity root = open("root", "index.html");
		WebView webView = root.getWebView("root");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With setReportKey(0, 1), back goes to the page as onKeyPressed(0) and onKeyDown returns
		// false; with 0 the shell handles it and shows a toast instead of finishing.
		root.setReportKey(0, 1);
		assertFalse(root.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("javascript:window._PowerWindow.onKeyPressed(0)", lastUrl(webView));
		root.setReportKey(0, 0);
		assertFalse(root.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		idle(10);
		assertEquals("再按一次返回退出系统", ShadowToast.getTextOfLatestToast());
		assertFalse(root.isFinishing());

		// Back on a window that is not yet loading must not throw; nothing else is asserted.
		WindowActivity early = Robolectric.buildActivity(WindowActivity.class,
				new Intent().putExtra("winid", "early").putExtra("winurl", "index.html")).setup().get();
		early.onKeyDown(KeyEvent.KEYCODE_BACK, back); // before its page starts loading

		WindowActivity page = open("page", "https://service.example/a");
		// When the WebView can go back, back steps one entry through its history instead of
		// closing.
		shadowOf(page.getWebView("root")).setCanGoBack(true);
		assertFalse(page.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(page.getWebView("root")).getGoBackInvocations());
		// Once the page is on the indexCode route address, back finishes the window even though
		// the WebView could still go back.
		page.changeUrl("root", "https://service.example/localcfc-web/#/indexCode");
		idle(10);
		page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(page.isFinishing());
	}

	@Test
	public void tasksReachTheirHandlersInQueueOrder() {
		WindowActivity root = open("root", "index.html");
		final WebView webView = root.getWebView("root");
		// One history entry, so getWebViewHisUrl with index 0 has an address to report.
		shadowOf(webView).pushEntryToHistory("file:///a.html");
		final List<String> seen = new ArrayList<String>();
		WebViewOperCallback callback = new WebViewOperCallback() {
			public void onGetWebViewCanGoBack(boolean canGoBack, Object signal) {
				seen.add(signal + " " + canGoBack + " " + lastUrl(webView));
			}

			public void onGetHisUrl(String url, Object signal) {
				seen.add(signal + " " + url + " " + lastUrl(webView));
			}
		};
		// Tasks queue in call order and run on the looper; each callback records its signal, its
		// answer and the last loaded URL, which shows which scripts had already run.
		root.execScript(webView, "one()");
		root.checkWebViewCanGoBack("root", -1, "s1", callback);
		root.execScript("root", "two()");
		root.getWebViewHisUrl("root", 0, "s2", callback);
		// A task for an unknown WebView id is dropped without stopping the queue.
		root.execScript("none", "lost()");
		root.changeUrl("root", "c.html");
		// An index of -5 is out of range and gives no callback, so only s1 and s2 appear.
		root.getWebViewHisUrl("root", -5, "s3", callback);
		idle(10);
		// s1 sees one() but not two(), and s2 sees two(), so tasks ran strictly in order, with
		// c.html loaded last.
		assertEquals("[s1 false javascript:one(), s2 file:///a.html javascript:two()]", seen.toString());
		assertEquals(AppDefine.BASE_PATH + "c.html", lastUrl(webView));
	}

	@Test
	public void popWindowsCreateResizeHideAndClose() {
		WindowActivity root = open("root", "index.html");
		// Arguments are the id, the address, then x, y, width and height; getWebViewPos reports
		// top as the y value, 20.
		root.createPopwnd("p1", "pop.html?x=1", 10, 20, 100, 200);
		idle(200);
		WebView pop = root.getWebView("p1");
		assertEquals(AppDefine.BASE_PATH + "pop.html?x=1", lastUrl(pop));
		assertNotNull(shadowOf(pop).getJavascriptInterface("pexWindow"));
		assertEquals(0xff7bb0e8, shadowOf(pop).getBackgroundColor());
		assertEquals(20, root.getWebViewPos(pop).top);
		// The pop-up WebView sits in a pull container, its parent, which takes the width and
		// visibility changes.
		View pull = (View) pop.getParent();
		// After resizing to y 6 and width 50 and hiding, the top, the container width and
		// INVISIBLE are checked once the looper runs.
		root.resizePopWnd("p1", 5, 6, 50, 60);
		root.hideWebView(pop);
		idle(10);
		assertEquals(6, root.getWebViewPos(pop).top);
		assertEquals(50, pull.getLayoutParams().width);
		assertEquals(View.INVISIBLE, pull.getVisibility());
		root.bringWebViewToFront(pop);
		// Bringing the pop-up to front and resetting its pull layout make the container visible
		// again.
		root.resetPullLayout(pop, "1");
		root.execScript("p1", "hi()");
		idle(10);
		assertEquals(View.VISIBLE, pull.getVisibility());
		assertEquals("javascript:hi()", lastUrl(pop));
		// Closing drops the WebView from the id lookup and its position record, and detaches its
		// container from the view tree.
		root.closePopWnd("p1");
		idle(10);
		assertNull(root.getWebView("p1"));
		assertNull(root.getWebViewPos(pop));
		assertNull(pull.getParent());
	}

	@Test
	public void windowCallsOpenStyleAndClose() {
		WindowActivity root = open("root", "index.html");
		// Style 3 opens with the in_top enter animation.
		root.createActivity(new Intent(root, WindowActivity.class).putExtra("winid", "w2"), 3);
		idle(10);
		assertEquals("w2", shadowOf(root).getNextStartedActivity().getStringExtra("winid"));
		assertEquals(R.anim.in_top, shadowOf(root).getPendingTransitionEnterAnimationResourceId());

		// 1 asks for dark status-bar text, which shows as the light-status-bar flag.
		root.setStatusBarDarkTheme(1);
		idle(10);
		assertTrue((root.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
		// #FF0000 parses to 0xffff0000, opaque red, which is set as the window's status bar
		// colour.
		root.setTitleBarColor("#FF0000", false);
		assertEquals(0xffff0000, root.getWindow().getStatusBarColor());

		WindowActivity w2 = open("w2", "b.html");
		// With mCanntClose set, close(0) leaves the window open and sets mCloseAfterToast instead.
		w2.mCanntClose = true;
		w2.close(0);
		assertFalse(w2.isFinishing());
		assertTrue(w2.mCloseAfterToast);
		// closeAllWindow keeps root open and unregisters the others: w2, whose close was held,
		// leaves the manager, and w3 finishes with the out_right exit animation.
		WindowManager.getInstance().closeAllWindow();
		assertFalse(root.isFinishing());
		assertNull(WindowManager.getInstance().getWindow("w2"));
		WindowActivity w3 = open("w3", "c.html");
		WindowManager.getInstance().closeAllWindow();
		assertTrue(w3.isFinishing());
		assertEquals(R.anim.out_right, shadowOf(w3).getPendingTransitionExitAnimationResourceId());
		assertSame(root, WindowManager.getInstance().getWindow("root"));
	}
}

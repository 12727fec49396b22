/*
 * Exercises the page-facing side of a window. It covers the pexWindow bridge that opens windows,
 * shows toasts and delays a close, and the WebChromeClient and WebViewClient hooks behind loading
 * dialogs, JS alerts and confirms, the error page and outside links. It also covers the pexStorage
 * key-value service. Each test opens a window through ShellTestBase.open, calls the bridge objects
 * or client callbacks directly, and moves the main looper on with idle so posted work runs.
 */
package com.dorvotra.powerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.service.PowerStorage;
import com.dorvotra.powerapp.service.PowerWindow;
import com.dorvotra.powerapp.service.toast.WebReloadView;
import com.dorvotra.powerapp.webview.PowerWebViewUtil;
import com.dorvotra.xzsnrs.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** pexWindow, the page's dialogs and loading, and pexStorage. */
public class PageShellTest extends ShellTestBase {

	@Test
	public void pexWindowOpensWindowAndToasts() {
		WindowActivity root = open("root", "index.html");
		PowerWindow window = (PowerWindow) shadowOf(root.getWebView("root")).getJavascriptInterface("pexWindow");
		// The first argument is the caller's sid; the idle lets work posted to the main looper run
		// before the started intent is read.
		window.open(1, "news", "news.html", 0, 0);
		idle(10);
		Intent next = shadowOf(root).getNextStartedActivity();
		assertEquals("news", next.getStringExtra("winid"));
		assertEquals("news.html", next.getStringExtra("winurl"));
		// A window opened from pexWindow uses the in_right enter animation.
		assertEquals(R.anim.in_right, shadowOf(root).getPendingTransitionEnterAnimationResourceId());

		window.toast(1, 1, "已保存", 2000);
		idle(10);
		assertEquals("已保存", ShadowToast.getTextOfLatestToast());
		// close(0) right after a 2000 ms toast waits: the window stands until 2000 ms of looper
		// time have passed.
		root.close(0);
		assertFalse(root.isFinishing());
		idle(2000);
		assertTrue(root.isFinishing());
	}

	@Test
	public void httpPageLoadingToastAndReloadBar() {
		WindowActivity root = open("web", "http://127.0.0.1/page");
		WebView webView = root.getWebView("root");
		// Progress 0 on an http page shows a ProgressDialog as a loading toast; progress 100 hides
		// it once the looper runs.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 0);
		ProgressDialog toast = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(toast.isShowing());
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		idle(10);
		assertFalse(toast.isShowing());

		// Each cancelled load adds a WebReloadView bar over the page: imageButton1 removes the
		// bar, txt_reload loads the same address again and removes it, and imageButton2 finishes
		// the window.
		WebReloadView bar = cancelLoading(webView);
		bar.findViewById(R.id.imageButton1).performClick();
		assertNull(bar.getParent());
		bar = cancelLoading(webView);
		bar.findViewById(R.id.txt_reload).performClick();
		assertEquals("http://127.0.0.1/page", lastUrl(webView));
		assertNull(bar.getParent());
		cancelLoading(webView).findViewById(R.id.imageButton2).performClick();
		assertTrue(root.isFinishing());
	}

	/**
	 * Starts a load, cancels its dialog as a user would, and returns the WebView's last child,
	 * where the reload bar is added.
	 */
	private static WebReloadView cancelLoading(WebView webView) {
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 0);
		ShadowDialog.getLatestDialog().cancel();
		idle(10);
		return (WebReloadView) webView.getChildAt(webView.getChildCount() - 1);
	}

	@Test
	public void pageDialogsErrorsAndLinks() {
		WindowActivity root = open("root", "index.html");
		WebView webView = root.getWebView("root");
		// A local page leaves a loading dialog up until onPageFinished hides it.
		Dialog loading = ShadowDialog.getLatestDialog();
		// A JsResult with no receiver is enough here, since the shadow records whether it was
		// cancelled.
		JsResult result = new JsResult(null);
		shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "", "删除吗？", result);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(10);
		// The confirm's negative button cancels the page's JsResult.
		assertTrue(shadowOf(result).wasCancelled());
		shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "你好", result);
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals("你好", shadowOf((AlertDialog) alert).getMessage().toString());

		shadowOf(webView).getWebViewClient().onPageFinished(webView, "x");
		assertFalse(loading.isShowing());
		// A load error sends the WebView to the local error.html after about 600 ms of looper time
		// and stores the failed address under failingUrl.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "down", "http://127.0.0.1/gone");
		idle(600);
		assertEquals(AppDefine.BASE_PATH + "error.html", lastUrl(webView));
		assertEquals("http://127.0.0.1/gone", ((PowerStorage) service("pexStorage")).getItem(0, "failingUrl"));

		// tel: links are not loaded in the WebView: shouldOverrideUrlLoading returns true and they
		// go out as an ACTION_VIEW intent.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:10086"));
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());
		assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode()); // no http scripts in https pages
		// An http link is also overridden, but the shell loads it into the same WebView.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1/next"));
		assertEquals("http://127.0.0.1/next", lastUrl(webView));

		PowerWebViewUtil init = (PowerWebViewUtil) shadowOf(webView).getJavascriptInterface("PowerInit");
		// powerInit returns 1 and then posts a call to window.pexOnload back into the page.
		assertEquals(1, init.powerInit());
		idle(10);
		assertEquals("javascript:javascript:window.pexOnload()", lastUrl(webView));
	}

	@Test
	public void pexStorageKeepsItemsForEverySid() {
		WindowActivity root = open("root", "index.html");
		PowerStorage storage = (PowerStorage) shadowOf(root.getWebView("root")).getJavascriptInterface("pexStorage");
		// Items are not kept apart by sid: a value set under sid 1 reads back under sid 7.
		storage.setItem(1, "user", "张三");
		assertEquals("张三", storage.getItem(7, "user"));
		storage.removeItem(1, "user");
		assertNull(storage.getItem(1, "user"));
		// is_first_open reads true while unset, and false written under one sid is seen under
		// another.
		assertTrue(storage.getBoolItem(1, "is_first_open"));
		storage.setBoolItem(1, "is_first_open", false);
		assertFalse(storage.getBoolItem(2, "is_first_open"));
		// setItemEx and getItemEx take a Context, and what they write is also visible through
		// getItem.
		storage.setItemEx(root, "k", "v");
		assertEquals("v", storage.getItemEx(RuntimeEnvironment.getApplication(), "k"));
		assertNotNull(storage.getItem(1, "k"));
	}
}

/*
 * Drives the app through Robolectric from process start to the first page. It checks the
 * application's resource-name lookup and service registry, then walks SplashActivity through its
 * first-run popup and later direct starts. It also follows a notification payload from the splash
 * either into pexStorage or straight to a root window that is already open. Tests share open() and
 * the looper helpers from ShellTestBase, and services are reached through the one service manager,
 * so what one step stores is read back by a later window in the same test.
 */
package com.dorvotra.powerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.dorvotra.MyApplication;
import com.dorvotra.powerapp.activity.SplashActivity;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.ServiceManager;
import com.dorvotra.powerapp.service.PowerStorage;
import com.dorvotra.xzsnrs.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The app's start, the splash, the first-run popup and the notification hand-off. */
public class AppStartupTest extends ShellTestBase {

	/**
	 * Extra key the splash reads for a notification payload; the same string is the pexStorage key
	 * the payload is kept under, as notificationStoredUntilRootOpensIt checks.
	 */
	private static final String PARAM = "POWER_NOTIFY_MESSAGE_PARAM";

	private SplashActivity launch(Intent extras) {
		Application app = RuntimeEnvironment.getApplication();
		// The package's own launch intent makes this look like a launcher start, with the given
		// extras merged in; setup() runs the activity through create, start and resume before
		// returning.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		intent.putExtras(extras);
		return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
	}

	/** Runs the main looper until the splash has either shown the popup or started an activity. */
	private Intent waitSplash(SplashActivity splash) throws InterruptedException {
		// Up to 100 rounds of 50 ms of looper time plus 50 ms of real sleep, about 10 s in all;
		// the sleep gives background threads real time, since idle only moves the main looper's
		// clock.
		for (int i = 0; i < 100; i++) {
			idle(50);
			Thread.sleep(50);
			Intent next = shadowOf(splash).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			// Finding the agree button means the first-run popup is up, so the caller gets null
			// instead of a started intent.
			if (splash.findViewById(R.id.agree) != null) {
				return null;
			}
		}
		throw new AssertionError("splash did not go on");
	}

	@Test
	public void startMapsResourcesAndLoadsEveryService() throws Exception {
		PowerApplication app = PowerApplication.getInstance();
		assertTrue(app instanceof MyApplication);
		// Resource names given as strings map to the generated R ids; an unknown name gives null
		// rather than an exception.
		assertEquals(Integer.valueOf(R.string.index), app.getRserviceInstance().getRID("R.string.index"));
		assertNull(app.getRserviceInstance().getRID("R.string.none"));
		ServiceManager manager = app.getServiceManagerInstance();
		// Every id from res/xml/service.xml must resolve, and repeated lookups must give the same
		// instance, so each service is created once and shared.
		for (String id : serviceIds()) {
			assertNotNull(id, manager.getService(id));
			assertSame(manager.getService(id), manager.getService(id));
		}
		assertNull(manager.getService("pexNone"));
		assertTrue(ImageLoader.getInstance().isInited());
		// The start must leave no HTTP proxy host in the system properties.
		assertNull(System.getProperty("http.proxyHost"));
	}

	@Test
	public void sidsBindWindowsInOrder() {
		// Windows opened in turn get sids 1 and 2, and each sid maps back to its activity and its
		// root WebView.
		WindowActivity root = open("root", "index.html");
		WindowActivity second = open("second", "b.html");
		ServiceManager manager = PowerApplication.getInstance().getServiceManagerInstance();
		assertSame(root, manager.getActivity(1));
		assertSame(root.getWebView("root"), manager.getWebView(1));
		assertSame(second, manager.getActivity(2));
		// The second window's WebView carries the shared pexStorage instance as its JavaScript
		// interface, not one of its own.
		assertSame(manager.getService("pexStorage"), shadowOf(second.getWebView("root")).getJavascriptInterface("pexStorage"));
		// removeAllActivity keeps the window with sid 1 and drops the rest.
		manager.removeAllActivity();
		assertSame(root, manager.getActivity(1));
		assertNull(manager.getActivity(2));
	}

	@Test
	public void firstRunShowsPopupThenAgreeingOpensRoot() throws Exception {
		SplashActivity splash = launch(new Intent());
		// A fresh install shows the popup instead of starting a window, yet the push service is
		// already started and the web files are unpacked into files/www, which becomes
		// AppDefine.BASE_PATH.
		assertNull(waitSplash(splash));
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.dorvotra.xzsnrs.PushService", service.getAction());
		File runDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "www");
		assertTrue(new File(runDir, "index.html").isFile());
		assertEquals("file://" + runDir.getAbsolutePath() + "/", AppDefine.BASE_PATH);

		PowerStorage storage = (PowerStorage) service("pexStorage");
		// is_first_open reads true until the user agrees; the click clears it, starts the root
		// window on index.html and finishes the splash.
		assertTrue(storage.getBoolItem(0, "is_first_open"));
		splash.findViewById(R.id.agree).performClick();
		assertFalse(storage.getBoolItem(0, "is_first_open"));
		Intent root = shadowOf(splash).getNextStartedActivity();
		assertEquals(WindowActivity.class.getName(), root.getComponent().getClassName());
		assertEquals("root", root.getStringExtra("winid"));
		assertEquals("index.html", root.getStringExtra("winurl"));
		assertTrue(splash.isFinishing());

		// later starts go straight to the root window
		SplashActivity again = launch(new Intent());
		// With the flag now false, waitSplash gets a started intent rather than null.
		assertEquals("root", waitSplash(again).getStringExtra("winid"));
	}

	@Test
	public void notificationStoredUntilRootOpensIt() throws Exception {
		// With no root window open, the payload is kept in pexStorage under the extra's key.
		SplashActivity splash = launch(new Intent().putExtra(PARAM, "{\"cmd\":\"OPEN\"}"));
		waitSplash(splash);
		PowerStorage storage = (PowerStorage) service("pexStorage");
		assertEquals("{\"cmd\":\"OPEN\"}", storage.getItem(0, PARAM));

		// Opening root afterwards starts a jpush window whose winurl is the payload and removes
		// the stored copy, so a second root start opens nothing more.
		WindowActivity root = open("root", "index.html");
		Intent jpush = shadowOf(root).getNextStartedActivity();
		assertEquals("jpush", jpush.getStringExtra("winid"));
		assertEquals("{\"cmd\":\"OPEN\"}", jpush.getStringExtra("winurl"));
		assertNull(storage.getItem(0, PARAM));
		WindowActivity again = open("root", "index.html");
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void notificationGoesToRunningRoot() throws Exception {
		// With root already open the splash finishes on its own; the loop waits up to 50 × 20 ms
		// of real time for that before the looper runs.
		WindowActivity root = open("root", "index.html");
		WebView webView = root.getWebView("root");
		SplashActivity splash = launch(new Intent().putExtra(PARAM, "it's"));
		for (int i = 0; i < 50 && !splash.isFinishing(); i++) {
			Thread.sleep(20);
		}
		idle(100);
		assertTrue(splash.isFinishing());
		// The payload reaches the open page as a quoted script argument, with its apostrophe
		// escaped as \'.
		assertEquals("javascript:javascript:window._PowerWindow.onShellCommand('it\\'s')", lastUrl(webView));
		Intent jpush = shadowOf(root).getNextStartedActivity();
		assertEquals("jpush", jpush.getStringExtra("winid"));
		assertEquals("it's", jpush.getStringExtra("winurl"));
		// On this path no push service is started and nothing is left in storage.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertNull(((PowerStorage) service("pexStorage")).getItem(0, PARAM));
	}
}

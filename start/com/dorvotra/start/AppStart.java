/*
 * Drives the app inside Robolectric the way a device would and reports what happens. main starts
 * three local servers on daemon threads, then runs this class through JUnit, whose one test, run,
 * launches the launcher activity and steps through the splash, the first-run popup and the root
 * page. pump advances the paused main looper in 50 ms slices. Between slices it creates the
 * services and activities the app has started, keeping the newest activity in mTop, which screen
 * draws. It prints each posted notification once, remembering them in mShown.
 */
package com.dorvotra.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.ShellTestBase;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.xzsnrs.R;
import com.lxj.xpopup.core.BasePopupView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The app's start (not a test): runs the app in its host, Robolectric, as Android starts it. The
 * launcher intent opens SplashActivity; started activities and services are created as Android
 * would create them; each screen is printed and saved as a PNG; then the app keeps running and
 * prints each notification it posts, until the process is stopped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {

	/**
	 * Services already created, keyed by class name, so a later start of the same service reuses
	 * the instance and only delivers another onStartCommand.
	 */
	private final Map<String, Object> mCreated = new HashMap<String, Object>();
	/**
	 * Notifications already printed, checked on every pump so that one still posted is not printed
	 * again.
	 */
	private final List<Notification> mShown = new ArrayList<Notification>();
	private Activity mTop;
	/**
	 * Screen counter: it numbers both the printed heading and the PNG file name, from start-1.png
	 * onward.
	 */
	private int mShot = 0;

	public static void main(String[] args) {
		// the stand-in servers on this machine, at the addresses of the app's resources
		String out = System.getProperty("start.out", "target");
		server(() -> pushserver.PushServer.main(new String[] {"9508", "9509", out + "/push-queue.txt"}));
		server(() -> vpnclient.VpnGateway.main(new String[] {"9510"}));
		server(() -> videochat.RoomServer.main(new String[] {"9511"}));
		// Runs this class's test under the runner and config named by its annotations; on success
		// run never returns, because it ends in an endless pump loop.
		Result result = JUnitCore.runClasses(AppStart.class);
		if (!result.wasSuccessful()) {
			// Only the first failure's stack trace is printed; the exit code 1 tells the shell the
			// start failed.
			result.getFailures().get(0).getException().printStackTrace();
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Like Runnable but allowed to throw checked exceptions, so server main methods that declare
	 * throws fit as lambdas.
	 */
	private interface Main {
		void run() throws Exception;
	}

	private static void server(final Main main) {
		Thread thread = new Thread(() -> {
			try {
				main.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("[start] application: " + app.getClass().getName());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher intent names its activity by class name; setup takes it through create,
		// start and resume before the first screen is drawn.
		mTop = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		screen("splash");
		// the splash wait runs on its own thread; the first-run popup follows
		View agree = null;
		// Polls at most 100 times with 100 ms of looper time each, about 10 s, until the agree
		// button exists; if it never appears, agree stays null and the click below throws.
		for (int i = 0; i < 100 && agree == null; i++) {
			pump(100);
			agree = mTop.findViewById(R.id.agree);
		}
		screen("first-run popup");
		agree.performClick();
		pump(300);
		screen("root window");
		// The cast expects pump to have built a WindowActivity as mTop after the agree click.
		WindowActivity root = (WindowActivity) mTop;
		WebView webView = root.getWebView("root");
		System.out.println("[start] page loaded: " + shadowOf(webView).getLastLoadedUrl());
		System.out.println("[start] JS services bound: " + boundServices(webView));
		// the page finishes loading as a WebView reports it; the splash overlay goes after 2 s
		shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
		pump(2000);
		screen("root window, page shown");
		// Read from the same preferences file and key the app uses; empty when nothing is stored
		// yet.
		String deviceId = PowerApplication.getInstance().getSharedPreferences("PowerStorage", Context.MODE_PRIVATE).getString("USER_DEVICE_ID", "");
		System.out.println("[start] device id: " + deviceId + " (queue push messages for it, see README)");
		System.out.println("[start] running; notifications are printed as they come (Ctrl-C stops)");
		// Never ends, so the process runs until it is killed.
		while (true) {
			pump(500);
		}
	}

	/** Runs the main looper for ms, creating what was started as Android would, and prints notifications. */
	private void pump(long ms) throws Exception {
		// Steps of 50 ms: 2000 gives 40 steps and 1 gives one step. Each step idles the looper for
		// 50 ms of virtual time and also sleeps 50 ms of real time, so work on other threads, such
		// as the splash wait and the servers, moves forward too.
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
			Application app = RuntimeEnvironment.getApplication();
			Intent intent;
			// Drains every service start queued since the last step, in order.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				startService(intent);
			}
			Intent next = shadowOf(mTop).getNextStartedActivity();
			// A started intent with no component is consumed here and nothing is built for it.
			if (next != null && next.getComponent() != null) {
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				// The previous activity is neither paused nor destroyed; it is simply no longer
				// tracked.
				mTop = Robolectric.buildActivity(cls, next).setup().get();
				System.out.println("[start] activity: " + cls.getSimpleName() + " " + next.getExtras());
			}
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				if (!mShown.contains(n)) {
					mShown.add(n);
					// Expects each notification to carry a custom contentView whose root is a
					// ViewGroup.
					ViewGroup v = (ViewGroup) n.contentView.apply(app, null);
					System.out.println("[start] notification: " + texts(v));
				}
			}
		}
	}

	private void startService(Intent intent) throws Exception {
		// Resolving through the package manager finds the class for an implicit intent; with no
		// match, the intent's explicit component is used. Every start passes flags 0 and startId
		// 1.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		String name = info != null ? info.serviceInfo.name : intent.getComponent().getClassName();
		Object service = mCreated.get(name);
		if (service == null) {
			service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
			mCreated.put(name, service);
			System.out.println("[start] service: " + name);
		}
		((Service) service).onStartCommand(intent, 0, 1);
	}

	/**
	 * Joins the text of direct TextView children only, with " / " between them and in child order;
	 * nested groups are not searched.
	 */
	private String texts(ViewGroup group) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof TextView) {
				sb.append(sb.length() > 0 ? " / " : "").append(((TextView) group.getChildAt(i)).getText());
			}
		}
		return sb.toString();
	}

	private List<String> boundServices(WebView webView) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (String id : ShellTestBase.serviceIds()) {
			// Marks each known service id that the WebView has no JavaScript interface for.
			ids.add(id + (shadowOf(webView).getJavascriptInterface(id) != null ? "" : " (NOT BOUND)"));
		}
		return ids;
	}

	/** Prints what the screen holds and saves it as a PNG. */
	private void screen(String what) throws Exception {
		View decor = mTop.getWindow().getDecorView();
		System.out.println("[start] screen " + (++mShot) + " (" + what + "): " + mTop.getClass().getSimpleName()
				+ ", views: " + describe(decor));
		// A view that has not been laid out has zero size, and createBitmap rejects a zero width
		// or height, so each side is at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Saved in the start.out directory (default target), the same one main gives the push
		// server.
		File file = new File(System.getProperty("start.out", "target"), "start-" + mShot + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("[start] saved " + file);
	}

	/**
	 * Builds a one-line outline. An invisible or gone view gives nothing, subtree included. A
	 * TextView gives its quoted text, and a group adds its children's outlines separated by
	 * spaces. Popups and WebViews are named by class, with their contents in brackets, such as
	 * WebView["Hi"].
	 */
	private String describe(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		String s = view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : "";
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String child = describe(group.getChildAt(i));
				if (!child.isEmpty()) {
					s += (s.isEmpty() ? "" : " ") + child;
				}
			}
		}
		return view instanceof BasePopupView || view instanceof WebView
				? view.getClass().getSimpleName() + (s.isEmpty() ? "" : "[" + s + "]") : s;
	}
}

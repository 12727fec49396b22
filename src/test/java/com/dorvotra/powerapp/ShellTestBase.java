/*
 * Gives the Robolectric shell tests one way to open a WindowActivity, to run the main looper in
 * simulated time, and to reach the shared services and the last URL a WebView loaded. Every helper
 * is static and goes through PowerApplication.getInstance, so all tests in a run see the same
 * service manager.
 */
package com.dorvotra.powerapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.webkit.WebView;

import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.xzsnrs.R;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Opens windows as the shell does and runs the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShellTestBase {

	/**
	 * Builds the window with the winid and winurl extras the shell reads and runs it to resumed,
	 * then gives the looper 300 ms so posted loading work runs before the caller looks at the
	 * page.
	 */
	protected static WindowActivity open(String winid, String url) {
		WindowActivity activity = Robolectric.buildActivity(WindowActivity.class,
				new Intent().putExtra("winid", winid).putExtra("winurl", url)).setup().get();
		idle(300);
		return activity;
	}

	protected static void idle(long ms) {
		// idleFor moves the looper's clock forward by ms and runs every task due in that span; no
		// real time passes.
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	protected static String lastUrl(WebView webView) {
		return shadowOf(webView).getLastLoadedUrl();
	}

	protected static BaseService service(String id) {
		return PowerApplication.getInstance().getServiceManagerInstance().getService(id);
	}

	/** The ids of res/xml/service.xml (the start lists them too). */
	public static List<String> serviceIds() throws Exception {
		List<String> ids = new ArrayList<String>();
		XmlResourceParser parser = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.service);
		// Walks the parser events: ids come in document order, one per service element, and a
		// service tag with no id adds null.
		while (parser.next() != XmlResourceParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlResourceParser.START_TAG && "service".equals(parser.getName())) {
				ids.add(parser.getAttributeValue(null, "id"));
			}
		}
		return ids;
	}
}

package com.dorvotra.powerapp.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.ServiceManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The root window with its page loaded; services are reached as the page reaches them. */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTestBase {
    protected ActivityController<WindowActivity> controller;
    protected WindowActivity activity;
    protected WebView webView;
    protected int sid;

    @Before
    public void openRootWindow() {
        // FileProvider keeps each authority's roots for the process; every test has new dirs
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        controller = Robolectric.buildActivity(WindowActivity.class,
                new Intent().putExtra("winid", "root").putExtra("winurl", "index.html")).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        webView = activity.getWebView("root");
        ServiceManager services = PowerApplication.getInstance().getServiceManagerInstance();
        while (services.getWebView(++sid) != webView) {
            assertTrue(sid < 100);
        }
    }

    /** The bridge object the page calls as window.id. */
    @SuppressWarnings("unchecked")
    protected <T> T page(String id) {
        return (T) shadowOf(webView).getJavascriptInterface(id);
    }

    /** The last script the page got, waiting up to 5 s for one that contains part. */
    protected String script(String part) throws InterruptedException {
        String url = null;
        for (int i = 0; i < 500 && (url == null || !url.contains(part)); i++) {
            if (i > 0) {
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
            url = shadowOf(webView).getLastLoadedUrl();
        }
        return url;
    }

    /** A stand-in server's main, as startServer runs it. */
    protected interface ServerMain {
        void main(String[] args) throws Exception;
    }

    /** Runs the server on port in a daemon thread and waits up to 5 s until it accepts. */
    protected static void startServer(ServerMain server, int port) throws InterruptedException {
        Thread thread = new Thread(() -> {
            try {
                server.main(new String[] {String.valueOf(port)});
            } catch (Exception e) {
                // taken: a server runs already
            }
        });
        thread.setDaemon(true);
        thread.start();
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException e) {
                assertTrue(i < 250);
                Thread.sleep(20);
            }
        }
    }
}

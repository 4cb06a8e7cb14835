/*
 * Starts MainActivity under Robolectric and drives the StatusBar plugin of its Capacitor bridge as
 * the web page would, by posting JSON messages to the androidBridge JavaScript interface. call()
 * waits for the bridge to handle each message and returns the last JavaScript the WebView
 * evaluated, which carries the plugin's answer. The tests then read the window's status bar
 * colour, system UI visibility and layout flags. start() runs before every test, so each test gets
 * a fresh activity, window and bridge.
 */
package com.velrara.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Bridge bridge;
    private Window window;

    @Before
    public void start() {
        // The device's WebView stands in: Capacitor checks its version before loading the app.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);

        // setup() drives the activity through create, start and resume, during which the bridge
        // and its WebView are built.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
        window = activity.getWindow();
    }

    // Calls the plugin as the web layer does, and returns the bridge's answer to it.
    private String call(String method, String options) throws InterruptedException {
        WebView webView = bridge.getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // The callbackId is always 1, and options is inserted as raw text, so it must already be a
        // JSON object.
        handler.postMessage(String.format(
                "{\"callbackId\":\"1\",\"pluginId\":\"StatusBar\",\"methodName\":\"%s\",\"options\":%s}", method, options));
        CountDownLatch latch = new CountDownLatch(1);
        // This task is queued on the bridge behind the posted call, so once the latch opens the
        // call has been handled; ten seconds bounds the wait.
        bridge.execute(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        // Runs whatever the handled call posted to the main looper, such as window changes, before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private boolean lightStatusBar() {
        // A single bit test: the flag is set exactly when the bar is styled for a light background
        // with dark icons.
        return (window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
    }

    private boolean fullscreen() {
        return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void startsTheBridgeWithTheWebContentAndTheStatusBarPlugin() {
        assertNotNull(bridge);
        assertNotNull(bridge.getPlugin("StatusBar"));
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void setStatusBarSetsTheColourAndStyle() throws Exception {
        String answer = call("setStatusBar", "{\"color\":\"#ff0000\",\"style\":\"Light\"}");

        assertTrue(answer, answer.contains("\"success\":true"));
        assertEquals(Color.RED, window.getStatusBarColor());
        assertTrue(lightStatusBar());
    }

    @Test
    public void setStatusBarTakesTheDefaultStyleFromTheParsedColour() throws Exception {
        // With no style given, a white colour is expected to pick the light bar and black to clear
        // it.
        call("setStatusBar", "{\"color\":\"#ffffff\"}");
        assertTrue(lightStatusBar());

        call("setStatusBar", "{\"color\":\"#000000\"}");
        assertFalse(lightStatusBar());
    }

    @Test
    public void setStatusBarRefusesAMissingOrBadColourAndABadStyle() throws Exception {
        int colour = window.getStatusBarColor();

        assertTrue(call("setStatusBar", "{}").contains("missing color"));
        assertTrue(call("setStatusBar", "{\"color\":\"red-ish\"}").contains("invalid color provided"));
        // Style names are case-sensitive: "light" is refused, where "Light" is accepted in the
        // test above.
        assertTrue(call("setStatusBar", "{\"color\":\"#000000\",\"style\":\"light\"}").contains("invalid style provided"));
        // The colour taken before the three calls is unchanged, so each refusal leaves the window
        // as it was.
        assertEquals(colour, window.getStatusBarColor());
    }

    @Test
    public void toggleFullscreenFlipsFullscreen() throws Exception {
        call("toggleFullscreen", "{}");
        assertTrue(fullscreen());

        call("toggleFullscreen", "{}");
        assertFalse(fullscreen());
    }

    @Test
    public void disableFullscreenLeavesFullscreen() throws Exception {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        call("disableFullscreen", "{}");

        assertFalse(fullscreen());
    }
}

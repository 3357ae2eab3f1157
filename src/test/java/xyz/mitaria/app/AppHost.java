/*
 * Test helper that launches MainActivity under Robolectric, returns the object the activity
 * exposed to the page, and waits on work the app runs off the main thread.
 */
package xyz.mitaria.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The Android host's part: a WebView package for Capacitor's version check, then the launch. */
final class AppHost {

    private AppHost() {}

    static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() runs create, start, postCreate, resume and visible, so onResume has already set
        // the foreground flag when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The NativeNotificationBridge that MainActivity gave to the page. */
    static NativeNotificationBridge bridge(MainActivity activity) {
        return (NativeNotificationBridge) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("NativeNotification");
    }

    /** Runs the main looper until work that the app does on its own threads is done. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Checks every 20 ms for up to 10 seconds, idling the main looper on each pass so
        // callbacks posted by background threads, such as evaluateJavascript or a notification
        // post, get to run.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs anything posted just before the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

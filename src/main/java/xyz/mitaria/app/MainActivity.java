/*
 * Runs the app's single Capacitor activity and joins native code to the page it shows. Before
 * super.onCreate loads the page, the token saved in DeviceSession is written into the cookie jar;
 * after it, NativeNotificationBridge is exposed to the page and keyboard images are routed to
 * sendKeyboardImage. Resume and pause set NativeNotificationBridge's static foreground flag, and
 * pause copies the ig_session cookie back into DeviceSession, so cookie and saved token follow
 * each other both ways. An OPEN_CHAT intent parks the chat it names in NativeNotificationBridge
 * for the page to collect.
 */
package xyz.mitaria.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * MainActivity — the launcher. Boots the Capacitor bridge, which shows BuildConfig.SERVER_URL in
 * the MitaRiaWebView of capacitor_bridge_layout_main, and joins the native parts to the page.
 */
public class MainActivity extends BridgeActivity {

    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stored session goes into the cookie jar before the bridge loads the page.
        new DeviceSession(this, BuildConfig.SERVER_URL).restoreCookieOnBoot();
        // Builds the bridge and its WebView, so every getBridge() call must come after this line.
        super.onCreate(savedInstanceState);

        // The cast holds only while the bridge layout uses a MitaRiaWebView; any other view throws
        // ClassCastException here.
        MitaRiaWebView webView = (MitaRiaWebView) getBridge().getWebView();
        // The page reaches this object as window.NativeNotification, and AppHost.bridge looks it
        // up by the same name.
        webView.addJavascriptInterface(new NativeNotificationBridge(this), "NativeNotification");
        webView.setOnImageCommitListener((uri, mimeType) -> sendKeyboardImage(webView, uri, mimeType));
    }

    // BridgeActivity.load() hands the launch intent here too.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Any other action, and a null intent, stores nothing; extras that are missing reach
        // setPendingChat as null.
        if (intent != null && "xyz.mitaria.OPEN_CHAT".equals(intent.getAction())) {
            NativeNotificationBridge.setPendingChat(intent.getStringExtra("phone"),
                    intent.getStringExtra("channelId"), intent.getStringExtra("messageId"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        NativeNotificationBridge.setAppInForeground(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is static so that services and receivers holding no reference to this activity
        // can read it.
        NativeNotificationBridge.setAppInForeground(false);
        // Keeps the session that the web sign-in set, so background jobs can authenticate.
        DeviceSession session = new DeviceSession(this, BuildConfig.SERVER_URL);
        String token = sessionCookie(CookieManager.getInstance().getCookie(BuildConfig.SERVER_URL));
        // Writes only on a change, and a missing or empty cookie never clears the saved token.
        if (token != null && !token.equals(session.getToken())) session.setToken(token);
    }

    /**
     * Takes a Cookie header such as "a=1; ig_session=xy=z": each part is trimmed and split at its
     * first '=' only, so the value stays "xy=z". The first ig_session with a non-empty value wins;
     * null input or no match gives null.
     */
    private static String sessionCookie(String cookies) {
        if (cookies == null) return null;
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("ig_session") && !pair[1].isEmpty()) return pair[1];
        }
        return null;
    }

    /** Hands a keyboard-committed image to the page as a data URL. */
    private void sendKeyboardImage(WebView webView, Uri uri, String mimeType) {
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = input.read(buf)) != -1) bytes.write(buf, 0, n);
            // NO_WRAP leaves out the line breaks Base64 otherwise inserts; bytes {1, 2, 3} of
            // image/gif become data:image/gif;base64,AQID.
            String dataUrl = "data:" + mimeType + ";base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            // JSONObject.quote turns the URL into a JS string literal, escaping quotes and '/' as
            // '\/'; the page must define window.onKeyboardImage, and the script's result is
            // ignored.
            webView.evaluateJavascript("window.onKeyboardImage(" + JSONObject.quote(dataUrl) + ")", null);
        } catch (Exception e) {
            // A read failure is only logged; the page gets no call.
            Log.e(TAG, "Could not read the keyboard image: " + e.getMessage());
        }
    }
}

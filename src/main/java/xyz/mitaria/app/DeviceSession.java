package xyz.mitaria.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;

/**
 * DeviceSession — persists the session token on the device in
 * SharedPreferences and injects it as a cookie into Android's WebView
 * CookieManager.
 */
public class DeviceSession {

    private static final String TAG = "DeviceSession";
    private static final String PREFS_NAME = "ig_prefs";
    private static final String KEY_SESSION_TOKEN = "session_token";
    private static final String COOKIE_NAME = "ig_session";

    private final SharedPreferences prefs;
    private final String serverUrl;

    /**
     * The preferences file is private to the app; serverUrl is used as the URL every cookie is set
     * against.
     */
    public DeviceSession(Context context, String serverUrl) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.serverUrl = serverUrl;
    }

    // ─── Token persistence ────────────────────────────────────────────────────

    public String getToken() {
        // Returns null when no token has been stored.
        return prefs.getString(KEY_SESSION_TOKEN, null);
    }

    public void setToken(String token) {
        // commit() writes synchronously, so the token is on disk before the cookie sync runs. If
        // the sync then fails, the stored token remains and restoreCookieOnBoot can sync it again
        // later.
        prefs.edit().putString(KEY_SESSION_TOKEN, token).commit();
        syncCookieToWebView(token);
    }

    public void clearToken() {
        // Removes the stored token first, then expires the cookie; a failed cookie update leaves
        // only the cookie behind.
        prefs.edit().remove(KEY_SESSION_TOKEN).commit();
        syncCookieToWebView(null);
    }

    // ─── WebView cookie sync ──────────────────────────────────────────────────

    /**
     * Sets (or clears) the ig_session cookie in the WebView's CookieManager.
     */
    public void syncCookieToWebView(String token) {
        // Any failure here is logged and swallowed, so callers never see it.
        try {
            CookieManager cm = CookieManager.getInstance();
            // Cookies must be accepted, or the WebView drops the ig_session cookie set below.
            cm.setAcceptCookie(true);

            String cookieString;
            // An empty token is treated like null and expires the cookie.
            if (token != null && !token.isEmpty()) {
                // Max-Age=315360000 = 10 years
                cookieString = COOKIE_NAME + "=" + token
                        + "; Path=/; Max-Age=315360000; Expires=Fri, 01 Jan 2100 00:00:00 GMT; Secure; SameSite=Lax";
            } else {
                // Expiring cookie to clear it
                cookieString = COOKIE_NAME + "=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT";
            }

            cm.setCookie(serverUrl, cookieString);
            // Also set for the URL with a trailing slash to cover both cases
            cm.setCookie(serverUrl + "/", cookieString);
            // Writes the cookie store to disk so the session survives the process being killed.
            cm.flush();

            Log.d(TAG, "Cookie synced to WebView (token " + (token != null ? "set" : "cleared") + ")");
        } catch (Exception e) {
            // Non-fatal
            Log.w(TAG, "Failed to sync cookie to WebView: " + e.getMessage());
        }
    }

    // ─── Auth header builder ──────────────────────────────────────────────────

    /**
     * Returns the Authorization header value to use in HTTP requests,
     * or null if no token is stored.
     */
    public String getAuthHeader() {
        String token = getToken();
        // An empty stored token counts as none, so no Authorization header is sent.
        if (token != null && !token.isEmpty()) {
            return "Bearer " + token;
        }
        return null;
    }

    // ─── App restart restoration ──────────────────────────────────────────────

    /**
     * If a token is stored the cookie is synced into the WebView.
     */
    public void restoreCookieOnBoot() {
        String token = getToken();
        // Does nothing when no token is stored, so an existing cookie is left as it is.
        if (token != null && !token.isEmpty()) {
            syncCookieToWebView(token);
            Log.d(TAG, "Session cookie restored on boot");
        } else {
            Log.d(TAG, "No saved session — skipping cookie restore");
        }
    }
}

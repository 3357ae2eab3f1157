/*
 * Checks DeviceSession's token handling: a saved token gives a Bearer header and an ig_session
 * cookie, an empty one gives no header, clearToken removes it, and restoreCookieOnBoot writes the
 * cookie only from a saved token.
 */
package xyz.mitaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceSessionTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final DeviceSession session = new DeviceSession(app, BuildConfig.SERVER_URL);

    private static String cookie() {
        String cookies = CookieManager.getInstance().getCookie(BuildConfig.SERVER_URL);
        // Empty rather than null, so the contains checks fail instead of throwing when no cookie
        // is set.
        return cookies != null ? cookies : "";
    }

    // Robolectric's CookieManager ignores an expired cookie instead of dropping the old one, so
    // only the stored token's side of expiring is checked here.
    @Test
    public void tokenIsKeptAsBearerHeaderAndCookieUntilCleared() {
        assertNull(session.getAuthHeader());
        session.setToken("abc");
        // A second instance sees the token, so it is read from storage, not kept in the object.
        assertEquals("Bearer abc", new DeviceSession(app, BuildConfig.SERVER_URL).getAuthHeader());
        assertTrue(cookie().contains("ig_session=abc"));

        session.setToken("");
        assertNull(session.getAuthHeader());

        session.setToken("def");
        session.clearToken();
        assertNull(session.getToken());
    }

    @Test
    public void bootRestoresOnlyAStoredToken() {
        // With no saved token, boot leaves the cookie that the web sign-in set.
        CookieManager.getInstance().setCookie(BuildConfig.SERVER_URL, "ig_session=web; Path=/");
        session.restoreCookieOnBoot();
        assertTrue(cookie().contains("ig_session=web"));

        // commit writes at once, under the file and key DeviceSession reads; the saved value then
        // replaces the web cookie.
        app.getSharedPreferences("ig_prefs", Context.MODE_PRIVATE).edit().putString("session_token", "stored").commit();
        session.restoreCookieOnBoot();
        assertTrue(cookie().contains("ig_session=stored"));
    }
}

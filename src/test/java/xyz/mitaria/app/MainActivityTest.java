/*
 * Drives MainActivity through Robolectric: the launch with a saved session, an OPEN_CHAT intent,
 * the foreground and active-chat state set by the page and the lifecycle, the copy of the sign-in
 * cookie on pause, and a keyboard image committed through the WebView's input connection.
 */
package xyz.mitaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.CookieManager;

import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void startShowsServerUrlInMitaRiaWebViewWithBridgeAndStoredSession() {
        // Saved before launch, since onCreate restores the cookie before super.onCreate loads the
        // page.
        app.getSharedPreferences("ig_prefs", Context.MODE_PRIVATE).edit().putString("session_token", "tok1").commit();

        MainActivity activity = AppHost.launch().get();

        assertTrue(activity.getBridge().getWebView() instanceof MitaRiaWebView);
        assertEquals(BuildConfig.SERVER_URL, activity.getBridge().getWebView().getUrl());
        assertNotNull(AppHost.bridge(activity));
        assertTrue(CookieManager.getInstance().getCookie(BuildConfig.SERVER_URL).contains("ig_session=tok1"));
    }

    @Test
    public void openChatIntentHandsThePendingChatToThePageOnce() {
        ActivityController<MainActivity> controller = AppHost.launch();
        NativeNotificationBridge bridge = AppHost.bridge(controller.get());

        // newIntent reaches onNewIntent, which parks the chat in NativeNotificationBridge.
        controller.newIntent(new Intent("xyz.mitaria.OPEN_CHAT")
                .putExtra("phone", "1555").putExtra("channelId", "ch1").putExtra("messageId", "m.1"));

        assertEquals("1555", bridge.getPendingChatPhone());
        assertEquals("ch1", bridge.getPendingChatChannel());
        assertEquals("m.1", bridge.getPendingChatMessage());
        // Each getter hands its value out once; a second read gives null, so the page opens the
        // chat only one time.
        assertNull(bridge.getPendingChatPhone());
        assertNull(bridge.getPendingChatChannel());
        assertNull(bridge.getPendingChatMessage());
    }

    @Test
    public void appStateFollowsTheActivityAndTheSignInIsKeptOnPause() {
        ActivityController<MainActivity> controller = AppHost.launch();
        NativeNotificationBridge bridge = AppHost.bridge(controller.get());
        // True because AppHost.launch has resumed the activity.
        assertTrue(NativeNotificationBridge.isAppInForeground());
        bridge.setAppVisible(false);
        assertFalse(NativeNotificationBridge.isAppInForeground());
        bridge.setAppVisible(true);
        assertTrue(NativeNotificationBridge.isAppInForeground());
        bridge.setActiveChat("1555");
        assertEquals("1555", NativeNotificationBridge.getActiveChatPhone());
        // An empty phone clears the active chat to null rather than storing "".
        bridge.setActiveChat("");
        assertNull(NativeNotificationBridge.getActiveChatPhone());

        // Sets the cookie as the page's sign-in would, so pause has a token to copy.
        CookieManager.getInstance().setCookie(BuildConfig.SERVER_URL, "ig_session=web-token; Path=/");
        controller.pause();

        assertFalse(NativeNotificationBridge.isAppInForeground());
        // While the activity is paused, the page's setAppVisible(true) does not bring the flag
        // back.
        bridge.setAppVisible(true);
        assertFalse(NativeNotificationBridge.isAppInForeground());
        // The paused activity saved the cookie's token, which DeviceSession now gives as a Bearer
        // header.
        assertEquals("Bearer web-token", new DeviceSession(app, BuildConfig.SERVER_URL).getAuthHeader());
    }

    @Test
    public void keyboardImageReachesThePageAsDataUrl() {
        MainActivity activity = AppHost.launch().get();
        MitaRiaWebView webView = (MitaRiaWebView) activity.getBridge().getWebView();
        Uri image = Uri.parse("content://keyboard/image/1");
        // sendKeyboardImage reads these three bytes through the content resolver.
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[] {1, 2, 3}));

        EditorInfo editorInfo = new EditorInfo();
        // commitContent checks the image's MIME type against what onCreateInputConnection wrote
        // into this EditorInfo, so the same instance goes to both calls.
        InputConnection connection = webView.onCreateInputConnection(editorInfo);
        InputConnectionCompat.commitContent(connection, editorInfo,
                new InputContentInfoCompat(image, new ClipDescription("image", new String[] {"image/gif"}), null), 0, null);

        // Bytes {1, 2, 3} encode to AQID, and JSONObject.quote escapes '/' as '\/', hence
        // image\/gif in the expected script.
        assertEquals("window.onKeyboardImage(\"data:image\\/gif;base64,AQID\")",
                shadowOf(webView).getLastEvaluatedJavascript());
    }
}

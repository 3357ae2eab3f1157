/*
 * Calls NativeNotificationBridge as the page does, with the activity launched: the
 * POST_NOTIFICATIONS request and check, local notifications with their tap intent and cancel
 * calls, and documents downloaded into cache/ig_docs, opened by a view intent and reported to the
 * page through onDocumentCached or onDocumentFailed.
 */
package xyz.mitaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import chatserver.ChatServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The calls that the page makes on window.NativeNotification. */
@RunWith(RobolectricTestRunner.class)
public class NativeNotificationBridgeTest {

    private MainActivity activity;
    private NativeNotificationBridge bridge;
    private NotificationManager nm;

    @Before
    public void launch() {
        activity = AppHost.launch().get();
        bridge = AppHost.bridge(activity);
        nm = activity.getSystemService(NotificationManager.class);
    }

    @Test
    public void permissionIsAskedForWithRequestCode1001UntilGranted() {
        assertTrue(bridge.isSupported());
        // Robolectric starts with the permission denied, so hasPermission stays false until
        // grantPermissions.
        assertFalse(bridge.hasPermission());
        bridge.requestPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        shadowOf(activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(bridge.hasPermission());
    }

    @Test
    public void localNotificationsNeedPermissionOpenTheChatAndCancel() {
        // Without the permission nothing is posted.
        bridge.showNotification("Ana", "Hi", "1555");
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        shadowOf(activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bridge.showNotification("Ana", "Hi", "+1 555");
        bridge.showNotification("Bo", "Yo", "1666");
        bridge.showNotification("Cy", "Hey", "1777");
        // Local notifications take their id from a null channel and the phone as "1555", the
        // digits "+1 555" was posted with.
        Notification ana = shadowOf(nm).getNotification(NativeNotificationBridge.notificationId(null, "1555"));
        Intent tap = shadowOf(ana.contentIntent).getSavedIntent();
        assertEquals("xyz.mitaria.OPEN_CHAT", tap.getAction());
        assertEquals("1555", tap.getStringExtra("phone"));

        bridge.cancelNotification("+1 555");
        // An empty channel finds the notification posted with a null channel, so of the three only
        // Cy's is left.
        bridge.cancelNotificationFor("1666", "");
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        bridge.cancelAll();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void documentsAreDownloadedIntoIgDocsAndOpened() throws Exception {
        ChatServer server = ChatServer.start();
        try {
            server.putDocument("/media/abc123.pdf", new byte[] {'%', 'P', 'D', 'F'});
            File doc = new File(activity.getCacheDir(), "ig_docs/invoice.pdf");

            // The download runs off the main thread and ends by calling the page with the stem of
            // the URL's file name, abc123, not the display name.
            bridge.downloadAndOpen(BuildConfig.SERVER_URL + "/media/abc123.pdf", "invoice.pdf", "application/pdf");
            AppHost.await(() -> "window.onDocumentCached(\"abc123\")".equals(lastScript()));
            assertEquals("%PDF", new String(Files.readAllBytes(doc.toPath())));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // The file is shared through the app's FileProvider authority under the ig_docs path
            // and keeps the display name.
            assertEquals("content://xyz.mitaria.app.fileprovider/ig_docs/invoice.pdf", view.getData().toString());
            assertEquals("application/pdf", view.getType());

            // openCached posts its view intent to the main looper, hence the idle before reading
            // it.
            bridge.openCached("invoice.pdf", "application/pdf");
            shadowOf(activity.getMainLooper()).idle();
            assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
            // Downloading the same display name again overwrites the cached file with the new
            // bytes.
            server.putDocument("/media/def456.pdf", new byte[] {'%', 'P', 'S'});
            bridge.downloadAndOpen(BuildConfig.SERVER_URL + "/media/def456.pdf", "invoice.pdf", "application/pdf");
            AppHost.await(() -> "window.onDocumentCached(\"def456\")".equals(lastScript()));
            assertEquals("%PS", new String(Files.readAllBytes(doc.toPath())));
            shadowOf(activity).clearNextStartedActivities();
            server.stop();
            // With the file cached, the view intent is started within the call, so a stopped
            // server still opens it.
            bridge.downloadAndOpen(BuildConfig.SERVER_URL + "/media/def456.pdf", "invoice.pdf", "application/pdf");
            assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
            // A missing file and names that climb out of ig_docs with ../ open nothing, even where
            // the outside file exists.
            bridge.openCached("missing.pdf", "application/pdf");
            Files.write(new File(activity.getCacheDir(), "outside.pdf").toPath(), new byte[] {1});
            bridge.openCached("../outside.pdf", "application/pdf");
            bridge.downloadAndOpen(BuildConfig.SERVER_URL + "/media/abc123.pdf", "../outside.pdf", "application/pdf");
            shadowOf(activity.getMainLooper()).idle();
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedDownloadLeavesNoFileAndTellsThePage() throws Exception {
        ChatServer server = ChatServer.start();
        try {
            bridge.downloadAndOpen(BuildConfig.SERVER_URL + "/media/gone.pdf", "gone.pdf", "application/pdf");
            // A 404 reports the URL's stem, gone, to the page, leaves no partial file and starts
            // no viewer.
            AppHost.await(() -> "window.onDocumentFailed(\"gone\")".equals(lastScript()));
            assertFalse(new File(activity.getCacheDir(), "ig_docs/gone.pdf").exists());
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }

    private String lastScript() {
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }
}

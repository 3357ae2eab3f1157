/*
 * Posts a message notification through MitaRiaFcmService and fires its actions as the system
 * would, against ChatServer: a typed reply is sent, marks the chat read and dismisses the
 * notification; a failed reply re-posts the notification with the reason and its actions, or shows
 * a toast once it is gone; a blank reply does nothing; Mark as read marks and dismisses.
 */
package xyz.mitaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.RemoteInput;

import chatserver.ChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Reply and Mark as read actions of a posted message notification, fired as the system fires them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private ChatServer server;
    private MitaRiaFcmService service;

    @Before
    public void start() throws Exception {
        server = ChatServer.start();
        // Each test gets a session the server knows, since sending and marking read need its
        // Bearer token.
        new DeviceSession(app, BuildConfig.SERVER_URL).setToken(server.signIn("agent1"));
        // Reset because the flag is static; in the foreground no notification would be posted.
        NativeNotificationBridge.setAppInForeground(false);
        service = Robolectric.buildService(MitaRiaFcmService.class).create().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    private Notification post(String phone) {
        MitaRiaFcmServiceTest.push(service, "type", "new_message", "phone", phone, "channelId", "ch1", "text", "Hi");
        return shadowOf(nm).getNotification(NativeNotificationBridge.notificationId("ch1", phone));
    }

    /** What the system adds to the Reply action's intent: the typed text as RemoteInput results. */
    private static Intent typed(Intent intent, String text) {
        Bundle typed = new Bundle();
        typed.putCharSequence("reply_text", text);
        // addResultsToIntent stores the bundle in the intent's ClipData as the system does; the
        // key must be reply_text, the one the notification's RemoteInput declares.
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("reply_text").build()}, intent, typed);
        return intent;
    }

    private void reply(Notification n, String text) throws Exception {
        // actions[1] is Reply; send merges this fill-in intent, with the typed text, into the
        // action's intent.
        n.actions[1].actionIntent.send(app, 0, typed(new Intent(), text));
        // Lets the broadcast reach its receiver before the caller starts waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitFailure(String phone, String reason) throws Exception {
        int id = NativeNotificationBridge.notificationId("ch1", phone);
        // Waits until the notification is posted again with the reason as its text, then checks
        // that Mark as read is still its first action.
        AppHost.await(() -> {
            Notification n = shadowOf(nm).getNotification(id);
            return n != null && ("Not sent: " + reason).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
        assertEquals("Mark as read", shadowOf(nm).getNotification(id).actions[0].title.toString());
    }

    @Test
    public void inlineReplyIsSentMarksTheChatReadAndDismissesTheNotification() throws Exception {
        reply(post("1555"), "On my way");

        // Success both dismisses the notification and shows the Sent toast.
        AppHost.await(() -> shadowOf(nm).getAllNotifications().isEmpty() && "Sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.sent.size());
        assertEquals("1555", server.sent.get(0).getString("to"));
        assertEquals("On my way", server.sent.get(0).getString("text"));
        assertEquals("ch1", server.sent.get(0).getString("channelId"));
        // The read mark carries the channel as a query, recorded as phone?channel=id.
        assertEquals("[1555?channel=ch1]", server.read.toString());
    }

    @Test
    public void failedRepliesAreShownOnTheNotificationWithItsActions() throws Exception {
        Notification n = post("1555");
        // An em space gets past the app's own blank check, which drops "   " in
        // blankReplyDoesNothing, but the server rejects it as empty message.
        reply(n, "\u2003");
        awaitFailure("1555", "empty message");
        assertEquals("Reply", shadowOf(nm).getNotification(NativeNotificationBridge.notificationId("ch1", "1555")).actions[1].title.toString());

        // A group thread has no Reply action; a reply that reaches the server anyway needs confirming.
        post("grp-team");
        // Sent straight to ReplyReceiver with the REPLY action, since this notification has no
        // Reply action; the server answers 409 needsConfirm.
        app.sendBroadcast(typed(new Intent(app, ReplyReceiver.class).setAction("xyz.mitaria.REPLY")
                .putExtra("phone", "grp-team").putExtra("channelId", "ch1"), "Hello team"));
        awaitFailure("grp-team", "open the app to confirm posting in this group");

        // With no saved token the reply fails asking for a new sign-in.
        new DeviceSession(app, BuildConfig.SERVER_URL).clearToken();
        reply(n, "Hello again");
        awaitFailure("1555", "sign in again in the app");

        new DeviceSession(app, BuildConfig.SERVER_URL).setToken(server.signIn("agent1"));
        // A stopped server makes the connection fail.
        server.stop();
        reply(n, "Hello once more");
        awaitFailure("1555", "no connection");

        // With the notification gone, the failure appears as a toast instead, and nothing reaches
        // the server.
        nm.cancelAll();
        reply(n, "Hello at last");
        AppHost.await(() -> "Not sent: no connection".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.sent.isEmpty());
    }

    @Test
    public void blankReplyDoesNothing() throws Exception {
        // Spaces only: no request, no toast, and the notification stays.
        reply(post("1555"), "   ");
        assertTrue(server.sent.isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void markAsReadActionMarksTheChatReadAndDismissesTheNotification() throws Exception {
        // Mark as read is sent without a fill-in intent; MarkReadReceiver works on its own thread,
        // hence the wait.
        post("1555").actions[0].actionIntent.send();

        AppHost.await(() -> shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals("[1555?channel=ch1]", server.read.toString());
    }
}

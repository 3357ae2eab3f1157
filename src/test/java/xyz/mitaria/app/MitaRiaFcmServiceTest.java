/*
 * Feeds FCM data messages to MitaRiaFcmService and reads what NotificationManager holds: the
 * conversation a new_message posts, its placeholders and group form, the eight-message window,
 * dismissal on marked_read, silence in the foreground or without a phone, and device token
 * registration against ChatServer.
 */
package xyz.mitaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import chatserver.ChatServer;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MitaRiaFcmServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private MitaRiaFcmService service;

    @Before
    public void startService() {
        // The foreground flag is static and outlives each test, so it is reset here; while it is
        // true no push is posted.
        NativeNotificationBridge.setAppInForeground(false);
        service = Robolectric.buildService(MitaRiaFcmService.class).create().get();
    }

    /**
     * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    static void push(MitaRiaFcmService service, String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").setData(data).build());
    }

    private Notification only() {
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    private static List<NotificationCompat.MessagingStyle.Message> messages(Notification n) {
        // The MessagingStyle messages come back oldest first.
        return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n).getMessages();
    }

    @Test
    public void newMessagePostsConversationThatOpensTheChatWithReadAndReplyActions() {
        // The phone is sent as "+1 555"; the tap intent and the notification id use "1555", so the
        // plus and the space are dropped.
        push(service, "type", "new_message", "phone", "+1 555", "name", "Ana", "text", "Hi",
                "channelId", "ch1", "channelName", "Sales", "messageId", "m.1");

        Notification n = only();
        assertEquals("mitaria_messages", n.getChannelId());
        assertEquals("Ana", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Sales", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("Hi", messages(n).get(0).getText().toString());
        // Tapping sends OPEN_CHAT to MainActivity, whose onNewIntent turns it into the pending
        // chat.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("xyz.mitaria.OPEN_CHAT", tap.getAction());
        assertEquals("1555", tap.getStringExtra("phone"));
        assertEquals("ch1", tap.getStringExtra("channelId"));
        assertEquals("m.1", tap.getStringExtra("messageId"));
        // Order matters: other tests fire actions[0] as Mark as read and actions[1] as Reply.
        assertEquals("Mark as read", n.actions[0].title.toString());
        assertEquals("Reply", n.actions[1].title.toString());
        // The typed reply arrives under reply_text, the key the reply handling reads.
        assertEquals("reply_text", n.actions[1].getRemoteInputs()[0].getResultKey());
        assertNotNull(shadowOf(nm).getNotification(NativeNotificationBridge.notificationId("ch1", "1555")));
    }

    @Test
    public void placeholdersTitlesAndGroupThreads() {
        // No name makes the phone the title, and empty text with msgType image shows the photo
        // placeholder.
        push(service, "type", "new_message", "phone", "1555", "text", "", "msgType", "image");
        Notification photo = only();
        assertEquals("1555", photo.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("📷 Photo", messages(photo).get(0).getText().toString());
        nm.cancelAll();

        // With no text, a type that has no placeholder of its own, here location, falls back to
        // New message.
        push(service, "type", "new_message", "phone", "1666", "msgType", "location");
        assertEquals("New message", messages(only()).get(0).getText().toString());
        nm.cancelAll();

        // A group thread such as grp-team gets Mark as read only, with no Reply.
        push(service, "type", "new_message", "phone", "grp-team", "name", "Team", "text", "Hello");
        Notification group = only();
        assertEquals(1, group.actions.length);
        assertEquals("Mark as read", group.actions[0].title.toString());
    }

    @Test
    public void conversationGrowsUpToEightMessagesAndMarkedReadDismissesIt() {
        // Ten pushes to one phone and channel update one notification that keeps the newest eight,
        // so msg 3 to msg 10 remain and msg 1 and msg 2 drop out.
        for (int i = 1; i <= 10; i++) {
            push(service, "type", "new_message", "phone", "1555", "channelId", "ch1", "text", "msg " + i);
        }
        List<NotificationCompat.MessagingStyle.Message> conversation = messages(only());
        assertEquals(8, conversation.size());
        assertEquals("msg 3", conversation.get(0).getText().toString());
        assertEquals("msg 10", conversation.get(7).getText().toString());

        // marked_read matches on channel as well as phone: another channel leaves the
        // notification, ch1 removes it.
        push(service, "type", "marked_read", "phone", "1555", "channelId", "other");
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        push(service, "type", "marked_read", "phone", "1555", "channelId", "ch1");
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void nothingIsPostedInTheForegroundOrWithoutPhone() {
        // A push without a phone posts nothing, and once the flag is set neither does a complete
        // one.
        push(service, "type", "new_message", "text", "no thread");
        NativeNotificationBridge.setAppInForeground(true);
        push(service, "type", "new_message", "phone", "1555", "text", "seen in the app");
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void newTokenIsRegisteredWithTheSessionAndA401ClearsIt() throws Exception {
        ChatServer server = ChatServer.start();
        try {
            DeviceSession session = new DeviceSession(app, BuildConfig.SERVER_URL);
            // The registration request carries this session, so the server records the user agent1
            // for the device token.
            session.setToken(server.signIn("agent1"));
            service.onNewToken("fcm-1");
            // Registration runs off the main thread, so the test waits for the server to see the
            // token.
            AppHost.await(() -> server.deviceTokens.containsKey("fcm-1"));
            assertEquals("agent1", server.deviceTokens.get("fcm-1"));

            // The server knows no session "expired" and answers 401, after which the service
            // clears the saved token and no user is stored for fcm-2.
            session.setToken("expired");
            service.onNewToken("fcm-2");
            AppHost.await(() -> session.getToken() == null);
            assertNull(server.deviceTokens.get("fcm-2"));
        } finally {
            server.stop();
        }
    }
}

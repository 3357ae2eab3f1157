/*
 * Turns incoming Firebase data messages into per-chat conversation notifications, and reports each
 * new device token to the server. onMessageReceived routes by the "type" field. "new_message" goes
 * through handleNewMessage, then postNotification, which asks buildConversationStyle to carry
 * forward any messages already shown under the same notification id. "marked_read" cancels that
 * notification through dismissNotification. Posting and dismissing both derive the id from the
 * channel id and phone via NativeNotificationBridge.notificationId. onNewToken starts a background
 * POST that authenticates with the DeviceSession token and clears that token when the server
 * answers 401.
 */
package xyz.mitaria.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Firebase Cloud Messaging service.
 *
 * Data message types handled:
 *   "new_message"          — show a rich MessagingStyle notification
 *   "marked_read"          — clear the notification for a thread
 */
public class MitaRiaFcmService extends FirebaseMessagingService {

    private static final String TAG = "MitaRiaFcm";

    @Override
    public void onCreate() {
        // The channel must exist before any notify call on Android O and later, so it is created
        // when the service starts rather than per message.
        super.onCreate();
        createNotificationChannel();
    }

    // ── Token refresh ─────────────────────────────────────────────────────────

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "New FCM token received");
        // Registration runs on its own thread, so this callback returns before the request
        // finishes or fails.
        registerTokenWithServer(token);
    }

    // ── Message handling ──────────────────────────────────────────────────────

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Only the data payload is read; a message with no data pairs is ignored.
        if (data.isEmpty()) return;

        String type = data.get("type");
        if (type == null) return;

        // Types other than the two cases fall through and are ignored.
        switch (type) {
            case "new_message":
                handleNewMessage(data);
                break;
            case "marked_read":
                {
                    String phone = data.get("phone");
                    if (phone != null && !phone.isEmpty()) {
                        // The channel id may be null here and is passed on unchanged.
                        dismissNotification(phone, data.get("channelId"));
                    }
                }
                break;
        }
    }

    private void handleNewMessage(Map<String, String> data) {
        String phone = data.get("phone");
        String name = data.get("name");
        String text = data.get("text");
        String msgType = data.get("msgType");

        // The phone identifies the chat and feeds the notification id, so a message without it
        // cannot be shown.
        if (phone == null || phone.isEmpty()) return;

        // If the app is in the foreground, skip the notification
        if (NativeNotificationBridge.isAppInForeground()) {
            Log.d(TAG, "App in foreground — skipping FCM notification for " + phone);
            return;
        }

        // Text wins when present; otherwise the media type picks a placeholder label, and an
        // unknown or missing type gives "New message".
        String body = text;
        if (body == null || body.isEmpty()) {
            if ("image".equals(msgType)) body = "📷 Photo";
            else if ("audio".equals(msgType)) body = "🎤 Voice note";
            else if ("video".equals(msgType)) body = "🎥 Video";
            else if ("document".equals(msgType)) body = "📄 Document";
            else if ("sticker".equals(msgType)) body = "🫧 Sticker";
            else body = "New message";
        }

        // Falls back to the phone number when no display name was sent.
        String title = (name != null && !name.isEmpty()) ? name : phone;

        postNotification(
                title,
                body,
                phone,
                data.get("channelId"),
                data.get("channelName"),
                data.get("messageId")
        );
    }

    // ── Notification posting ──────────────────────────────────────────────────

    private void postNotification(
            String title,
            String body,
            String phone,
            String channelId,
            String channelName,
            String messageId
    ) {
        String safePhone = NativeNotificationBridge.safeId(phone);
        String safeChannelId = NativeNotificationBridge.safeId(channelId);
        String safeMessageId = NativeNotificationBridge.safeMessageId(messageId);
        // The same id is the notify id and the content intent's request code, so a later message
        // for the same chat replaces both the notification and its pending intent.
        int notifId = NativeNotificationBridge.notificationId(safeChannelId, phone);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("xyz.mitaria.OPEN_CHAT");
        // Prefers the sanitized phone, and falls back to the raw value only when sanitizing gave
        // nothing.
        if (safePhone != null && !safePhone.isEmpty()) {
            intent.putExtra("phone", safePhone);
        } else if (phone != null) {
            intent.putExtra("phone", phone);
        }
        if (!safeChannelId.isEmpty()) intent.putExtra("channelId", safeChannelId);
        if (!safeMessageId.isEmpty()) intent.putExtra("messageId", safeMessageId);
        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity and delivers the chat extras to
        // it instead of stacking a new instance.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );

        // FLAG_UPDATE_CURRENT swaps in the newest extras for an existing request code; IMMUTABLE
        // stops other apps from changing the intent.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifId, intent, piFlags);

        // The builder posts to the channel that createNotificationChannel sets up.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NativeNotificationBridge.CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(buildConversationStyle(notifId, title, body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                // DEFAULT_ALL = lights + vibrate + sound
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        if (channelName != null && !channelName.isEmpty()) {
            builder.setSubText(channelName);
        }

        // Mark-read and reply actions target a chat by phone, so they are added only when a
        // sanitized phone exists.
        if (!safePhone.isEmpty()) {
            Intent markReadIntent = new Intent(this, MarkReadReceiver.class);
            markReadIntent.setAction("xyz.mitaria.MARK_READ");
            markReadIntent.putExtra("phone", safePhone);
            if (!safeChannelId.isEmpty()) markReadIntent.putExtra("channelId", safeChannelId);
            // XORing notifId with a fixed nonzero constant gives this broadcast a request code
            // that differs from notifId, so it cannot collide with the content intent for the same
            // chat.
            PendingIntent markReadPendingIntent = PendingIntent.getBroadcast(
                    this,
                    0x5bd1e995 ^ notifId,
                    markReadIntent,
                    piFlags
            );
            builder.addAction(
                    android.R.drawable.checkbox_on_background,
                    "Mark as read",
                    markReadPendingIntent
            );

            // Phones with the "grp-" prefix get only the mark-read action and no inline reply.
            if (!safePhone.startsWith("grp-")) {
                Intent replyIntent = new Intent(this, ReplyReceiver.class);
                replyIntent.setAction("xyz.mitaria.REPLY");
                replyIntent.putExtra("phone", safePhone);
                if (!safeChannelId.isEmpty()) replyIntent.putExtra("channelId", safeChannelId);

                // The reply intent must stay mutable because the system writes the typed
                // RemoteInput text into it; FLAG_MUTABLE is only defined from Android S, where
                // mutability must be stated explicitly.
                int mutableFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    mutableFlags |= PendingIntent.FLAG_MUTABLE;
                }
                // A second constant gives the reply broadcast its own request code, separate from
                // the content and mark-read intents.
                PendingIntent replyPendingIntent = PendingIntent.getBroadcast(
                        this,
                        0x2545f491 ^ notifId,
                        replyIntent,
                        mutableFlags
                );

                // ReplyReceiver reads the typed text back under this same key.
                RemoteInput remoteInput = new RemoteInput.Builder(ReplyReceiver.KEY_REPLY)
                        .setLabel("Reply")
                        .build();

                // setShowsUserInterface(false) marks the reply as handled in the background
                // without opening an activity.
                NotificationCompat.Action replyAction =
                        new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, "Reply", replyPendingIntent)
                                .addRemoteInput(remoteInput)
                                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                                .setShowsUserInterface(false)
                                .build();

                builder.addAction(replyAction);
            }
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // On Android versions that require the notification permission, a missing grant throws
        // here; the error is logged and the message goes unshown.
        try {
            notificationManager.notify(notifId, builder.build());
        } catch (SecurityException e) {
            Log.w(TAG, "POST_NOTIFICATIONS permission not granted: " + e.getMessage());
        }
    }

    /**
     * Build the notification's conversation, growing across successive
     * incoming messages instead of replacing itself: the conversation already
     * on a live notification (read back from the system) is carried forward
     * with the new message appended.
     */
    private NotificationCompat.MessagingStyle buildConversationStyle(int notifId, String sender, String body) {
        NotificationCompat.MessagingStyle style = null;

        // Any failure while reading active notifications leaves style null, so a fresh
        // conversation starts.
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                    // The id alone is not enough; the package check restricts matching to this
                    // app's own notifications.
                    if (sbn.getId() != notifId || !sbn.getPackageName().equals(getPackageName())) continue;
                    style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(sbn.getNotification());
                    break;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not read the active notification: " + e.getMessage());
        }

        Person me = new Person.Builder().setName("Me").build();
        // An existing conversation keeps its messages. For example, 10 earlier messages give
        // subList(3, 10), which keeps 7, and the new one makes 8. With 5 earlier messages nothing
        // is trimmed and the result holds 6.
        if (style != null) {
            // Keep only the last 7 earlier messages so that, with the new one,
            // the conversation holds at most 8.
            List<NotificationCompat.MessagingStyle.Message> old = style.getMessages();
            if (old.size() >= 8) {
                // The trimmed style is rebuilt from the "Me" user and carries only the kept
                // messages, not the other settings of the extracted style.
                NotificationCompat.MessagingStyle trimmed = new NotificationCompat.MessagingStyle(me);
                for (NotificationCompat.MessagingStyle.Message m : old.subList(old.size() - 7, old.size())) {
                    trimmed.addMessage(m);
                }
                style = trimmed;
            }
        } else {
            style = new NotificationCompat.MessagingStyle(me);
        }

        Person from = new Person.Builder().setName(sender).build();
        // The new message is stamped with the local receive time, not a server time.
        style.addMessage(body, System.currentTimeMillis(), from);
        return style;
    }

    private void dismissNotification(String phone, String channelId) {
        if (phone == null || phone.isEmpty()) return;
        // Uses the raw channel id and phone as received in the "marked_read" payload.
        int notifId = NativeNotificationBridge.notificationId(channelId, phone);
        NativeNotificationBridge.cancelNotificationWithSummaryCheck(this, notifId);
    }

    // ── Notification channel ──────────────────────────────────────────────────

    private void createNotificationChannel() {
        // Below Android O there are no channels, and notifications use the builder's priority and
        // defaults instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel channel = new NotificationChannel(
                NativeNotificationBridge.CHANNEL_ID,
                "Customer Messages",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Real-time WhatsApp customer messages");
        channel.enableLights(true);
        channel.setLightColor(Color.GREEN);
        channel.enableVibration(true);
        // The pattern alternates off and on durations in milliseconds: start at once, buzz 250,
        // pause 150, buzz 250.
        channel.setVibrationPattern(new long[] {0, 250, 150, 250});
        channel.setShowBadge(true);
        // VISIBILITY_PUBLIC shows the full message content on the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(channel);
    }

    // ── Server registration ───────────────────────────────────────────────────

    /**
     * POST to /api/fcm-register so the server knows this device's FCM token.
     * Reads the session token via DeviceSession.
     */
    private void registerTokenWithServer(String token) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // A fresh DeviceSession reads the stored session token from SharedPreferences at
                // the moment of the request.
                DeviceSession session = new DeviceSession(getApplicationContext(), BuildConfig.SERVER_URL);
                URL url = new URL(BuildConfig.SERVER_URL + "/api/fcm-register");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                String auth = session.getAuthHeader();
                // Without a stored session the request is sent with no Authorization header.
                if (auth != null) conn.setRequestProperty("Authorization", auth);
                // Both timeouts are 10 seconds; on timeout an exception is thrown and only logged,
                // and the token is not retried here.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);

                // Only double quotes are escaped before the token is placed in the hand-built JSON
                // body.
                String escaped = token.replace("\"", "\\\"");
                String json = "{\"token\":\"" + escaped + "\"}";
                OutputStream os = conn.getOutputStream();
                os.write(json.getBytes("UTF-8"));
                os.flush();
                os.close();

                int code = conn.getResponseCode();
                Log.d(TAG, "FCM token registered with server: HTTP " + code);
                // A 401 means the server refused the session, so clearToken removes it from
                // storage and expires the WebView cookie.
                if (code == 401) {
                    // Session was rejected — clear the cached token.
                    Log.w(TAG, "Server returned 401 — clearing stored session token");
                    session.clearToken();
                }
                conn.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "Failed to register FCM token with server: " + e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
}

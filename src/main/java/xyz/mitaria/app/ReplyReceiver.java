/*
 * Sends a reply typed into a message notification to the server without opening the app. onReceive
 * validates the phone and RemoteInput text, calls goAsync and runs the POST on a worker thread
 * with the auth header from DeviceSession. A 2xx response with success true marks the chat read,
 * cancels the notification and shows a toast. Any other outcome sets a failure text that
 * showFailure appends to the notification or shows as a toast, and the nested finally ends the
 * broadcast through pending.finish.
 */
package xyz.mitaria.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Receives the Reply action from a message notification (RemoteInput) and sends the
 * reply directly from native code — no app launch.
 */
public class ReplyReceiver extends BroadcastReceiver {

    private static final String TAG = "NotifReply";
    /**
     * The RemoteInput result is read under this key, so the reply action that produces it must use
     * the same key.
     */
    public static final String KEY_REPLY = "reply_text";

    @Override
    public void onReceive(Context context, Intent intent) {
        String phone     = intent.getStringExtra("phone");
        String channelId = intent.getStringExtra("channelId");
        Bundle results   = RemoteInput.getResultsFromIntent(intent);
        CharSequence typed = results != null ? results.getCharSequence(KEY_REPLY) : null;
        // A missing phone or blank text ends the broadcast with no request and no feedback.
        if (phone == null || phone.isEmpty() || typed == null || typed.toString().trim().isEmpty()) return;

        final String text = typed.toString().trim();
        final Context app = context.getApplicationContext();
        // Uses the same id function as cancelNotificationFor, so success and failure both target
        // the notification for this channel and phone.
        final int notifId = NativeNotificationBridge.notificationId(channelId, phone);

        // goAsync keeps the broadcast alive after onReceive returns; pending.finish must run
        // exactly once, which the inner finally guarantees.
        final BroadcastReceiver.PendingResult pending = goAsync();
        new Thread(() -> {
            String failureText = null;
            HttpURLConnection conn = null;
            try {
                DeviceSession session = new DeviceSession(app, "https://chat-portal.example");
                String auth = session.getAuthHeader();
                // Returning here still runs the finally block, which shows this text and finishes
                // the broadcast.
                if (auth == null) { failureText = "sign in again in the app"; return; }

                JSONObject body = new JSONObject();
                body.put("to", phone);
                body.put("text", text);
                if (channelId != null && !channelId.isEmpty()) body.put("channelId", channelId);
                // Example: "na-" plus the first 8 characters of a random UUID, such as
                // "na-3f2a9c1b".
                body.put("clientTempId", "na-" + UUID.randomUUID().toString().substring(0, 8));

                conn = (HttpURLConnection) new URL("https://chat-portal.example/api/send").openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", auth);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(20000);
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes("UTF-8"));
                }

                int code = conn.getResponseCode();
                // Error bodies come from getErrorStream, which may be null; then resp stays "" and
                // JSON parsing fails.
                InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                String resp = "";
                if (stream != null) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] buf = new byte[2048];
                    int n;
                    // Stops once the buffer reaches 64 KiB, though the last chunk can push it up
                    // to 2 KiB beyond that.
                    while ((n = stream.read(buf)) > 0 && buffer.size() < 65536) {
                        buffer.write(buf, 0, n);
                    }
                    resp = buffer.toString("UTF-8");
                    stream.close();
                }
                conn.disconnect();

                JSONObject json = null;
                // A non-JSON body leaves json null, so only the status-only branches can match.
                try { json = new JSONObject(resp); } catch (Exception ignored) { /* non-JSON error page */ }

                // Branches are checked in order. Example: 500 with {"error":"busy"} yields "busy",
                // 500 with an HTML page yields "error 500", and 409 without needsConfirm falls
                // through to the error field.
                if (code >= 200 && code < 300 && json != null && json.optBoolean("success", false)) {
                    markRead(app, session, phone, channelId);
                    // Cancels only after markRead has returned, since both run on this worker
                    // thread.
                    NativeNotificationBridge.cancelNotificationWithSummaryCheck(app, notifId);
                    toast(app, "Sent");
                } else if (code == 409 && json != null && json.optBoolean("needsConfirm", false)) {
                    failureText = "open the app to confirm posting in this group";
                } else if (code == 401) {
                    failureText = "sign in again in the app";
                } else if (json != null && json.optString("error", "").length() > 0) {
                    failureText = json.optString("error");
                } else {
                    failureText = "error " + code;
                }
            } catch (Exception e) {
                Log.w(TAG, "Reply failed: " + e.getMessage());
                // Every exception, including timeouts and errors from the session, is reported as
                // "no connection".
                failureText = "no connection";
            } finally {
                try {
                    if (conn != null) conn.disconnect();
                    if (failureText != null) {
                        // Sits inside the outer finally, so an exception thrown here cannot skip
                        // pending.finish.
                        showFailure(app, notifId, failureText);
                    }
                } finally {
                    pending.finish();
                }
            }
        }).start();
    }

    /** Mark the chat read after a successful reply, or from MarkReadReceiver. */
    static void markRead(Context app, DeviceSession session, String phone, String channelId) {
        HttpURLConnection conn = null;
        try {
            // A null or empty channel omits the query; otherwise the id is appended as given.
            String query = (channelId != null && !channelId.isEmpty()) ? ("?channel=" + channelId) : "";
            conn = (HttpURLConnection) new URL(
                    "https://chat-portal.example/api/conversations/" + phone + "/read" + query).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", session.getAuthHeader());
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            // Reading the code sends the request and waits for the reply. The status itself is
            // ignored, and failures are only logged.
            conn.getResponseCode();
            conn.disconnect();
        } catch (Exception e) {
            Log.w(TAG, "Mark read after reply failed: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Surface a failure by republishing the same notification with its actions kept
     *  and an error line added, alert-once (no sound spam). Falls back to a Toast when
     *  the notification is gone or can't be updated. */
    private static void showFailure(Context app, int notifId, String error) {
        // Example: a 200-character error becomes "Not sent: " plus its first 120 characters.
        String line = "Not sent: " + (error.length() > 120 ? error.substring(0, 120) : error);
        try {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                    // Only this app's notification with the reply's id is rebuilt, and the loop
                    // returns after the first match.
                    if (sbn.getId() != notifId || !sbn.getPackageName().equals(app.getPackageName())) continue;
                    NotificationCompat.MessagingStyle style =
                            NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(sbn.getNotification());
                    Notification src = sbn.getNotification();
                    NotificationCompat.Builder b = new NotificationCompat.Builder(app, NativeNotificationBridge.CHANNEL_ID)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(src.extras.getCharSequence(Notification.EXTRA_TITLE))
                            .setSubText(src.extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(true)   // failure must not re-beep on republish
                            .setContentIntent(src.contentIntent);
                    // Copy the existing action buttons so they survive republish
                    for (int i = 0; i < NotificationCompat.getActionCount(src); i++) {
                        NotificationCompat.Action a = NotificationCompat.getAction(src, i);
                        if (a != null) b.addAction(a);
                    }
                    if (style != null) {
                        // Appends the error as a message from a named sender so it shows inside
                        // the conversation thread.
                        style.addMessage(line, System.currentTimeMillis(),
                                new Person.Builder().setName("MitaRia").build());
                        b.setStyle(style);
                    }
                    b.setContentText(line);
                    // Posting with the same id replaces the original notification in place.
                    NotificationManagerCompat.from(app).notify(notifId, b.build());
                    return;
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "Notification permission missing: " + e.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "Could not update the notification: " + e.getMessage());
        }
        // Reached when no matching notification is active or rebuilding it threw.
        toast(app, line);
    }

    private static void toast(Context app, String msg) {
        // Called from the worker thread; posting to the main looper gives Toast the Looper it
        // needs.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, msg, Toast.LENGTH_LONG).show());
    }
}

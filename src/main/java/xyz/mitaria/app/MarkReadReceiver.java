/*
 * Handles the Mark as read notification action off the main thread: it marks the conversation read
 * through ReplyReceiver.markRead, then cancels the notification whose id notificationId derives
 * from channel and phone.
 */
package xyz.mitaria.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "Mark as read" action of a message notification: marks the chat read on the
 * server, as ReplyReceiver does after a reply, and dismisses the notification.
 */
public class MarkReadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String phone     = intent.getStringExtra("phone");
        String channelId = intent.getStringExtra("channelId");
        final Context app = context.getApplicationContext();

        // The request runs off the main thread; goAsync keeps the broadcast alive until it ends.
        final BroadcastReceiver.PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                ReplyReceiver.markRead(app, new DeviceSession(app, "https://chat-portal.example"), phone, channelId);
                // Runs only if markRead returned without throwing, so a failure leaves the
                // notification posted.
                NativeNotificationBridge.cancelNotificationWithSummaryCheck(app,
                        NativeNotificationBridge.notificationId(channelId, phone));
            } finally {
                // In finally so the pending broadcast is released even when a call throws.
                pending.finish();
            }
        }).start();
    }
}

/*
 * Bridges a WebView's JavaScript to Android notifications and document viewing. Static fields hold
 * chat-routing data that native code sets and JS reads once through the getters, plus foreground
 * and active-chat flags that JS and the activity update. An instance wraps the hosting activity,
 * creates the message channel in its constructor and exposes @JavascriptInterface methods.
 * Documents are cached in the app cache's ig_docs folder and downloaded on a background thread
 * when missing or recorded for another URL. They are then opened with an ACTION_VIEW intent, and
 * the page hears the outcome through window.onDocumentCached or window.onDocumentFailed.
 */
package xyz.mitaria.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * NativeNotificationBridge — JS bridge for native notifications and document opening.
 */
public class NativeNotificationBridge {

    /**
     * Channel id shared by showNotification, createNotificationChannel and the notification
     * ReplyReceiver republishes.
     */
    public static final String CHANNEL_ID = "mitaria_messages";

    // ── Static chat-routing state ──

    private static String pendingChatPhone   = null;
    /**
     * Each getter below returns its field and clears it, so a routing value reaches JS at most
     * once.
     */
    private static String pendingChatChannel = null;
    private static String pendingChatMessage = null;


    /**
     * Sets only the phone; channel and message keep whatever they held.
     */
    public static void setPendingChatPhone(String phone) { pendingChatPhone = phone; }

    /** Sets all routing fields at once. */
    public static void setPendingChat(String phone, String channelId, String messageId) {
        // A null or empty message id is stored as null, then the two-argument overload sets phone
        // and channel.
        pendingChatMessage = (messageId != null && !messageId.isEmpty()) ? messageId : null;
        setPendingChat(phone, channelId);
    }

    /**
     * Leaves pendingChatMessage untouched, so a message id from an earlier call stays pending
     * until read. An empty channel becomes null, while the phone is stored as given, even null or
     * empty.
     */
    public static void setPendingChat(String phone, String channelId) {
        pendingChatPhone   = phone;
        pendingChatChannel = (channelId != null && !channelId.isEmpty()) ? channelId : null;
    }



    /** Allow alphanumeric + underscore + hyphen only — used by showNotification/cancel */
    public static String safeId(String id) {
        // Null yields "", which callers treat as no id.
        if (id == null) return "";
        // Example: "+1 555-01" becomes "1555-01", because the plus sign and space are stripped.
        String s = id.replaceAll("[^A-Za-z0-9_-]", "");
        // Caps the cleaned id at 80 characters.
        return s.length() > 80 ? s.substring(0, 80) : s;
    }

    /** Looser policy for messageIds — also allows dots and equals signs. */
    public static String safeMessageId(String id) {
        if (id == null) return "";
        // Same idea as safeId but keeps '.' and '=' and caps at 200 characters.
        String s = id.replaceAll("[^A-Za-z0-9_.=-]", "");
        return s.length() > 200 ? s.substring(0, 200) : s;
    }

    /**
     * Stable notification id per (channel, phone).
     */
    public static int notificationId(String channelId, String phone) {
        String cleanPhone = safeId(phone);
        // Without a usable phone every call maps to id 1, so all such notifications share one
        // slot.
        if (cleanPhone.isEmpty()) return 1;
        String cleanChannel = safeId(channelId);
        // Example: channel "c1" and phone "+155" give key "c1:155". With an empty channel the key
        // is just "155", the same key showNotification and cancelNotification hash from the phone
        // alone.
        String key = cleanChannel.isEmpty() ? cleanPhone : (cleanChannel + ":" + cleanPhone);
        // String.hashCode is fully specified, so the same pair yields the same id across calls and
        // processes.
        return Math.abs(key.hashCode());
    }

    // ── Static app-state ───────────────────────────────────────────────────────
    // activityResumed: set only through setAppInForeground()
    // appInForeground: set by JS via setAppVisible() but only trusted when
    //   activityResumed is also true.
    private static boolean appInForeground    = false;
    private static boolean activityResumed    = false;
    private static String  activeChatPhone    = null;

    public static boolean isAppInForeground()             { return appInForeground; }
    /**
     * Lifecycle entry point. Setting false forces appInForeground false, and setting true lets
     * later JS visibility reports count again.
     */
    public static void setAppInForeground(boolean val)     { activityResumed = val; appInForeground = val; }

    public static String getActiveChatPhone()              { return activeChatPhone; }
    public static void setActiveChatPhone(String phone)    { activeChatPhone = phone; }

    /**
     * Hosting activity, used as the Context, for UI-thread posting and to reach the WebView
     * through getBridge.
     */
    private final MainActivity activity;

    public NativeNotificationBridge(MainActivity activity) {
        this.activity = activity;
        // Creating the channel here ensures it exists on API 26+ before any notify call.
        createNotificationChannel();
    }

    // ── JS-callable methods ────────────────────────────────────────────────────

    @JavascriptInterface
    public boolean isSupported() {
        return true;
    }

    @JavascriptInterface
    public boolean hasPermission() {
        // On API 33+ posting needs the POST_NOTIFICATIONS runtime grant; older versions only check
        // the user's app-level notification switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return NotificationManagerCompat.from(activity).areNotificationsEnabled();
    }

    @JavascriptInterface
    public void requestPermission() {
        // JS interface calls arrive on a WebView background thread, so the permission request is
        // issued from the UI thread.
        activity.runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            1001);
                }
            }
            // Pre-API 33: no runtime notification permission to request
        });
    }

    @JavascriptInterface
    public String getPendingChatPhone() {
        // Read-and-clear: a second call returns null until native code sets a new phone.
        String phone = pendingChatPhone;
        pendingChatPhone   = null;
        return phone;
    }

    @JavascriptInterface
    public String getPendingChatMessage() {
        String m = pendingChatMessage;
        pendingChatMessage = null;
        return m;
    }

    @JavascriptInterface
    public String getPendingChatChannel() {
        String channel = pendingChatChannel;
        pendingChatChannel = null;
        return channel;
    }

    @JavascriptInterface
    public void cancelNotificationFor(String phone, String channelId) {
        if (phone == null || phone.isEmpty()) return;
        // Uses the combined (channel, phone) id, so it removes only a notification posted under
        // that exact key.
        int notifId = notificationId(channelId, phone);
        cancelNotificationWithSummaryCheck(activity, notifId);
    }

    // Sets which chat phone is currently displayed (empty/null = no chat open)
    @JavascriptInterface
    public void setActiveChat(String phone) {
        // An empty string is normalised to null, so getActiveChatPhone has a single "no chat"
        // value.
        activeChatPhone = (phone != null && !phone.isEmpty()) ? phone : null;
    }

    // Visibility reported by JS is only trusted while the activity is marked resumed.
    @JavascriptInterface
    public void setAppVisible(boolean visible) {
        // Example: while the activity is paused (activityResumed false), a JS report of true still
        // leaves appInForeground false.
        appInForeground = visible && activityResumed;
    }

    // Opens a document from a remote URL
    @JavascriptInterface
    public void openDocument(String url, String filename, String mimeType) {
        // Delegates unchanged, so caching and JS callbacks behave exactly as in downloadAndOpen.
        downloadAndOpen(url, filename, mimeType);
    }

    // Opens a document from the file cache only — no download
    @JavascriptInterface
    public void openCached(String filename, String mimeType) {
        if (filename == null || filename.isEmpty()) return;
        // The name is only trimmed, not filtered, so the isInsideDir check below is what stops a
        // name like "../x" from leaving the cache folder.
        String safeName = filename.trim();
        String safeMime = (mimeType != null && !mimeType.trim().isEmpty()) ? mimeType.trim() : "*/*";
        File cacheDir   = new File(activity.getCacheDir(), "ig_docs");
        File cacheFile  = new File(cacheDir, safeName);
        if (!isInsideDir(cacheDir, cacheFile)) return;
        // A missing file is ignored and, unlike downloadAndOpen, no JS callback fires.
        if (cacheFile.exists()) {
            activity.runOnUiThread(() -> openFileViaIntent(cacheFile, safeName, safeMime));
        }
    }

    // Downloads a document from remote URL into the cache directory and opens it in the default viewer.
    @JavascriptInterface
    public void downloadAndOpen(String url, String filename, String mimeType) {
        if (url == null || url.isEmpty()) return;
        // A missing filename becomes "document", so all unnamed downloads share one cache file,
        // which is only reused for the URL it was downloaded from.
        final String safeName = (filename != null && !filename.trim().isEmpty()) ? filename.trim() : "document";
        final String safeMime = (mimeType != null && !mimeType.trim().isEmpty()) ? mimeType.trim() : "*/*";

        // Derive mediaId from the last URL path segment, cut before its last '.' if it has one.
        String mediaId = "";
        // Any parsing failure leaves mediaId empty, and the download still proceeds.
        try {
            String path = android.net.Uri.parse(url).getPath();
            if (path != null) {
                String seg = path.substring(path.lastIndexOf('/') + 1);
                // Example: "/files/abc123.pdf" gives "abc123", "/files/a.b.pdf" gives "a.b", and a
                // path ending in '/' gives "".
                mediaId = seg.contains(".") ? seg.substring(0, seg.lastIndexOf('.')) : seg;
            }
        } catch (Exception ignored) {}

        final File cacheDir  = new File(activity.getCacheDir(), "ig_docs");
        final File cacheFile = new File(cacheDir, safeName);
        // Rejects names that resolve outside ig_docs before any file is read or written.
        if (!isInsideDir(cacheDir, cacheFile)) return;

        // Capture WebView now for the JS callbacks
        final android.webkit.WebView webView = activity.getBridge() != null
                ? activity.getBridge().getWebView() : null;
        // JSONObject.quote escapes the id and wraps it in double quotes, so it can be spliced into
        // the evaluated script as a string literal.
        final String mediaIdFinal = JSONObject.quote(mediaId); // quoted JS string literal

        // The URL each cached file came from, so two documents sharing a name are told apart.
        final android.content.SharedPreferences cachedUrls =
                activity.getSharedPreferences("ig_docs", Context.MODE_PRIVATE);

        // Cache hit — open immediately + notify JS so UI can switch stages
        if (cacheFile.exists() && cacheFile.length() > 0 && url.equals(cachedUrls.getString(safeName, null))) {
            // Reached only when all three cache-hit conditions hold. A zero-length file, or one
            // recorded for a different URL, falls through to a fresh download that overwrites it.
            activity.runOnUiThread(() -> openFileViaIntent(cacheFile, safeName, safeMime));
            if (webView != null) {
                // evaluateJavascript must run on the WebView's thread, hence the post.
                webView.post(() -> webView.evaluateJavascript(
                    "window.onDocumentCached(" + mediaIdFinal + ")", null));
            }
            return;
        }

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // The mkdirs result is ignored; if the folder can't be made, FileOutputStream
                // throws and the catch reports failure.
                if (!cacheDir.exists()) cacheDir.mkdirs();

                URL target = new URL(url);
                conn = (HttpURLConnection) target.openConnection();
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) MitaRia/1.4");
                // Allows 15 s to connect and 30 s between reads; a timeout throws into the catch
                // below.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.connect();

                int responseCode = conn.getResponseCode();
                // Any status other than exactly 200, including other 2xx codes, is handled as a
                // failure.
                if (responseCode != 200) throw new Exception("HTTP " + responseCode);

                try (InputStream input  = conn.getInputStream();
                     FileOutputStream output = new FileOutputStream(cacheFile)) {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = input.read(buf)) != -1) output.write(buf, 0, n);
                }
                conn.disconnect();
                // The URL is recorded only after the copy completes, so an interrupted download
                // never passes the cache-hit check.
                cachedUrls.edit().putString(safeName, url).apply();

                activity.runOnUiThread(() -> openFileViaIntent(cacheFile, safeName, safeMime));

                if (webView != null) {
                    webView.post(() -> webView.evaluateJavascript(
                        "window.onDocumentCached(" + mediaIdFinal + ")", null));
                }

            } catch (Exception e) {
                android.util.Log.e("NativeNotification", "downloadAndOpen failed: " + e.getMessage());
                // Deletes whatever is at the target path, which may be a partial file or an
                // earlier download stored under the same name.
                if (cacheFile.exists()) cacheFile.delete();
                if (webView != null) {
                    webView.post(() -> webView.evaluateJavascript(
                        "window.onDocumentFailed(" + mediaIdFinal + ")", null));
                }
            } finally {
                // On success the connection was already closed; this covers paths that threw
                // before the earlier disconnect.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    // Checks that a file resolves to a location under the given directory
    private static boolean isInsideDir(File dir, File file) {
        try {
            // Canonical paths resolve ".." and symlinks, and the added separator stops a sibling
            // such as "ig_docs2" from passing the prefix test. Example: "../x" resolves to the
            // cache root and is rejected.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (java.io.IOException e) {
            // Any path that can't be resolved is rejected.
            return false;
        }
    }

    // Shared helper — opens an already-cached file via Intent (must be called on main thread)
    private void openFileViaIntent(File file, String filename, String mimeType) {
        try {
            // The authority is the package name plus ".fileprovider". getUriForFile throws when
            // the file lies outside that provider's configured paths, which lands in the catch.
            android.net.Uri contentUri = androidx.core.content.FileProvider.getUriForFile(
                    activity, activity.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(contentUri, mimeType);
            // The read grant lets the external viewer open the content URI, and NEW_TASK lets it
            // start in its own task.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            android.util.Log.e("NativeNotification", "openFileViaIntent failed: " + e.getMessage());
            // Final fallback: open the app portal in browser after intent fails
            try {
                // Runs when no viewer handles the type or the URI can't be built; a failure here
                // is swallowed.
                Intent fallbackIntent = new Intent(Intent.ACTION_VIEW,
                        android.net.Uri.parse("https://chat-portal.example"));
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(fallbackIntent);
            } catch (Exception ignored) {}
        }
    }

    @JavascriptInterface
    public void showNotification(String title, String body, String phone) {
        // Without permission nothing is posted and JS receives no error.
        if (!hasPermission()) return;

        // Re-creating an existing channel only updates its name and description, so calling this
        // per notification is harmless.
        createNotificationChannel();

        String cleanPhone = safeId(phone);
        // Matches notificationId with an empty channel, so cancelNotification(phone) removes it,
        // while any non-empty channel gives a different id.
        int notifId = !cleanPhone.isEmpty() ? Math.abs(cleanPhone.hashCode()) : 1;

        // Intent that opens MainActivity + passes the phone so JS can navigate to the chat
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setAction("xyz.mitaria.OPEN_CHAT");
        // When cleaning strips everything, e.g. "+ ()", the raw phone is passed so an extra still
        // reaches the activity.
        if (cleanPhone != null && !cleanPhone.isEmpty()) intent.putExtra("phone", cleanPhone);
        else if (phone != null)                          intent.putExtra("phone", phone);
        // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing MainActivity instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code is notifId, so each chat keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the same code, and API
        // 31+ requires the explicit immutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                activity, notifId, intent, pendingFlags);

        String safeTitle = (title != null && !title.isEmpty()) ? title : "MitaRia";
        // Only a null body gets the default text; an empty body is kept.
        String safeBody  = (body  != null) ? body : "New customer message";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(safeTitle)
                .setContentText(safeBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body != null ? body : ""))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManagerCompat manager = NotificationManagerCompat.from(activity);
        try {
            // Notifying with an existing id replaces that notification, so each chat shows a
            // single entry.
            manager.notify(notifId, builder.build());
        } catch (SecurityException ignored) {
            // permission revoked — silently fail
        }
    }

    // ── Notification helpers ──────────────────────────────────────────────────

    public static void cancelNotificationWithSummaryCheck(Context context, int notifId) {
        // A null context or missing service makes this a no-op; only the one id is cancelled.
        if (context == null) return;
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        nm.cancel(notifId);
    }

    @JavascriptInterface
    public void cancelNotification(String phone) {
        if (phone == null || phone.isEmpty()) return;
        String cleanPhone = safeId(phone);
        // The phone is cleaned before hashing, so "+155" and "155" cancel the same notification.
        int notifId = !cleanPhone.isEmpty() ? Math.abs(cleanPhone.hashCode()) : 1;
        cancelNotificationWithSummaryCheck(activity, notifId);
    }

    @JavascriptInterface
    public void cancelAll() {
        NotificationManager nm = (NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app posted, on any channel.
        if (nm != null) nm.cancelAll();
        else {
            // fallback: nm null — use compat
            NotificationManagerCompat.from(activity).cancelAll();
        }
    }

    // ── Private helpers ────────────────────────────────────────────────────────

    private void createNotificationChannel() {
        // Channels exist only from API 26; earlier versions rely on the builder's priority and
        // defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Customer Messages",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Real-time WhatsApp customer messages");
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.enableVibration(true);
            // The pattern alternates off and on durations: no delay, a 250 ms buzz, a 150 ms
            // pause, then another 250 ms buzz.
            channel.setVibrationPattern(new long[]{0, 250, 150, 250});
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);

            NotificationManager manager =
                    activity.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }
}

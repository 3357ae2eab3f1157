/*
 * Extends the Capacitor WebView so the keyboard can insert images straight into it. The WebView
 * declares which image MIME types it accepts, and wraps its input connection so committed content
 * goes to a listener set with setOnImageCommitListener. The listener gets the content URI and a
 * MIME type.
 */
package xyz.mitaria.app;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.getcapacitor.CapacitorWebView;

/**
 * MitaRiaWebView — extends Capacitor's WebView to accept keyboard-committed
 * images (e.g. Gboard) via a custom InputConnection with an
 * OnCommitContentListener.
 */
public class MitaRiaWebView extends CapacitorWebView {

    private static final String TAG = "MitaRiaWebView";

    public MitaRiaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // ── Gboard clipboard image support ────────────────────────────────────────
    public interface OnImageCommitListener {
        void onImageCommitted(Uri contentUri, String mimeType);
    }
    /**
     * There is a single listener slot; setting a new listener replaces the old one, and null
     * disables image handling.
     */
    private OnImageCommitListener imageCommitListener;

    public void setOnImageCommitListener(OnImageCommitListener listener) {
        this.imageCommitListener = listener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // When the base WebView offers no input connection, nothing is wrapped and the content
        // types are not declared.
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        if (ic == null) return null;
        String[] mimeTypes = {
            "image/png", "image/jpeg", "image/jpg", "image/webp", "image/gif", "image/*"
        };
        // Declaring these types in outAttrs is what lets a keyboard offer image insertion for this
        // field.
        EditorInfoCompat.setContentMimeTypes(outAttrs, mimeTypes);
        InputConnectionCompat.OnCommitContentListener callback = new InputConnectionCompat.OnCommitContentListener() {
            @Override
            public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
                // The read grant is requested only on N_MR1 and later, and only when the keyboard
                // flags it. If the request fails, returning false rejects the content.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                        && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                    try { inputContentInfo.requestPermission(); } catch (Exception e) { Log.e(TAG, "Failed to request read permission for content URI", e); return false; }
                }
                if (imageCommitListener != null && inputContentInfo.getContentUri() != null) {
                    // Defaults to "image/png" when the keyboard gives no MIME description, and
                    // otherwise uses the first listed type.
                    String mime = "image/png";
                    if (inputContentInfo.getDescription() != null
                            && inputContentInfo.getDescription().getMimeTypeCount() > 0) {
                        mime = inputContentInfo.getDescription().getMimeType(0);
                    }
                    Log.d(TAG, "Gboard committed image: " + inputContentInfo.getContentUri() + " (" + mime + ")");
                    imageCommitListener.onImageCommitted(inputContentInfo.getContentUri(), mime);
                    return true;
                }
                // Returning false tells the keyboard the content was not taken, which happens when
                // no listener is set or the URI is null.
                return false;
            }
        };
        return InputConnectionCompat.createWrapper(ic, outAttrs, callback);
    }
}

/*
 * Shows user messages as toasts through one private show method: errors stay on screen for the
 * long duration, info and success for the short one.
 */
package lanvotra.common.com;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts for the three kinds of user message.
 */
public class MessageToast {

    private MessageToast() {
    }

    public static void showError(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    public static void showInfo(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showSuccess(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    private static void show(Context context, String text, int duration) {
        // A null context skips the toast silently, so makeText is never reached without a Context.
        if (context == null)
            return;
        Toast.makeText(context, text, duration).show();
    }
}

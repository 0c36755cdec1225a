/*
 * Passes connectivity changes to registered listeners: onReceive reads the current state with
 * isOnline and posts a single pass over the listener list to the main thread, calling Online or
 * OffOnline on each. Listeners are added and removed through the shared instance from getInstance,
 * and isOnline can also be called directly to check the state at any moment.
 */
package lanvotra.common.com.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Connectivity receiver. The listener list is static, so the instance the system creates from the
 * manifest notifies the listeners added through getInstance().
 */
public class WifiReceiver extends BroadcastReceiver {

    /**
     * Created when the class loads; getInstance always returns this same object, although the
     * system may create other instances for broadcasts.
     */
    private static final WifiReceiver ourInstance = new WifiReceiver();
    private static final List<Listener> listeners = new ArrayList<>();

    public static WifiReceiver getInstance() {
        return ourInstance;
    }

    public void addListener(Listener listener) {
        // Null and repeated listeners are ignored, so a listener added twice is still called once
        // per broadcast; contains compares with the listener's equals.
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        // Removing a listener that is not in the list does nothing.
        listeners.remove(listener);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager or an active network the result is false, so a missing
        // service counts as offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Calls Online() or OffOnline() on every listener, on the main thread. The list is copied
     * first, so a listener may remove itself.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The state is read once, when the broadcast arrives rather than when the posted task
        // runs, so every listener gets the same value.
        final boolean online = isOnline(context);
        // Posting to the main looper puts the listener calls on the UI thread whatever thread
        // delivers the broadcast; they run after onReceive has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : new ArrayList<>(listeners)) {
                    if (online)
                        listener.Online();
                    else
                        listener.OffOnline();
                }
            }
        });
    }

    public interface Listener {
        boolean Online();

        boolean OffOnline();
    }
}

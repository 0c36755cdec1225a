/*
 * Polls the server for notifications and then for messages on a repeating timer, and hands each
 * result to registered listeners. One shared instance holds the context, the lazily built clients
 * and two flags: forceStop, true until start() runs, blocks polling, and started keeps a cycle
 * from beginning while one is in flight. A cycle is findNotifications, whose callbacks run
 * findMesseges and then startPostDelayed, which posts findNotifications again after time
 * milliseconds. init must run first to set the context, and a cycle also needs a listener and a
 * connection; coming back online through the wifi listener tries again.
 */
package hds.aplications.com.mycasarenta.common;

import android.content.Context;
import android.os.Handler;

import com.google.gson.annotations.SerializedName;

import hds.aplications.com.mycasarenta.models.Message;
import hds.aplications.com.mycasarenta.models.User;
import hds.aplications.com.mycasarenta.services.MessageClient;
import hds.aplications.com.mycasarenta.services.NotificationClient;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import lanvotra.common.com.LogUtils;
import lanvotra.common.com.MessageToast;
import lanvotra.common.com.receivers.WifiReceiver;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SUpdater {
    private static final String TAG = LogUtils.makeLogTag(SUpdater.class);
    /**
     * Created eagerly; getInstance returns this single object.
     */
    private static SUpdater ourInstance = new SUpdater();
    /**
     * Static list created by the first addListener; findNotifications does nothing while it is
     * null or empty.
     */
    private static List<Listener> listeners;
    /**
     * Delay between cycles in milliseconds, 30000 being 30 seconds; setTime changes it for the
     * next scheduling.
     */
    private int time = 30000;

    /**
     * Shape of one server notification read through Gson, with fields named by the serialized
     * keys; getType and getCreated turn the raw strings into the adapter's type code and a Date.
     */
    public class NotificationTemp {
        @SerializedName("subtype")
        public String subtype;
        @SerializedName("message")
        public String message;
        @SerializedName("reason")
        public String reason;
        @SerializedName("string_created")
        public String string_created;

        /**
         * Unknown subtypes give TYPE_UNKNOWN; no subtype maps to TYPE_CONFIG or
         * TYPE_CONFIRMATION_CODE.
         */
        public int getType() {
            int type = NotificationAdapter.TYPE_UNKNOWN;
            switch (subtype) {
                case "INMEDIATE_BOOKING":
                    type = NotificationAdapter.TYPE_INMEDIATE_BOOKING;
                    break;
                case "CHECKIN":
                    type = NotificationAdapter.TYPE_CHECKIN;
                    break;
                case "CANCELED_BOOKING":
                    type = NotificationAdapter.TYPE_CANCELED_BOOKING;
                    break;
                case "RESERVATION_PAID":
                    type = NotificationAdapter.TYPE_RESERVATION_PAID;
                    break;
                case "COMPLETE_PAYMENT":
                    type = NotificationAdapter.TYPE_COMPLETE_PAYMENT;
                    break;
                case "COMPLETE_PAYMENT_DEPOSIT":
                    type = NotificationAdapter.TYPE_COMPLETE_PAYMENT_DEPOSIT;
                    break;
                case "NEW_MESSAGE":
                    type = NotificationAdapter.TYPE_NEW_MESSAGE;
                    break;
                case "COMMENT_OWN":
                    type = NotificationAdapter.TYPE_COMMENT_OWN;
                    break;
                case "NEW_VERSION":
                    type = NotificationAdapter.TYPE_NEW_VERSION;
                    break;
            }
            return type;
        }

        /**
         * string_created must match yyyy-MM-dd HH:mm:ss and is read in the device's default time
         * zone; text in another form makes the parse fail, and the method then returns null after
         * printing the stack trace.
         */
        public Date getCreated() {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try {
                date = df.parse(string_created);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return date;
        }
    }

    /**
     * Keeps cycles from overlapping. It is set when a cycle begins and cleared by the delayed
     * runnable, when found offline, or when a cycle ends stopped.
     */
    private boolean started = false;
    private Context context;
    private NotificationClient notificationClient;
    private MessageClient messageClient;

    WifiReceiver wifiReceiver = WifiReceiver.getInstance();

    /**
     * Each time the receiver reports the device online a poll is attempted, still subject to every
     * check in findNotifications.
     */
    WifiReceiver.Listener wifiReceiverListener = new WifiReceiver.Listener() {
        @Override
        public boolean Online() {
            SUpdater.this.findNotifications();
            return true;
        }

        @Override
        public boolean OffOnline() {
            return true;
        }
    };
    /**
     * Starts true, so init and addListener poll nothing until start() is called.
     */
    private boolean forceStop = true;

    private SUpdater() {
    }

    public static SUpdater getInstance() {
        return ourInstance;
    }

    /**
     * Must run before any poll, since findNotifications and findMesseges read this context; the
     * receiver listener is added after the first attempt.
     */
    public void init(Context context) {
        this.context = context;
        this.findNotifications();

        wifiReceiver.addListener(wifiReceiverListener);
    }

    /**
     * Ends a cycle: when not stopped it tells listeners the delay and posts the next cycle; new
     * Handler() binds to the calling thread's Looper, so this must run on a thread that has one.
     */
    private void startPostDelayed() throws ExecutionException, InterruptedException {
        if (!forceStop) {
            dispatch(ListenerType.START_POST_DELAYED, null);

            LogUtils.LOGD(TAG, "Initializate new startPostDelayed");

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Clearing started before the call lets findNotifications pass its guard.
                    started = false;
                    findNotifications();
                }
            }, time);
        } else {
            // Stopped: no runnable will clear the guard, so start() could not begin a new cycle.
            started = false;
        }
    }

    public void setTime(int time) {
        this.time = time;
    }

    /**
     * Blocks new cycles and rescheduling; a request already sent still delivers its results, and
     * then ends its cycle so that start() can begin another.
     */
    public void stop() {
        this.forceStop = true;
    }

    public void start() {
        this.forceStop = false;
        this.findNotifications();
    }

    public void findNotifications() {
        LogUtils.LOGD(TAG, "Initializate find notifications after of :" + String.valueOf(time) + "ms");
        // Any failed check returns without scheduling, so the next attempt needs start(),
        // addListener, the wifi listener or a posted runnable.
        if (forceStop || started || listeners == null || listeners.size() == 0)
            return;

        // Going offline also ends without scheduling, so polling resumes only through one of those
        // entries, such as the receiver reporting online.
        if (!WifiReceiver.isOnline(context)) {
            started = false;
            return;
        }
        started = true;

        if (notificationClient == null)
            notificationClient = new NotificationClient(context);

        final Callback<List<NotificationTemp>> callback = new Callback<List<NotificationTemp>>() {

            @Override
            public void success(List<NotificationTemp> notifications, Response response) {
                LogUtils.LOGD(SUpdater.TAG, "End success of find notifications. ******Sms's:" + String.valueOf(notifications.size()));

                try {
                    ListenerData listenerData = new ListenerData();
                    listenerData.notifications = notifications;

                    SUpdater.this.dispatch(SUpdater.ListenerType.POST_FIND_NOTIFICATIONS, listenerData);
                } catch (Exception ex) {
                    MessageToast.showError(SUpdater.this.context, ex.getLocalizedMessage());
                } finally {

                    // Placed in finally so messages are fetched and the next cycle scheduled even
                    // when a listener throws; that exception is only shown as a toast.
                    findMesseges();

                    LogUtils.LOGD(SUpdater.TAG, "dispatch and startPostDelayed executing success.");
                    try {
                        startPostDelayed();
                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {

                findMesseges();

                LogUtils.LOGD(SUpdater.TAG, "End failure of find notifications.");
                try {
                    startPostDelayed();
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        // On a false result the cycle is ended here directly, as the callbacks would otherwise do,
        // so started does not stay set.
        boolean result = notificationClient.getAll(callback);

        if (!result)
            try {
                startPostDelayed();
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }

        LogUtils.LOGD(TAG, "Find notifications.");
    }

    /**
     * Fetches messages once with no scheduling of its own; both notification callbacks call it
     * just before the next poll is scheduled.
     */
    public void findMesseges() {
        LogUtils.LOGD(TAG, "Initializate find notifications after of :" + String.valueOf(time) + "ms");

        // The started guard belongs to findNotifications' cycle, which schedules the next poll
        // after this call, offline or not.
        if (!WifiReceiver.isOnline(context)) {
            return;
        }

        if (messageClient == null)
            messageClient = new MessageClient(context);

        final Callback<List<Message>> callback = new Callback<List<Message>>() {

            @Override
            public void success(List<Message> messages, Response response) {
                LogUtils.LOGD(SUpdater.TAG, "End success of find notifications. ******Sms's:" + String.valueOf(messages.size()));

                try {
                    ListenerData listenerData = new ListenerData();
                    listenerData.messages = messages;

                    SUpdater.this.dispatch(ListenerType.POST_FIND_MESSAGE, listenerData);
                } catch (Exception ex) {
                    MessageToast.showError(SUpdater.this.context, ex.getLocalizedMessage());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                LogUtils.LOGD(SUpdater.TAG, "End failure of find notifications.");
            }
        };

        User user = SAppData.getInstance().getUser();
        if (user != null) {
            // With no user, no message request is made; the flag passed is 0 when the user reports
            // messages synced, else 1.
            int findAll = user.isSyncMessage() ? 0 : 1;
            messageClient.getAll(findAll, callback);
            LogUtils.LOGD(TAG, "Find notifications.");
        }
    }

    /**
     * Calls the listener method matching type on each entry, skipping nulls; listenerData is null
     * for START_POST_DELAYED, which passes only the current delay.
     */
    private void dispatch(@SUpdater.ListenerType int type, ListenerData listenerData) {
        if (listeners != null) {
            int z = listeners.size();
            for (int i = 0; i < z; i++) {
                Listener listener = listeners.get(i);
                if (listener != null) {
                    switch (type) {
                        case ListenerType.POST_FIND_NOTIFICATIONS:
                            listener.postFindNotifications(listenerData.notifications);
                            break;
                        case ListenerType.START_POST_DELAYED:
                            listener.startPostDelayed(this.time);
                            break;
                        case ListenerType.POST_FIND_MESSAGE:
                            listener.postFindMessage(listenerData.messages);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Duplicates are not checked, so a listener added twice gets every event twice; adding also
     * tries a poll, which still needs start() to have run.
     */
    public void addListener(Listener listener) {
        if (listeners == null)
            listeners = new ArrayList<>();
        listeners.add(listener);
        if (started == false)
            this.findNotifications();
    }

    public void removeListener(Listener listener) {
        if (listeners != null)
            listeners.remove(listener);
    }

    public interface Listener {
        boolean postFindNotifications(List<NotificationTemp> notifications);

        boolean startPostDelayed(int time);

        boolean postFindMessage(List<Message> messages);
    }

    /**
     * Source-only constant set used to annotate the type parameter of dispatch; each value selects
     * which listener method runs.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ListenerType {
        int POST_FIND_NOTIFICATIONS = 0;
        int START_POST_DELAYED = 1;
        int POST_FIND_MESSAGE = 2;
    }

    /**
     * Carries the notifications list for POST_FIND_NOTIFICATIONS and the messages list for
     * POST_FIND_MESSAGE; the other field stays null.
     */
    public class ListenerData {
        public List<NotificationTemp> notifications;
        public List<Message> messages;
    }
}

/*
 * Turns incoming SMS broadcasts into Sms objects, sends SMS and follows their status, and reads
 * stored messages from the SMS content provider. Every path reports through one static listener
 * list. onReceive joins a message's parts and dispatches RECEIVED. sendSMS dispatches PROCESSING
 * at once and registers one-shot receivers that later turn the platform's sent and delivery
 * broadcasts into SENT and DELIVERED. The shared instance adds a listener that raises a
 * notification for received text that ParseSms recognises, and readSmss walks one tray of the
 * provider, handing each row to an optional callback while also collecting a list.
 */
package hds.aplications.com.mycasarenta.common.receivers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.widget.Toast;

import hds.aplications.com.mycasarenta.common.NotificationAdapter;
import hds.aplications.com.mycasarenta.common.ParseSms;
import hds.aplications.com.mycasarenta.models.Sms;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import static lanvotra.common.com.LogUtils.LOGD;
import static lanvotra.common.com.LogUtils.LOGE;
import static lanvotra.common.com.LogUtils.makeLogTag;

public class SmsReceiver extends BroadcastReceiver {

    private final static String TAG = makeLogTag(SmsReceiver.class);

    private static final String MESSAGE_TRAY_DRAFT = "/draft",
            MESSAGE_TRAY_OUTBOX = "/outbox",
            MESSAGE_TRAY_SENT = "/sent",
            MESSAGE_TRAY_ALL = "",
            MESSAGE_TRAY_INBOX = "/inbox";

    /**
     * Retained only in source, so it leaves nothing in the compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Tray { }

    /**
     * Created during class initialization, while ourInstance is still null, so its constructor is
     * the one that registers the notifying listener. The listeners field has no initializer, so
     * the list filled at that point is not reset afterwards.
     */
    private static final SmsReceiver ourInstance = new SmsReceiver();

    /**
     * Static, so it is shared by every instance. Only the shared instance adds the notifying
     * listener, so instances the system creates per broadcast do not add it again.
     */
    private static List<Listener> listeners;

    /**
     * Numbers the sends, so each has its own status actions and only its own receivers hear them.
     */
    private static int sendCount = 0;

    public static SmsReceiver getInstance() {
        return ourInstance;
    }

    /**
     * Builds the notifying listener on every construction but registers it only from the static
     * initializer.
     */
    public SmsReceiver() {
        Listener listener = new Listener() {
            @Override
            public void received(Context context, Sms sms) {
                // An unknown type means no notification is created.
                int type = ParseSms.parse(sms.getMsg());
                String msg = sms.getMsg();
                if (type != NotificationAdapter.TYPE_UNKNOWN) {
                    NotificationAdapter.createNotification(context, type, msg, null, null);
                }
            }

            @Override
            public void sent(Context context, Sms sms) {

            }

            @Override
            public void processing(Context context, Sms sms) {

            }

            @Override
            public void delivered(Context context, Sms sms) {

            }
        };
        if (ourInstance == null)
            this.addListener(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                try {
                    // One PDU per received part. The parts' bodies are joined into one Sms, so a
                    // long message reaches listeners whole, once.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    if (pdus != null) {
                        SmsMessage[] msgs = new SmsMessage[pdus.length];
                        // Each part overwrites the sender, so the address kept is the one from the
                        // last part.
                        String msg_from = null;
                        StringBuilder msgBody = new StringBuilder();
                        for (int i = 0; i < msgs.length; i++) {
                            // From API 19 the framework parses the whole intent, and this call
                            // repeats that for each index and takes the i-th message. Older
                            // versions decode the i-th PDU directly.
                            if(Build.VERSION.SDK_INT >= 19){
                                msgs[i] = Telephony.Sms.Intents.getMessagesFromIntent(intent)[i];
                            } else{
                                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                            }
                            msg_from = msgs[i].getOriginatingAddress();
                            msgBody.append(msgs[i].getMessageBody());
                        }

                        Sms sms  = new Sms();
                        sms.setAddress(msg_from);
                        // Uses the provider's inbox type constant, the same column readSmss copies
                        // into setType.
                        sms.setType(Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX);
                        sms.setMsg(msgBody.toString());
                        dispatchListener(context, Listener.RECEIVED, sms);
                    }
                } catch (Exception e) {
                    LOGE(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Creates the shared list on first use. A listener added twice is called twice.
     */
    public void addListener(Listener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    /**
     * Removes one occurrence. A listener never added, or a list never created, leaves nothing
     * changed.
     */
    public void removeListener(Listener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Maps the action constant to the matching Listener method; an unrecognised type calls
     * nothing.
     */
    private void dispatchListener(Context context, String type, Sms sms) {
        LOGD(TAG,"Dispatch listener:" + type);
        if (listeners != null) {
            // A copy is walked, so each listener registered when the event came is called once and
            // may remove itself; listeners added during dispatch are not called in this pass.
            for (Listener listener : new ArrayList<>(listeners)) {
                if (listener != null) {
                    switch (type) {
                        case Listener.RECEIVED:
                            listener.received(context, sms);
                            break;
                        case Listener.PROCESSING:
                            listener.processing(context, sms);
                            break;
                        case Listener.SENT:
                            listener.sent(context, sms);
                            break;
                        case Listener.DELIVERED:
                            listener.delivered(context, sms);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expects the address without a leading plus, since one is prepended. Status moves from
     * processing to sent to delivery on the Sms object itself, with a dispatch at each step, so
     * listeners see the same changed instance.
     */
    public void sendSMS(final Sms sms , final Context activity) {
        try {
            String phone = "+" + sms.getAddress();
            String msg  = sms.getMsg();

            sms.setStatus("processing");
            dispatchListener(activity.getApplicationContext(), Listener.PROCESSING, sms);

            // The counter makes each send's actions distinct. For example, the third send uses
            // SMS_SENT3 and SMS_DELIVERED3, so its receivers react only to its own broadcasts.
            sendCount++;
            String sentAction = Listener.SENT + sendCount;
            Intent sentIntent = new Intent(sentAction);
            // Request code 0 with FLAG_UPDATE_CURRENT gives one PendingIntent per action, so one
            // per send.
            PendingIntent sentPI = PendingIntent.getBroadcast(activity, 0,sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            activity.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregistering on the first broadcast makes the receiver one-shot. Only
                    // RESULT_OK dispatches SENT; any other result just removes the receiver and
                    // leaves the status at processing.
                    activity.unregisterReceiver(this);
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            sms.setStatus("sent");
                            dispatchListener(activity.getApplicationContext(), Listener.SENT, sms);
                            break;
                    }
                }
            }, new IntentFilter(sentAction));

            String deliveredAction = Listener.DELIVERED + sendCount;
            Intent deliveryIntent = new Intent(deliveredAction);
            PendingIntent deliverPI = PendingIntent.getBroadcast(
                    activity, 0, deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            activity.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // DELIVERED is dispatched without checking the result code, so any delivery
                    // report counts.
                    activity.unregisterReceiver(this);
                    sms.setStatus("delivery");
                    dispatchListener(activity.getApplicationContext(), Listener.DELIVERED, sms);
                }
            }, new IntentFilter(deliveredAction));

            SmsManager smsManager = SmsManager.getDefault();
            // Parts are estimated at 159 characters each, and above one part divideMessage does
            // the actual split. Each intent list holds a single PendingIntent, not one per part.
            int partCount = getCostIntSms(msg);
            if (partCount > 1) {
                ArrayList<String> parts = smsManager.divideMessage(msg);
                ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                ArrayList<PendingIntent> deliveryIntents = new ArrayList<>();
                sentIntents.add(sentPI);
                deliveryIntents.add(deliverPI);
                smsManager.sendMultipartTextMessage(phone, null, parts, sentIntents, deliveryIntents);
            } else {
                smsManager.sendTextMessage(phone,
                        null, msg, sentPI, deliverPI);
            }
        } catch (Exception ex) {
            Toast.makeText(activity.getApplicationContext(), "SMS faild, please try again later!",Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

    /**
     * Same count as text, e.g. "2" for a 160-character message.
     */
    public static String getCostStringSms(String sString) {
        return String.valueOf(getCostIntSms(sString));
    }

    /**
     * Ceiling of length over 159, and 0 for an empty string. For example, 159 characters give 1,
     * 160 give 1 plus a remainder of 1 and so 2, and 318 give exactly 2. A null argument throws
     * NullPointerException.
     */
    public static int getCostIntSms(String sString) {
        int count = 0;
        if(!sString.isEmpty()) {
            count = sString.length() / 159;
            int remainder = sString.length() % 159;
            if (remainder != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Called once per row, as soon as readSmss builds that Sms and before the cursor moves on.
     */
    public interface ListenerRead {
        void read(Sms sms);
    }

    public List<Sms> readSmss(ContentResolver contentResolver, String container, ListenerRead listenerRead){

        List<Sms> smses = new ArrayList<>();
        Cursor c = contentResolver.query(Uri.parse("content://sms" + container), new String[]{"_id", "thread_id", "address",
                "person", "date", "body", "type"}, null, null, null);
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    String address = c.getString(2);
                    String msgBody = c.getString(5);
                    Sms sms  = new Sms();
                    sms.setIdTray(c.getLong(0));
                    sms.setAddress(address);
                    sms.setMsg(msgBody);
                    sms.setType(c.getInt(6));
                    smses.add(sms);

                    if(listenerRead != null){
                        listenerRead.read(sms);
                    }
                } while (c.moveToNext());
            }else {
                LOGD(TAG, "Empty Tray, no SMS");
            }
        } finally {
            if (c != null)
                c.close();
        }
        return smses;
    }

    /**
     * The constants double as broadcast action names. SENT and DELIVERED begin the PendingIntent
     * actions in sendSMS.
     */
    public interface Listener {

        String SENT = "SMS_SENT";
        String RECEIVED = "SMS_RECEIVED";
        String PROCESSING = "SMS_PROCESSING";
        String DELIVERED = "SMS_DELIVERED";

        /**
         * dispatchListener calls these with the same Sms for every listener, in registration
         * order.
         */
        void received(Context context, Sms sms);
        void sent(Context context, Sms sms);
        void delivered(Context context, Sms sms);
        void processing(Context context, Sms sms);
    }
}

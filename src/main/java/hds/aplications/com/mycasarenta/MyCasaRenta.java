/*
 * Acts as the app-wide hub. On startup it reads preference key names, starts the SMS service and
 * the SUpdater polling, and registers a default Listener that opens screens. Polled notifications
 * and messages become local notifications and saved Message rows. Activities call the static
 * dispatchListener with a Listener type constant to send menu actions to every registered
 * Listener. SharedPreferences hold the remembered credentials, mobile number and last announced
 * version, under key strings that onCreate loads, so every preference method depends on onCreate
 * having run first.
 */
package hds.aplications.com.mycasarenta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.view.View;

import com.activeandroid.app.Application;

import hds.aplications.com.mycasarenta.common.HeadlessSmsService;
import hds.aplications.com.mycasarenta.common.NotificationAdapter;
import hds.aplications.com.mycasarenta.common.SAppData;
import hds.aplications.com.mycasarenta.common.SUpdater;
import hds.aplications.com.mycasarenta.common.dialogs.Question;
import hds.aplications.com.mycasarenta.models.Message;
import hds.aplications.com.mycasarenta.models.Modification;
import hds.aplications.com.mycasarenta.models.Reservation;
import hds.aplications.com.mycasarenta.models.Room;
import hds.aplications.com.mycasarenta.models.User;
import hds.aplications.com.mycasarenta.view.activities.ActivityAvailability;
import hds.aplications.com.mycasarenta.view.activities.ActivityConversations;
import hds.aplications.com.mycasarenta.view.activities.ActivityHistory;
import hds.aplications.com.mycasarenta.view.activities.ActivityLogin;
import hds.aplications.com.mycasarenta.view.activities.ActivityPrices;
import hds.aplications.com.mycasarenta.view.activities.ActivityReservations;
import hds.aplications.com.mycasarenta.view.activities.ActivityStatistics;

import java.util.ArrayList;
import java.util.List;

import lanvotra.common.com.LogUtils;
import lanvotra.common.com.models.Notification;
import lanvotra.common.com.repositories.BaseRepository;
import lanvotra.common.com.repositories.NotificationRepository;

public class MyCasaRenta extends Application {
    private static final String TAG = LogUtils.makeLogTag(MyCasaRenta.class);

    /**
     * Set to true only by finishAplication, which logout calls after clearing the stored
     * credentials.
     */
    public boolean finish = false;
    public boolean passUpdate = false;
    private ActivityLogin activityLogin;
    private Context myContext;
    /**
     * Preference file and key names are loaded from string resources in onCreate and are null
     * until then; being static, they are shared by every instance.
     */
    private static String PREFS_NAME;
    private static String PREF_USERNAME;
    private static String PREF_PASSWORD;
    private static String PREF_MOBILE;
    private static String PREF_VERSION;
    /**
     * Last known GSM signal strength in dBm.
     */
    int signalStrength = 0;
    SUpdater sUpdater;

    //Listeners
    private static boolean dispatchActive=false;
    /**
     * Static, so every caller of the static dispatchListener sees the same registrations;
     * addListener creates the list on first use.
     */
    private static List<Listener> listeners;
    /**
     * Exists only while dispatchListener runs. Removals requested during a dispatch are queued
     * here and applied after the loop, so the index-based iteration over listeners is not
     * disturbed.
     */
    private static List<Listener> listenersToRemove;

    /**
     * Returns an instance of this class.
     *
     * @param context the @see android.content.Context Context
     */
    public static MyCasaRenta getApplication(Context context) {
        // Returns the context directly when it already is the application; otherwise it casts the
        // application context, which assumes this class is the manifest's Application.
        if (context instanceof MyCasaRenta)
            return (MyCasaRenta) context;
        else
            return (MyCasaRenta) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Holds the application object itself; every SharedPreferences and notification call below
        // goes through it.
        myContext = getApplication(getApplicationContext());
        // The key strings must be set before any preference accessor runs, including
        // rememberMobile and getVersionRemember, which this method itself reaches.
        PREFS_NAME = getApplicationContext().getResources().getString(R.string.PREFS_NAME);
        PREF_USERNAME = getApplicationContext().getResources().getString(R.string.PREF_USERNAME);
        PREF_PASSWORD = getApplicationContext().getResources().getString(R.string.PREF_PASSWORD);
        PREF_MOBILE = getApplicationContext().getResources().getString(R.string.PREF_MOBILE);
        PREF_VERSION = getApplicationContext().getResources().getString(R.string.PREF_VERSION);
        // A failure to start the service is only logged, so application startup continues without
        // it.
        try {
            Intent intent = new Intent(this, HeadlessSmsService.class);
            startService(intent);
        } catch (Exception ex) {
            LogUtils.LOGE(TAG, ex.getMessage());
        }
        // The updater gets the context through init before the listener is attached and before
        // start begins polling.
        sUpdater = SUpdater.getInstance();
        sUpdater.init(myContext);
        final SUpdater.Listener ulistener = new SUpdater.Listener() {
            @Override
            public boolean postFindNotifications(List<SUpdater.NotificationTemp> notifications) {
                for (SUpdater.NotificationTemp notification : notifications) {

                    int type = notification.getType();
                    // Notifications of unknown type are dropped and create nothing.
                    if (type == NotificationAdapter.TYPE_UNKNOWN)
                        continue;

                    if (type == NotificationAdapter.TYPE_NEW_VERSION) {
                        String actualVersion = MyCasaRenta.this.getVersionName();
                        String newVersion = notification.reason;
                        String rememberVersion = MyCasaRenta.this.getVersionRemember();

                        // Announces a version only if it differs from both the installed version
                        // and the last one announced. Example: installed "1.0", server reason
                        // "1.1", remembered "" gives a notification and stores "1.1"; the next
                        // poll carrying "1.1" is skipped. getVersionRemember defaults to "", so it
                        // is never null here.
                        if (newVersion != null && actualVersion != null && !rememberVersion.equals(newVersion) && !actualVersion.equals(newVersion)) {
                            NotificationRepository notificationRepository = new NotificationRepository();
                            List<Notification> notificationList = notificationRepository.getByReadType(false, NotificationAdapter.TYPE_NEW_VERSION);
                            // A new-version notification is also withheld while an unread one of
                            // that type already exists, so at most one is pending.
                            if (notificationList.size() == 0) {
                                MyCasaRenta.this.rememberVersion(newVersion);
                                NotificationAdapter.createNotification(MyCasaRenta.this.myContext, type, notification.message, notification.getCreated(), notification.reason);
                            }
                        }
                        // New-version entries always stop here, so they never reach the generic
                        // createNotification below.
                        continue;
                    }
                    NotificationAdapter.createNotification(MyCasaRenta.this.myContext, type, notification.message, notification.getCreated(), notification.reason);
                }
                return false;
            }

            @Override
            public boolean startPostDelayed(int time) {
                return false;
            }

            @Override
            public boolean postFindMessage(List<Message> messages) {
                // Stays true; the only false result is the early return when no user is loaded.
                boolean active = true;
                Notification notification = null;
                // With no loaded user, a non-empty batch is returned without saving any message.
                // An empty batch skips the user check and saves nothing.
                if (messages.size() > 0) {
                    User user = SAppData.getInstance().getUser();
                    if (user == null)
                        return false;

                    user.setSyncMessage(true);
                    user.save();
                }

                // Only one notification is created per batch, for the first unread message, and
                // every unread message below is linked to that same notification.
                for (Message message : messages) {
                    if (message.getRead() == 0) {
                        notification = NotificationAdapter.createNotification(MyCasaRenta.this.myContext, NotificationAdapter.TYPE_NEW_MESSAGE,
                                MyCasaRenta.this.myContext.getString(R.string.notifications_new_message_text), null, null);
                        break;
                    }
                }

                for (Message message : messages) {
                    // Messages whose reservation id has no local Reservation are not saved. Read
                    // messages are saved with a null notification.
                    Reservation reservation = (Reservation) BaseRepository.getByIdRef(message.getReservationId(), Reservation.class);
                    if (reservation != null) {
                        message.setReservation(reservation);
                        message.setNotification(message.getRead() == 0 ? notification : null);
                        message.save();
                    }
                }

                return active;
            }
        };
        sUpdater.addListener(ulistener);
        sUpdater.start();

        NotificationAdapter.showNotifications(myContext);

        // Stores a default mobile value only when none has been stored yet, so a value saved
        // earlier is kept.
        if (!isRememberMovile())
            rememberMobile("5300000001");

        // Default listener: most actions open their activity from the calling activity, close logs
        // out, and updateAll re-synchronizes through the login activity using the stored user's
        // name and password.
        Listener listener = new Listener() {
            @Override
            public void availability(Activity activity)
            {
                activity.startActivity(new Intent(activity, ActivityAvailability.class));
            }

            @Override
            public void reservations(Activity activity)
            {
                activity.startActivity(new Intent(activity, ActivityReservations.class));
            }

            @Override
            public void prices(Activity activity) {
                activity.startActivity(new Intent(activity, ActivityPrices.class));
            }

            @Override
            public void history(Activity activity) {
                activity.startActivity(new Intent(activity, ActivityHistory.class));
            }

            @Override
            public void close(Activity activity)
            {
                MyCasaRenta.this.logout();
            }

            @Override
            public void updateAll(Activity activity)
            {
                User user = SAppData.getInstance().getUser();
                // Depends on setActivityLogin having stored the login activity beforehand.
                ActivityLogin activityLogin = MyCasaRenta.this.getActivityLogin();
                activityLogin.synchronizeUserData(user.getName(), user.getPassword());
            }

            @Override
            public void statistics(Activity activity)
            {
                activity.startActivity(new Intent(activity, ActivityStatistics.class));
            }

            @Override
            public void conversation(Activity activity) {
                activity.startActivity(new Intent(activity, ActivityConversations.class));
            }
        };
        addListener(listener);
    }


    /**
     * True only when both a username and a password are stored; logout's null values make this
     * false.
     */
    public boolean isRemember() {
        SharedPreferences pref = myContext.getSharedPreferences(PREFS_NAME, 0); // 0 - for private mode
        String username = pref.getString(PREF_USERNAME, null); // getting String
        String password = pref.getString(PREF_PASSWORD, null); // getting String
        return username != null && password != null;
    }

    /**
     * Both values are written in one edit, so user and password change together; logout passes
     * null for both.
     */
    public void rememberCredentials(String user, String password) {
        myContext.getSharedPreferences(PREFS_NAME, 0).edit().putString(PREF_USERNAME, user).putString(PREF_PASSWORD, password).apply();
    }

    /**
     * Returns {username, password}, and either entry may be null if nothing was remembered.
     */
    public String[] getUserRemember() {
        SharedPreferences pref = myContext.getSharedPreferences(PREFS_NAME, 0); // 0 - for private mode
        String username = pref.getString(PREF_USERNAME, null); // getting String
        String password = pref.getString(PREF_PASSWORD, null); // getting String

        return new String[]{username, password};
    }

    public void rememberMobile(String mobile) {
        myContext.getSharedPreferences(PREFS_NAME, 0).edit().putString(PREF_MOBILE, mobile).apply();
    }

    public void rememberVersion(String version) {
        myContext.getSharedPreferences(PREFS_NAME, 0).edit().putString(PREF_VERSION, version).apply();
    }

    /**
     * Defaults to "" rather than null so the version comparison in onCreate can call equals on it
     * directly.
     */
    public String getVersionRemember() {
        SharedPreferences pref = myContext.getSharedPreferences(PREFS_NAME, 0);
        return pref.getString(PREF_VERSION, "");
    }


    /**
     * True once any mobile value is stored, including the default written in onCreate.
     */
    public boolean isRememberMovile() {
        SharedPreferences pref = myContext.getSharedPreferences(PREFS_NAME, 0); // 0 - for private mode
        String movile = pref.getString(PREF_MOBILE, null); // getting String
        return movile != null;
    }

    public String getMobileRemember() {
        SharedPreferences pref = myContext.getSharedPreferences(PREFS_NAME, 0); // 0 - for private mode
        return pref.getString(PREF_MOBILE, null); // getting String
    }

    public boolean hasCoverage() {
        return true;
    }


    /**
     * Clears the stored credentials so isRemember turns false, then raises the finish flag.
     */
    private void logout() {
        rememberCredentials(null, null);
        finishAplication();
    }

    private void finishAplication() {
        // Stating the status
        finish = true;
    }

    private void goLogin() {
        Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (Build.VERSION.SDK_INT >= 11)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public interface ListenerChanges{
        void accept();
        void cancel();
    }

    /**
     * This function check if there are pending changes on the local data before download from server.
     */
    public boolean checkChanges(Activity activity, final ListenerChanges listenerChanges) {
        // User data is read from SAppData and must be loaded before this runs.
        boolean changes = false;
        User user = SAppData.getInstance().getUser();

        String text = "Existen cambios locales que no han sido sincronizados en el servidor:\n";
        String textAvailability="", textPrices = "";
        // Only the rooms of the first accommodation are inspected.
        List<Room> rooms = user.getAccommodations().get(0).getRooms(false);
        for(Room room: rooms){
            // A room with a pending Modification counts as an unsynced availability change. A room
            // whose sync flag is false counts as an unsynced price change, and one room can appear
            // in both lists.
            Modification modification = room.getModification();
            if(modification != null){
                textAvailability += "- Disponibilidad " + room.toString() + "\n";
                changes = true;
            }
            if(!room.getSync()){
                textPrices += "- Precios " + room.toString() + "\n";
                changes = true;
            }
        }

        // All availability lines come before all price lines, followed by the warning about losing
        // local changes.
        text += textAvailability + textPrices + "¡Si usted descarga los datos del servidor se perderán los cambios locales!";

        // Confirmation fragment
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        final Question question = new Question();
        question.setTitle(getString(R.string.update_info_alert_title))
                .setQuestion(text)
                .setTitleYesBnt(activity.getString(R.string.btn_continue))
                .setTitleNoBnt(activity.getString(R.string.btn_cancel))
                .setOnClickYes(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        question.dismiss();
                        listenerChanges.accept();
                    }
                })
                .setOnClickNo(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        question.dismiss();
                        listenerChanges.cancel();
                    }
                });
        // The dialog appears only when changes exist. With no changes, neither accept nor cancel
        // is ever called, so the caller must act on the false return value itself.
        if(changes) {
            question.show(fragmentManager, "tagConfirmacion");
        }
        return changes;
    }

    public ActivityLogin getActivityLogin() {
        return this.activityLogin;
    }

    public void setActivityLogin(ActivityLogin activityLogin) {
        this.activityLogin = activityLogin;
    }

    public class MyPhoneStateListener extends PhoneStateListener {
        /**
         * A GSM strength reading equal to this code is ignored, which keeps the last stored dBm
         * value.
         */
        public static final int UNKNOW_CODE = 99;

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);


            // Non-GSM or null readings leave the stored strength unchanged.
            if (signalStrength != null && signalStrength.isGsm()) {
                if (signalStrength.getGsmSignalStrength() != UNKNOW_CODE) {
                    MyCasaRenta.this.signalStrength = calculateSignalStrengthDbm(signalStrength.getGsmSignalStrength());

                }
            }
        }

        private int calculateSignalStrengthDbm(int asu) {
            // Converts a GSM reading to dBm: 31 gives 31*2-113 = -51, and 0 gives -113.
            return asu * 2 - 113;
        }
    }

    public interface Listener{
        /**
         * Type codes for dispatchListener, one per callback below; any other value invokes
         * nothing.
         */
        static final int AVAILABILITY=0;
        static final int RESERVATIONS=1;
        static final int PRICES=2;
        static final int HISTORY=3;
        static final int CLOSE=4;
        static final int UPDATE_ALL=5;
        static final int STATISTICS=6;
        static final int CONVERSATION=7;
        public void availability(Activity activity);
        public void reservations(Activity activity);
        public void prices(Activity activity);
        public void history(Activity activity);
        public void close(Activity activity);
        public void updateAll(Activity activity);
        public void statistics(Activity activity);
        public void conversation(Activity activity);
    }

    /**
     * No duplicate check: a listener added twice is called twice per dispatch.
     */
    public void addListener(Listener listener){
        if(listeners==null){
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    /**
     * Outside a dispatch the listener is removed at once; during one it is queued and taken out
     * when the dispatch ends.
     */
    public void removeListener(Listener listener){
        if(listeners != null){
            if(dispatchActive){
                listenersToRemove.add(listener);
            }else {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Static entry point that invokes the method matching type on each registered listener, in
     * registration order, passing the activity through.
     */
    public static void dispatchListener(Activity activity, int type){
        dispatchActive  = true;
        listenersToRemove = new ArrayList<>();
        LogUtils.LOGD(TAG, "Dispatch listener:" + type);
        if(listeners!=null) {
            // The size is read once, so listeners added during this dispatch are not called until
            // the next one.
            for (int i = 0, z = listeners.size(); i < z; i++) {
                Listener listener = listeners.get(i);
                // Null entries are skipped.
                if(listener==null)
                    continue;
                switch (type) {
                    case Listener.AVAILABILITY:
                        listener.availability(activity);
                        break;
                    case Listener.RESERVATIONS:
                        listener.reservations(activity);
                        break;
                    case Listener.PRICES:
                        listener.prices(activity);
                        break;
                    case Listener.HISTORY:
                        listener.history(activity);
                        break;
                    case Listener.CLOSE:
                        listener.close(activity);
                        break;
                    case Listener.UPDATE_ALL:
                        listener.updateAll(activity);
                        break;
                    case Listener.STATISTICS:
                        listener.statistics(activity);
                        break;
                    case Listener.CONVERSATION:
                        listener.conversation(activity);
                        break;
                }
            }
        }
        // Clears the flag before applying the queued removals, so later removeListener calls act
        // immediately again.
        dispatchActive = false;
        listeners.removeAll(listenersToRemove);
        listenersToRemove = null;
    }

    /**
     * Reads the installed versionName from the package manager and returns null if the package
     * info cannot be found.
     */
    public String getVersionName(){
        PackageManager manager = myContext.getPackageManager();
        PackageInfo info=null;
        try
        {
            info = manager.getPackageInfo(
                    myContext.getPackageName(),0);
        }
        catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info!=null ? info.versionName : null;
    }
}

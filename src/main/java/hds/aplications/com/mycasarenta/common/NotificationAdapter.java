/*
 * Turns app events into stored notifications and manages them through the SNotification instance
 * that getInstance returns for the context, with ActivityLogin as its target. createNotification
 * fills a Notification, picks its title from the type constants, and for a configuration message
 * saves the mobile number found by ParseSms before adding it. Reads of the unread list and of the
 * full list pass through autoReadNotification, which marks old entries of time-bound types as read
 * with the expired reason. Showing and adding first attach the static custom view, so entries are
 * drawn with the app's own layout and icons.
 */
package hds.aplications.com.mycasarenta.common;

import android.content.Context;
import android.widget.RemoteViews;

import hds.aplications.com.mycasarenta.MyCasaRenta;
import hds.aplications.com.mycasarenta.R;
import hds.aplications.com.mycasarenta.view.activities.ActivityLogin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lanvotra.common.com.DateUtils;
import lanvotra.common.com.models.Notification;
import lanvotra.common.com.notifications.SNotification;

public class NotificationAdapter {

    //Notifications Types
    public static final int TYPE_UNKNOWN = -1;
    /**
     * Type codes kept in Notification.type: ParseSms.parse maps SMS text onto them,
     * SUpdater.NotificationTemp.getType maps server subtypes onto them, and autoReadNotification
     * chooses each expiry by them.
     */
    public static final int TYPE_INMEDIATE_BOOKING = 0;
    public static final int TYPE_CHECKIN = 1;
    public static final int TYPE_CONFIG = 2;
    public static final int TYPE_CANCELED_BOOKING = 3;
    public static final int TYPE_RESERVATION_PAID = 4;
    /**
     * No server subtype maps to this code in NotificationTemp.getType, so it comes only from
     * ParseSms.parse.
     */
    public static final int TYPE_CONFIRMATION_CODE = 5;
    public static final int TYPE_COMMENT_OWN = 6;
    public static final int TYPE_COMPLETE_PAYMENT = 7;
    public static final int TYPE_COMPLETE_PAYMENT_DEPOSIT = 8;
    public static final int TYPE_NEW_MESSAGE = 9;
    public static final int TYPE_NEW_VERSION = 10;

    /**
     * Attaches the custom view before asking SNotification to show its notifications, so they use
     * the layout built below.
     */
    public static void showNotifications(Context context) {

        SNotification notification = SNotification.getInstance(context, ActivityLogin.class);
        notification.setCustomView(notificationCustomView);
        notification.showNotifications();
    }

    /**
     * Shared by every call here that sets a view; create puts the title, text and info strings
     * into the matching text views of the custom layout, and the two icon methods return the small
     * and large mipmaps.
     */
    private static final SNotification.CustomView notificationCustomView = new SNotification.CustomView() {
        @Override
        public RemoteViews create(String title, String text, String info) {

            // RemoteViews inflates the layout from the package named here, so this string must
            // stay equal to the app's package or the layout cannot be inflated.
            RemoteViews remoteViews = new RemoteViews("hds.aplications.com.mycasarenta", R.layout.layout_custom_notification);

            remoteViews.setTextViewText(R.id.title, title);
            remoteViews.setTextViewText(R.id.text, text);
            remoteViews.setTextViewText(R.id.info, info);

            return remoteViews;
        }

        @Override
        public int getSmallIcon() {
            return R.mipmap.mcr_36x36;
        }

        @Override
        public int getLargeIcon() {
            return R.mipmap.mcr;
        }
    };

    /**
     * Builds, stores and returns an unread notification; the title comes from the type, and
     * TYPE_CONFIG, TYPE_CONFIRMATION_CODE and any unknown type get no title here.
     */
    public static Notification createNotification(Context context, int type, String msj, Date date, String reason) {

        Notification notification = new Notification();

        notification.setRead(false);
        // A null date becomes the current time, which is also where the expiry count in
        // autoReadNotification starts.
        notification.setCreated(date == null ? new Date() : date);
        notification.setTicker(context.getString(R.string.app_name));
        notification.setReason(reason);
        notification.setType(type);
        notification.setText(msj);

        switch (type) {
            case TYPE_INMEDIATE_BOOKING:
                notification.setTitle(context.getString(R.string.notifications_availability));
                break;
            case TYPE_CHECKIN:
                notification.setTitle(context.getString(R.string.notifications_checkin));
                break;
            case TYPE_CANCELED_BOOKING:
                notification.setTitle(context.getString(R.string.notifications_cancel));
                break;
            case TYPE_CONFIG:
                // Configuration messages only record the mobile number; getMobile returns null
                // when msj lacks the fixed text it checks for or has no comma-separated fragment
                // containing "mobil", and that null is passed on to rememberMobile.
                String mobile = ParseSms.getMobile(msj);
                MyCasaRenta app = MyCasaRenta.getApplication(context);
                app.rememberMobile(mobile);
                break;
            case TYPE_RESERVATION_PAID:
                notification.setTitle(context.getString(R.string.notifications_reservation_paid));
                break;
            case TYPE_COMPLETE_PAYMENT:
                notification.setTitle(context.getString(R.string.notifications_complete_payment));
                break;
            case TYPE_COMPLETE_PAYMENT_DEPOSIT:
                notification.setTitle(context.getString(R.string.notifications_complete_payment_executed));
                break;
            case TYPE_NEW_MESSAGE:
                notification.setTitle(context.getString(R.string.notifications_new_message));
                break;
            case TYPE_COMMENT_OWN:
                notification.setTitle(context.getString(R.string.notifications_comment_own));
                break;
            case TYPE_NEW_VERSION:
                notification.setTitle(context.getString(R.string.notifications_new_version));
                break;
        }
        // Storing happens for every type, the configuration case included.
        addNotification(context, notification);
        return notification;
    }

    /**
     * Attaches the custom view before adding, so a notification added here is drawn with the
     * layout above.
     */
    public static void addNotification(Context context, Notification notification) {
        SNotification sNotification = SNotification.getInstance(context, ActivityLogin.class);
        sNotification.setCustomView(notificationCustomView);
        sNotification.addNotification(notification);
    }

    /**
     * The reason is replaced by the text of the string resource res_reason before SNotification
     * marks the entry read.
     */
    public static void readNotification(Context context, Notification notification, int res_reason) {
        notification.setReason(context.getString(res_reason));
        SNotification sNotification = SNotification.getInstance(context, ActivityLogin.class);
        sNotification.readNotification(notification);
    }

    public static void deleteNotification(Context context, Notification notification) {
        SNotification sNotification = SNotification.getInstance(context, ActivityLogin.class);
        sNotification.deleteNotification(notification);
    }

    /**
     * Age limits in days are INMEDIATE_BOOKING 1, RESERVATION_PAID and both COMPLETE_PAYMENT types
     * 2, CANCELED_BOOKING 3 and CHECKIN 5. Other types never expire here. Expired unread entries
     * are always marked read, but they leave the list only when remover is true.
     */
    private static void autoReadNotification(List<Notification> notifications, Context context, boolean remover) {

        // Removal waits until after the loop, since removing from the list inside the for-each
        // could throw ConcurrentModificationException.
        List<Notification> toRemove = new ArrayList<>();

        for (Notification notification : notifications) {
            // One already read keeps the reason it was read for.
            if (notification.isRead())
                continue;
            switch (notification.getType()) {
                case NotificationAdapter.TYPE_INMEDIATE_BOOKING: {
                    //Reconocer notificaciones que tengan mas de un dia de creadas
                    Calendar limitOneDay = DateUtils.getCalendar(new Date());
                    // The limit is now minus whole days, and an entry at or before it expires:
                    // with a one-day limit, an entry created 25 hours ago is before the limit and
                    // is marked read, while one created 23 hours ago stays unread.
                    limitOneDay.add(Calendar.DAY_OF_MONTH, -1);
                    Calendar notificationCalendar = DateUtils.getCalendar(notification.getCreated());
                    if (notificationCalendar.before(limitOneDay) || notificationCalendar.equals(limitOneDay)) {
                        NotificationAdapter.readNotification(context, notification, R.string.reason_expired);
                        toRemove.add(notification);
                    }
                    break;
                }
                case NotificationAdapter.TYPE_CHECKIN: {
                    //Reconocer notificaciones que tengan mas de 5 dias de creadas
                    Calendar limit5day = DateUtils.getCalendar(new Date());
                    limit5day.add(Calendar.DAY_OF_MONTH, -5);
                    Calendar notificationCalendar = DateUtils.getCalendar(notification.getCreated());
                    if (notificationCalendar.before(limit5day) || notificationCalendar.equals(limit5day)) {
                        NotificationAdapter.readNotification(context, notification, R.string.reason_expired);
                        toRemove.add(notification);
                    }
                    break;
                }
                case NotificationAdapter.TYPE_CONFIRMATION_CODE: {
                    break;
                }
                case NotificationAdapter.TYPE_RESERVATION_PAID:
                case NotificationAdapter.TYPE_COMPLETE_PAYMENT:
                case NotificationAdapter.TYPE_COMPLETE_PAYMENT_DEPOSIT: {
                    //Reconocer notificaciones que tengan mas de dos dias de creadas
                    Calendar limitTwoDays = DateUtils.getCalendar(new Date());
                    limitTwoDays.add(Calendar.DAY_OF_MONTH, -2);
                    Calendar notificationCalendar = DateUtils.getCalendar(notification.getCreated());
                    if (notificationCalendar.before(limitTwoDays) || notificationCalendar.equals(limitTwoDays)) {
                        NotificationAdapter.readNotification(context, notification,R.string.reason_expired);
                        toRemove.add(notification);
                    }
                    break;
                }
                case NotificationAdapter.TYPE_NEW_MESSAGE:
                    break;
                case NotificationAdapter.TYPE_CANCELED_BOOKING: {
                    //Reconocer notificaciones que tengan mas de tres dias de creadas
                    Calendar limitThreeDays = DateUtils.getCalendar(new Date());
                    limitThreeDays.add(Calendar.DAY_OF_MONTH, -3);
                    Calendar notificationCalendar = DateUtils.getCalendar(notification.getCreated());
                    if (notificationCalendar.before(limitThreeDays) || notificationCalendar.equals(limitThreeDays)) {
                        NotificationAdapter.readNotification(context, notification, R.string.reason_expired);
                        toRemove.add(notification);
                    }
                    break;
                }
            }
        }
        if (remover)
            for (Notification notification : toRemove)
                notifications.remove(notification);
    }

    public static List<Notification> getNotReadNotifications(Context context) {
        List<Notification> notifications = SNotification.getNotReadNotifications();
        // With remover true, expired entries are dropped, so callers get only unread notifications
        // still within their type's limit; the dropped ones have already gone to
        // SNotification.readNotification.
        NotificationAdapter.autoReadNotification(notifications, context, true);
        return notifications;
    }

    public static List<Notification> getReadNotifications(Context context) {
        // No expiry pass runs here; an expired entry still unread only turns read once
        // getNotReadNotifications or getAllNotifications is called.
        return SNotification.getReadNotifications();
    }

    /**
     * Expired unread entries are marked read but stay in the returned list.
     */
    public static List<Notification> getAllNotifications(Context context) {
        List<Notification> notifications = SNotification.getAllNotifications();
        NotificationAdapter.autoReadNotification(notifications, context, false);
        return notifications;
    }
}

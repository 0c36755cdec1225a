/*
 * Shows unread notifications stored by NotificationRepository as system notifications, keeps the
 * launcher badge count equal to the unread total, and tells registered listeners after each
 * change. The context and the activity class to open are static and are set through
 * getInstance(Context, Class) or the setters; they must be set before showNotifications,
 * readNotification or deleteNotification run. Adding saves a record and reposts every unread one;
 * reading marks it read, cancels its system notification and refreshes badge and listeners;
 * deleting refreshes badge and listeners. Each system notification uses its record's id, so one
 * record always maps to one notification slot.
 */
package lanvotra.common.com.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import lanvotra.common.com.DateUtils;
import lanvotra.common.com.R;
import lanvotra.common.com.models.Notification;
import lanvotra.common.com.repositories.NotificationRepository;

public class SNotification
{
    /**
     * PRE_UPDATE is the only event dispatched; listeners get the current unread list after a show,
     * read or delete.
     */
    public interface Listener
    {
        String PRE_UPDATE = "PRE_UPDATE";

        boolean preUpdate(List<Notification> notifications);
    }

    public interface CustomView
    {
        RemoteViews create(String title, String text, String info);

        int getSmallIcon();

        int getLargeIcon();
    }

    /**
     * Returns the one shared instance; each call overwrites the static context and class for every
     * caller.
     */
    public static SNotification getInstance(Context context, Class<?> cls)
    {
        SNotification.context = context;
        SNotification.cls = cls;
        return instance;
    }

    public static SNotification getInstance()
    {
        return instance;
    }

    private SNotification()
    {
    }

    // Properties
    private List<Listener> listeners;
    private static Context context;
    private static Class<?> cls;
    private CustomView customView;
    /**
     * Created when the class loads, so getInstance never returns null, though context and cls stay
     * null until set.
     */
    private static SNotification instance = new SNotification();

    /**
     * Lazily creates the list; a listener added twice is called twice per dispatch, and
     * removeListener drops one entry at a time.
     */
    public void addListener(Listener listener)
    {
        if (this.listeners == null)
        {
            this.listeners = new ArrayList<>();
        }
        this.listeners.add(listener);
    }

    public void removeListener(Listener listener)
    {
        if (this.listeners != null)
        {
            this.listeners.remove(listener);
        }
    }

    private void dispatchListener(String type, List<Notification> notifications)
    {
        if (this.listeners != null)
        {
            // A copy is walked, so a listener may remove itself; null entries are skipped, and
            // the return value of preUpdate is ignored.
            for (Listener listener : new ArrayList<>(this.listeners))
            {
                if (listener != null)
                {
                    switch (type)
                    {
                        case Listener.PRE_UPDATE:
                            listener.preUpdate(notifications);
                            break;
                    }
                }
            }
        }
    }

    public static Context getContext()
    {
        return context;
    }

    public static void setContext(Context context)
    {
        SNotification.context = context;
    }

    public static Class<?> getCls()
    {
        return cls;
    }

    public static void setCls(Class<?> cls)
    {
        SNotification.cls = cls;
    }

    public void setCustomView(CustomView customView)
    {
        this.customView = customView;
    }

    /**
     * Builds a notification with the given icons and text; when customView is set, its icons
     * replace both and the full text is shown in an expanded big-text style.
     */
    private int notificateSO(Context context, Class<?> cls, int smallIcon, int largeIcon, String title, String text, String info, String ticker, Long idNotification)
    {
        // The largeIcon resource must be a BitmapDrawable, or the cast throws ClassCastException.
        Bitmap mLargeIcon = ((BitmapDrawable) ContextCompat.getDrawable(context, largeIcon)).getBitmap();
        NotificationCompat.Builder notification =
            new NotificationCompat.Builder(context)
                .setSmallIcon(smallIcon)
                .setLargeIcon(mLargeIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(ticker)
                .setAutoCancel(true)
                .setDefaults(android.app.Notification.DEFAULT_SOUND | android.app.Notification.DEFAULT_VIBRATE);

        if(customView!=null)
        {
            notification.setSmallIcon(this.customView.getSmallIcon());
            mLargeIcon = ((BitmapDrawable) ContextCompat.getDrawable(context, this.customView.getLargeIcon())).getBitmap();
            notification.setLargeIcon(mLargeIcon);
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.bigText(text);
            notification.setStyle(bigStyle);
        }

        // Ongoing keeps the user from swiping it away; auto cancel still removes it when tapped.
        notification.setOngoing(true);

        Intent notificationIntent = new Intent(context, cls);
        // A unique action per call keeps each intent distinct even though request code 0 is
        // shared, and FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the extras carry
        // this notification's id.
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        notificationIntent.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
        Bundle b = new Bundle();
        // The extra key comes from a string resource, so the opened activity must read the id with
        // the same resource.
        b.putLong(context.getResources().getString(R.string.NOTIFICATION_ID), idNotification);
        notificationIntent.putExtras(b);
        PendingIntent contIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setContentIntent(contIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The stored id, as an int, is the system notification id. Reposting the same
        // notification replaces it, and readNotification cancels it with the same conversion.
        // idNotification must not be null.
        int id = idNotification.intValue();
        notificationManager.notify(id /* ID of notification */, notification.build());

        return id;
    }

    /**
     * A count of zero or less clears the badge instead of setting it; uses the static context,
     * which must already be set.
     */
    private static boolean notificateBadger(int badgeCount)
    {
        boolean success;
        if (badgeCount <= 0)
        {
            success = ShortcutBadger.removeCount(SNotification.context);
        }
        else
        {
            success = ShortcutBadger.applyCount(SNotification.context, badgeCount);
        }
        return success;
    }

    /**
     * save gives a new record the id that notificateSO uses, so it must run before
     * showNotifications.
     */
    public void addNotification(Notification notification)
    {
        notification.save();
        this.showNotifications();
    }

    /**
     * Cancels with the same int conversion notificateSO used, so the matching system notification
     * is removed.
     */
    public void readNotification(Notification notification)
    {
        notification.setRead(true);
        notification.save();
        int id = notification.getId().intValue();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
        List<Notification> notifications = getNotReadNotifications();
        notificateBadger(notifications.size());
        this.dispatchListener(Listener.PRE_UPDATE, notifications);
    }

    public void deleteNotification(Notification notification)
    {
        notification.delete();
        List<Notification> notifications = getNotReadNotifications();
        notificateBadger(notifications.size());
        this.dispatchListener(Listener.PRE_UPDATE, notifications);
    }

    /**
     * Reposts every unread record each time, replacing ones already shown because their ids match;
     * the badge is set to the number reposted.
     */
    public void showNotifications()
    {
        List<Notification> notifications = getNotReadNotifications();
        for(int i=0;i< notifications.size(); i++)
        {
            Notification notification = notifications.get(i);
            notificateSO(
                    context,
                    cls,
                    R.drawable.mcp_36x36,
                    R.drawable.mcp,
                    notification.getTitle(),
                    notification.getText(),
                    DateUtils.generateStringDate(notification.getCreated()),
                    notification.getTicker(),
                    notification.getId()
            );
        }
        notificateBadger(notifications.size());
        this.dispatchListener(Listener.PRE_UPDATE, notifications);
    }

    /**
     * Never returns null: a null from the repository becomes an empty list; getReadNotifications
     * does the same for read ones.
     */
    public static List<Notification> getNotReadNotifications()
    {
        NotificationRepository notificationRepository = new NotificationRepository();
        List<Notification> notifications = notificationRepository.getRead(false);
        return notifications == null ? new ArrayList<Notification>() : notifications;
    }

    public static List<Notification> getReadNotifications()
    {
        NotificationRepository notificationRepository = new NotificationRepository();
        List<Notification> notifications = notificationRepository.getRead(true);
        return notifications == null ? new ArrayList<Notification>() : notifications;
    }

    /**
     * Casts each stored model to Notification; a null or empty result gives an empty list.
     */
    public static List<Notification> getAllNotifications()
    {
        NotificationRepository notificationRepository = new NotificationRepository();
        List<Notification> notifications = new ArrayList<>();
        List<Model> models = notificationRepository.getAll();
        if(models != null)
        {
            if(!models.isEmpty())
            {
                for(Model model : models)
                {
                    Notification notification = (Notification) model;
                    notifications.add(notification);
                }
            }
        }
        return notifications;
    }
}

/*
 * Base activity that supplies the shared screen frame: a toolbar title, an options drawer at the
 * start edge, a notifications drawer at the end edge, an unread badge, an offline snackbar and two
 * loading masks. onCreate inflates the base layout, caches views, then calls initialize and then
 * bindActions, so an override of initialize can set activityTitle before bindActions writes it to
 * the toolbar. onResume rebuilds the notifications list and badge and registers listeners with the
 * SNotification and WifiReceiver singletons; onStop removes them. Most menu options finish this
 * activity and hand navigation to MyCasaRenta.dispatchListener.
 */
package hds.aplications.com.mycasarenta.view.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hds.aplications.com.mycasarenta.MyCasaRenta;
import hds.aplications.com.mycasarenta.R;
import hds.aplications.com.mycasarenta.common.NotificationAdapter;
import hds.aplications.com.mycasarenta.common.SAppData;
import hds.aplications.com.mycasarenta.models.Accommodation;
import hds.aplications.com.mycasarenta.view.LoadMask;
import hds.aplications.com.mycasarenta.view.adapters.NotificationListAdapter;

import java.util.List;

import lanvotra.common.com.LogUtils;
import lanvotra.common.com.MessageToast;
import lanvotra.common.com.models.Notification;
import lanvotra.common.com.notifications.SNotification;
import lanvotra.common.com.receivers.WifiReceiver;

public class ActivityBase extends AppCompatActivity {

    private static final String TAG = LogUtils.makeLogTag(ActivityBase.class);
    private NotificationListAdapter notificationAdapter;

    protected RelativeLayout relativeLayout;

    /**
     * Bound to its own frame in the notifications drawer and handed to the notifications adapter.
     * loadingMask, by contrast, finds the loading_mask view lazily on its first show or hide.
     */
    private LoadMask loadingMaskNotifications;
    protected LoadMask loadingMask;

    /**
     * Holds the application context, not this activity; it is used for notification queries,
     * toasts and online checks.
     */
    protected Context context;

    private View layoutSnackbar;

    protected DrawerLayout drawer;
    protected RelativeLayout content;

    protected AppBarLayout appBarLayout;

    /**
     * Both listeners are kept in fields so that removeListeners can unregister the same instances
     * that addListeners registered.
     */
    private SNotification.Listener notificationlistener;

    private WifiReceiver.Listener wifiReceiverListener;

    protected String activityTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        context = this.getApplicationContext();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);

        relativeLayout = (RelativeLayout) findViewById(R.id.base_relative_layout);

        loadingMask = new LoadMask(this);
        loadingMaskNotifications = new LoadMask(this, (RelativeLayout) findViewById(R.id.load_mask_notifications));

        content = (RelativeLayout) findViewById(R.id.content_activity);

        layoutSnackbar = findViewById(R.id.relative_layout_snackbar);

        // initialize must run before bindActions, which reads activityTitle, and before onResume,
        // which registers the listener fields that initialize creates.
        initialize();

        bindActions();

    }

    /**
     * An override that does not call super leaves activityTitle and both listener fields null.
     */
    protected void initialize() {
        activityTitle = getResources().getString(R.string.base_title);

        notificationlistener = new SNotification.Listener() {
            @Override
            public boolean preUpdate(List<Notification> mNotifications) {
                // SNotification calls this with the updated list. Listeners are registered only in
                // onResume, after notificationAdapter exists, so the adapter is already set when
                // this runs.
                onPreUpdateNotifications(mNotifications);
                return true;
            }
        };

        wifiReceiverListener = new WifiReceiver.Listener() {
            @Override
            public boolean Online() {
                layoutSnackbar.setVisibility(View.GONE);
                online();
                return true;
            }

            @Override
            public boolean OffOnline() {
                layoutSnackbar.setVisibility(View.VISIBLE);
                offOnline();
                return true;
            }
        };
    }

    /**
     * Empty hook for subclasses, called right after the snackbar is shown on losing connectivity;
     * online is its counterpart after the snackbar is hidden.
     */
    protected void offOnline() {

    }

    protected void online() {

    }

    private void bindActions() {

        TextView titleBarText = (TextView) findViewById(R.id.main_bar_title);
        titleBarText.setText(activityTitle);

        // The rooms menu and its badge are hidden on this base screen.
        findViewById(R.id.menu_rooms).setVisibility(View.GONE);
        findViewById(R.id.badge_room).setVisibility(View.GONE);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        ImageButton menuOptions = (ImageButton) findViewById(R.id.menu_options);
        ImageButton menuNotifications = (ImageButton) findViewById(R.id.menu_notifications);

        menuOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuOptions();
            }
        });

        menuNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer.isDrawerOpen(Gravity.END)) {
                    drawer.closeDrawer(Gravity.END);
                } else {
                    drawer.openDrawer(Gravity.END);
                }
            }
        });

        NavigationView navigationOptionsView = (NavigationView) findViewById(R.id.nav_view_options);
        NavigationView navigationNotificationsView = (NavigationView) findViewById(R.id.nav_view_notifications);

        // Both drawers get the screen width less 40 pixels, so a 1080-pixel screen gives 1040,
        // leaving a strip of the activity visible.
        int width = getResources().getDisplayMetrics().widthPixels - 40;

        DrawerLayout.LayoutParams notificationsParams = (DrawerLayout.LayoutParams) navigationNotificationsView.getLayoutParams();
        notificationsParams.width = width;
        navigationNotificationsView.setLayoutParams(notificationsParams);

        DrawerLayout.LayoutParams optionsParams = (DrawerLayout.LayoutParams) navigationOptionsView.getLayoutParams();
        optionsParams.width = width;
        navigationOptionsView.setLayoutParams(optionsParams);

        // Shows the current user's first accommodation, so a user with an empty accommodation list
        // makes get(0) throw.
        Accommodation accommodation = SAppData.getInstance().getUser().getAccommodations().get(0);
        ((TextView) findViewById(R.id.own_code)).setText(accommodation.getCode());
        ((TextView) findViewById(R.id.own_name)).setText(accommodation.getName());

        findViewById(R.id.option_availability).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAvailability();
            }
        });

        findViewById(R.id.option_reservations).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReservations();
            }
        });

        findViewById(R.id.option_prices).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrices();
            }
        });

        findViewById(R.id.option_update_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpdateAll();
            }
        });

        findViewById(R.id.option_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClose();
            }
        });

        findViewById(R.id.option_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHistory();
            }
        });

        findViewById(R.id.option_statistics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStatistics();
            }
        });

        findViewById(R.id.option_conversation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConversations();
            }
        });
    }

    /**
     * A null list means unread notifications are queried again through NotificationAdapter;
     * otherwise the given list's size is used. A count of 3 shows "3", and zero hides the badge.
     */
    private void updateLocalBadge(List<Notification> mNotifications) {
        List<Notification> notifications;
        if (mNotifications != null) {
            notifications = mNotifications;
        } else {
            notifications = NotificationAdapter.getNotReadNotifications(context);
        }
        int count = notifications.size();
        TextView textBadge = (TextView) findViewById(R.id.badge);
        if (count > 0) {
            textBadge.setVisibility(View.VISIBLE);
            textBadge.setText(String.valueOf(count));
        } else {
            textBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onResume and undone in onStop, so callbacks arrive only between those two
     * lifecycle points.
     */
    protected void addListeners() {
        SNotification sNotification = SNotification.getInstance();
        sNotification.addListener(notificationlistener);

        WifiReceiver wifiReceiver = WifiReceiver.getInstance();
        wifiReceiver.addListener(wifiReceiverListener);
    }

    protected void removeListeners() {
        SNotification sNotification = SNotification.getInstance();
        sNotification.removeListener(notificationlistener);

        WifiReceiver wifiReceiver = WifiReceiver.getInstance();
        wifiReceiver.removeListener(wifiReceiverListener);
    }

    /**
     * Only finishes; unlike the other options, it dispatches no listener.
     */
    protected void onAvailability() {
        this.finish();
    }

    /**
     * Finishes first, then asks MyCasaRenta to handle the choice. The other options follow the
     * same pattern with their own listener value.
     */
    protected void onReservations() {
        this.finish();
        MyCasaRenta.dispatchListener(this, MyCasaRenta.Listener.RESERVATIONS);
    }

    protected void onPrices() {
        this.finish();
        MyCasaRenta.dispatchListener(this, MyCasaRenta.Listener.PRICES);
    }

    protected void onHistory() {
        this.finish();
        MyCasaRenta.dispatchListener(this, MyCasaRenta.Listener.HISTORY);
    }

    protected void onClose() {
        this.finish();
        MyCasaRenta.dispatchListener(this, MyCasaRenta.Listener.CLOSE);
    }

    /**
     * When checkChanges returns false, the update proceeds at once if online; otherwise an error
     * toast shows and the activity stays. When it returns true, nothing more happens here and the
     * outcome is left to the listener: accept applies the same online check, and cancel closes the
     * options drawer.
     */
    protected void onUpdateAll() {
        MyCasaRenta myCasaRenta = MyCasaRenta.getApplication(context);
        boolean hasChanges =
                myCasaRenta.checkChanges(this, new MyCasaRenta.ListenerChanges() {
                    @Override
                    public void accept() {
                        if(!WifiReceiver.isOnline(context)) {
                            MessageToast.showError(context, getString(R.string.no_internet_connection));
                        }else {
                            ActivityBase.this.finish();
                            MyCasaRenta.dispatchListener(ActivityBase.this, MyCasaRenta.Listener.UPDATE_ALL);
                        }
                    }

                    @Override
                    public void cancel() {
                        drawer.closeDrawer(Gravity.START);
                    }

                });
        if(!hasChanges){
            if(!WifiReceiver.isOnline(context)) {
                MessageToast.showError(context, getString(R.string.no_internet_connection));
            }else {
                this.finish();
                MyCasaRenta.dispatchListener(ActivityBase.this, MyCasaRenta.Listener.UPDATE_ALL);
            }
        }
    }

    protected void onStatistics() {
        this.finish();
        MyCasaRenta.dispatchListener(this, MyCasaRenta.Listener.STATISTICS);
    }

    protected void onConversations() {
        this.finish();
        MyCasaRenta.dispatchListener(this, MyCasaRenta.Listener.CONVERSATION);
    }

    /**
     * The same list updates both the badge count and the adapter's contents.
     */
    protected void onPreUpdateNotifications(List<Notification> mNotifications) {
        updateLocalBadge(mNotifications);
        notificationAdapter.setNotifications(mNotifications);
    }

    /**
     * Toggles the options drawer at the start edge.
     */
    protected void onMenuOptions() {
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            drawer.openDrawer(Gravity.START);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        MyCasaRenta myCasaRenta = MyCasaRenta.getApplication(this.getApplicationContext());
        // finish does not return from this method, so the setup below still runs for an activity
        // that is closing.
        if(myCasaRenta.finish == true){
            finish();
        }

        // A new adapter is built on every resume from the current unread notifications, replacing
        // any earlier one.
        ListView listViewNotifications = (ListView) this.findViewById(R.id.noticications_list);
        List<Notification> noticationsList = NotificationAdapter.getNotReadNotifications(context);
        notificationAdapter = new NotificationListAdapter(this, this, noticationsList, loadingMaskNotifications, listViewNotifications);
        listViewNotifications.setAdapter(notificationAdapter);
        notificationAdapter.setDrawer(drawer);

        updateLocalBadge(null);

        // Registered only after notificationAdapter is assigned, because the notification listener
        // uses it.
        addListeners();

        // The snackbar is set from the current state because connectivity changes made while
        // stopped are not delivered: the listener is removed in onStop.
        if(WifiReceiver.isOnline(this.getApplicationContext())){
            layoutSnackbar.setVisibility(View.GONE);
        }else{
            layoutSnackbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open options drawer first, then an open notifications drawer, and only
        // then leaves the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters both listeners so the singletons stop calling into this activity once it has
        // stopped.
        removeListeners();
    }
}

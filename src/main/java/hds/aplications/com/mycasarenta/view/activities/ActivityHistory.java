/*
 * Shows the notifications returned by NotificationAdapter.getReadNotifications in a list. It
 * reloads them when the screen is set up and whenever the base class reports a notification
 * update. A bar holding a delete-all button is shown only while the adapter has items, and that
 * button asks the adapter to close every notification. A checkbox adds three hard-coded sample
 * notifications through NotificationAdapter.
 */
package hds.aplications.com.mycasarenta.view.activities;

import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import hds.aplications.com.mycasarenta.R;
import hds.aplications.com.mycasarenta.common.NotificationAdapter;
import hds.aplications.com.mycasarenta.view.adapters.HistoryListAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lanvotra.common.com.models.Notification;

public class ActivityHistory extends ActivityBase {

    private ListView listViewHistory;
    private HistoryListAdapter historyAdapter;

    @Override
    protected void initialize() {
        super.initialize();
        activityTitle = getResources().getString(R.string.history_title);
        View viewItem = View.inflate(context, R.layout.content_history, null);
        content.addView(viewItem);
        // The listener ignores isChecked, so both checking and unchecking add all three samples
        // again. Each sample is stamped with the current time and marked unread.
        CheckBox samples = ((CheckBox) findViewById(R.id.di));
        // Adds sample notifications of each type
        samples.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                {
                    Notification notification = new Notification();
                    notification.setRead(false);
                    notification.setCreated(new Date());
                    notification.setTicker(context.getString(R.string.app_name));
                    notification.setTitle(context.getString(R.string.notifications_availability));
                    notification.setText("MyCasaParticular:Solicitud para 28-11-16, 2 noches, 1 persona, 1hab, CAS88888. Llame ahora al 55501234 o 55505678.");
                    notification.setType(NotificationAdapter.TYPE_INMEDIATE_BOOKING);
                    NotificationAdapter.addNotification(context, notification);
                }
                {
                    Notification notification = new Notification();
                    notification.setRead(false);
                    notification.setCreated(new Date());
                    notification.setTicker(context.getString(R.string.app_name));
                    notification.setTitle(context.getString(R.string.notifications_checkin));
                    notification.setText("MyCasaParticular le recuerda, cliente Carlos Ruiz Soto arriba el 13-11-2016 por 3 noches pagara 60.00 CUC.");
                    notification.setType(NotificationAdapter.TYPE_CHECKIN);
                    NotificationAdapter.addNotification(context, notification);
                }
                {
                    Notification notification = new Notification();
                    notification.setRead(false);
                    notification.setCreated(new Date());
                    notification.setTicker(context.getString(R.string.app_name));
                    notification.setTitle(context.getString(R.string.notifications_cancel));
                    notification.setText("MyCasaParticular informa:CAS.123456 con fecha de llegada dd/mm/aa ha sido cancelada por turista.(Hab.1,Hab.2,Hab.3,Hab.4,Hab.5). Se le rembolsará XX.XX CUC.");
                    notification.setType(NotificationAdapter.TYPE_CANCELED_BOOKING);
                    NotificationAdapter.addNotification(context, notification);
                }


            }
        });
        listViewHistory = (ListView) findViewById(R.id.history_list);
        listViewHistory.setEmptyView(findViewById(R.id.empty_view_history));

        // Starts with an empty list; the real data comes from loadNotifications at the end of
        // initialize.
        historyAdapter = new HistoryListAdapter(ActivityHistory.this, this, new ArrayList<Notification>(), null);
        listViewHistory.setAdapter(historyAdapter);
        // On each data change, shows or hides the bar around the delete-all button based on the
        // adapter's count, so an empty history hides it.
        historyAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (historyAdapter.getCount() > 0)
                    findViewById(R.id.layout_over_button).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.layout_over_button).setVisibility(View.GONE);
            }
        });
        RelativeLayout btnDeleteAll = (RelativeLayout) findViewById(R.id.history_delete_all);
        btnDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                historyAdapter.closeAllNotification();
            }
        });
        loadNotifications();
    }

    @Override
    protected void onHistory() {
        // Choosing this screen's own drawer entry only closes the drawer.
        drawer.closeDrawer(Gravity.START);
    }

    @Override
    protected void onPreUpdateNotifications(List<Notification> notifications) {
        // Every notification update triggers a full reload from NotificationAdapter instead of
        // using the passed list.
        super.onPreUpdateNotifications(notifications);
        loadNotifications();
    }

    private void loadNotifications() {
        // The read runs synchronously on the calling thread, so the mask is shown and hidden
        // within the same call.
        loadingMask.show(context.getString(R.string.load_history));
        List<Notification> notifications = NotificationAdapter.getReadNotifications(context);
        historyAdapter.setNotifications(notifications);
        loadingMask.hide();
    }
}

/*
 * Shows the message thread of one reservation, marks its unread messages as read while listing
 * them, and lets the user send a new one. initialize loads the reservation by the id in the launch
 * extras, inflates its layout into the base activity's content container, locks the drawer, and
 * turns the options button into a back button. Sending saves the message locally, reloads the list
 * and then posts it to the server. On success, the local record takes the server id, recipient and
 * date, and is no longer a draft.
 */
package hds.aplications.com.mycasarenta.view.activities;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import hds.aplications.com.mycasarenta.R;
import hds.aplications.com.mycasarenta.common.NotificationAdapter;
import hds.aplications.com.mycasarenta.common.SAppData;
import hds.aplications.com.mycasarenta.models.Message;
import hds.aplications.com.mycasarenta.models.Reservation;
import hds.aplications.com.mycasarenta.models.User;
import hds.aplications.com.mycasarenta.repositories.MessageRepository;
import hds.aplications.com.mycasarenta.repositories.ReservationRepository;
import hds.aplications.com.mycasarenta.services.MessageClient;
import hds.aplications.com.mycasarenta.view.adapters.MessageListAdapter;

import java.util.Date;
import java.util.List;

import lanvotra.common.com.LogUtils;
import lanvotra.common.com.models.Notification;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActivityMessages extends ActivityBase {

    private static final String TAG = LogUtils.makeLogTag(ActivityMessages.class);


    /**
     * Loaded once in initialize; each loadMessage call reads its messages again.
     */
    private Reservation reservation;
    private ListView listViewMessage;

    @Override
    protected void initialize() {
        super.initialize();

        Bundle extras = getIntent().getExtras();
        final String key = context.getResources().getString(R.string.RESERVATION_ID);
        // The launch intent must carry extras; if the key is missing, Bundle.getLong yields 0.
        long reservationId = extras.getLong(key);

        ReservationRepository reservationRepository = new ReservationRepository();
        this.reservation = (Reservation) reservationRepository.getById(reservationId);

        activityTitle = getResources().getString(R.string.menssage_title);

        View view = View.inflate(context, R.layout.content_messages, null);
        content.addView(view);

        listViewMessage = (ListView) findViewById(R.id.message_list);
        listViewMessage.setEmptyView(findViewById(R.id.empty_list_view_message));

        this.loadMessage();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        findViewById(R.id.menu_notifications).setVisibility(View.GONE);
        ImageButton menuOptions = (ImageButton) findViewById(R.id.menu_options);
        menuOptions.setImageResource(R.drawable.vector_back);

        findViewById(R.id.send_message).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveMessage();
            }
        });
    }

    /**
     * Each unread message loses its notification link. If that notification was linked to only
     * this message, the notification is also closed. The message is then marked read, and a new
     * adapter replaces the old one.
     */
    private void loadMessage() {
        List<Message> messages = this.reservation.getMessages(false);

        for (Message message : messages) {
            if (message.getRead() == 0) {
                Notification notification = message.getNotification();
                if (notification != null) {
                    // Queried before the link is cleared, so a size of 1 means this message was
                    // the notification's only one.
                    List<Message> messagesTmp = MessageRepository.getByNotification(notification);
                    message.setNotification(null);
                    message.save();

                    if (messagesTmp.size() == 1) {
                        NotificationAdapter.readNotification(context, notification, R.string.reason_close);
                    }
                }

                message.setRead(1);
            }

            // Every message is saved, whether it was unread or not.
            message.save();
        }

        MessageListAdapter messageListAdapter = new MessageListAdapter(this, this, messages, reservation);
        listViewMessage.setAdapter(messageListAdapter);
    }

    private void saveMessage() {
        EditText editText = (EditText) findViewById(R.id.message_body);
        String body = editText.getText().toString();
        // Only an empty body is ignored; text made only of spaces is still sent.
        if (body.isEmpty())
            return;

        SAppData appData = SAppData.getInstance();
        // In ActivityLogin, startAvailability stores this user.
        User user = appData.getUser();

        Message message = new Message(user.getIdRef(), body, new Date(), 1, true, reservation);

        // Saved before the server call, so the message appears at once and stays stored if the
        // request fails; a failure is only logged.
        message.save();

        editText.setText("");

        this.loadMessage();

        saveMessageInServer(message);
    }

    private void saveMessageInServer(final Message message) {

        MessageClient messageClient = new MessageClient(context);

        Callback<Message> callback = new Callback<Message>() {
            @Override
            public void success(Message m, Response response) {
                // Updates the local object captured by this callback, not the message returned by
                // the server, and saves it again.
                message.setIdRef(m.getIdRef());
                message.setTo(m.getTo());
                message.setDate(m.getDate());
                message.setDraft(false);

                message.save();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                LogUtils.LOGD(TAG, "Failure save message.");
            }
        };

        // Sends only the reservation's server id and the message text.
        messageClient.addSmsToServer(message.getReservation().getIdRef(), message.getMsg(), callback);
    }

    @Override
    protected void onConversations() {
        drawer.closeDrawer(Gravity.START);
    }

    @Override
    protected void onMenuOptions() {
        // The options button shows a back icon here, so it closes this screen.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hides the badge every time the screen resumes.
        findViewById(R.id.badge).setVisibility(View.GONE);
    }
}

/*
 * Feeds SMS texts into the app and checks how they become notifications. A classified SMS adds one
 * unread notification and raises the screen's badge, while an unclassified one adds nothing.
 * Listeners that leave during an update must not block the others, and reading or expiring a
 * notification keeps its stored reason. Booking-request answers go by SMS when offline, and the
 * history screen lists read notifications and deletes them. row, dialog and unread come from
 * UpdatesTest, and badge reads the unread-count label of any screen.
 */
package hds.aplications.com.mycasarenta.view.activities;

import static hds.aplications.com.mycasarenta.view.activities.UpdatesTest.dialog;
import static hds.aplications.com.mycasarenta.view.activities.UpdatesTest.row;
import static hds.aplications.com.mycasarenta.view.activities.UpdatesTest.unread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Date;
import java.util.List;

import hds.aplications.com.mycasarenta.AppTest;
import hds.aplications.com.mycasarenta.R;
import hds.aplications.com.mycasarenta.common.NotificationAdapter;
import hds.aplications.com.mycasarenta.common.receivers.SmsReceiver;
import lanvotra.common.com.models.Notification;
import lanvotra.common.com.notifications.SNotification;
import lanvotra.common.com.repositories.NotificationRepository;

public class NotificationsTest extends AppTest {

    /**
     * REQUEST is an immediate-booking SMS carrying code CAS20003. It is longer than 70 characters,
     * so splitting it at index 70 yields the two parts used by the multipart test.
     */
    private static final String REQUEST = "MyCasaParticular: Solicitud de reserva inmediata, CAS20003. "
            + "Llame al cliente antes de 1 hora para confirmar la disponibilidad";

    private static String badge(ActivityBase screen) {
        return ((TextView) screen.findViewById(R.id.badge)).getText().toString();
    }

    @Test
    public void eachClassifiedSmsGivesOneNotification() {
        ActivityAvailability screen = login(ActivityAvailability.class, USER, PASSWORD);
        // The first SMS is classified as an immediate booking, so it gives one unread notification
        // whose text is the whole SMS, and the badge shows "1".
        receiveSms(REQUEST);
        assertEquals(1, SNotification.getNotReadNotifications().size());
        assertEquals(REQUEST, unread(NotificationAdapter.TYPE_INMEDIATE_BOOKING).getText());
        assertEquals("1", badge(screen));

        // The contact-data SMS stores the mobile number 5355599999 as remembered and adds a second
        // notification.
        receiveSms("MyCasaParticular: datos de contacto, mobil:5355599999, correo registrado");
        assertEquals("5355599999", app.getMobileRemember());
        assertEquals(2, SNotification.getNotReadNotifications().size());
        // A plain greeting is not classified, so the badge stays at "2".
        receiveSms("Hola, nos vemos manana");
        assertEquals("2", badge(screen));
    }

    @Test
    public void aLongSmsInTwoPartsGivesOneNotification() {
        // The two parts, 70 characters plus the remainder, must be joined back into one
        // notification that holds the full REQUEST text.
        receiveSms(REQUEST.substring(0, 70), REQUEST.substring(70));
        assertEquals(1, SNotification.getNotReadNotifications().size());
        assertEquals(REQUEST, unread(NotificationAdapter.TYPE_INMEDIATE_BOOKING).getText());
        // no SMS provider here: the tray reads as empty
        assertEquals(0, SmsReceiver.getInstance().readSmss(app.getContentResolver(), "/inbox", null).size());
    }

    @Test
    public void aListenerThatLeavesWhileNotifiedLetsTheOthersUpdate() {
        // This listener removes itself from inside preUpdate. The badge must still reach "1", so
        // removing a listener during notification must not stop the remaining listeners from being
        // called.
        SNotification.getInstance().addListener(new SNotification.Listener() {
            @Override
            public boolean preUpdate(List<Notification> notifications) {
                SNotification.getInstance().removeListener(this);
                return true;
            }
        });
        ActivityAvailability screen = login(ActivityAvailability.class, USER, PASSWORD);
        receiveSms(REQUEST);
        assertEquals("1", badge(screen));
    }

    @Test
    public void expiryKeepsTheReasonOfOneAlreadyRead() {
        // Created three days ago (3 × 86,400,000 ms = 259,200,000 ms) and read with reason_close.
        // After getAllNotifications runs over the stored notifications, the stored reason must
        // still be reason_close.
        Notification paid = NotificationAdapter.createNotification(app, NotificationAdapter.TYPE_RESERVATION_PAID,
                "MyCasaParticular informa: pago recibido", new Date(System.currentTimeMillis() - 3 * 86400000L), null);
        NotificationAdapter.readNotification(app, paid, R.string.reason_close);
        NotificationAdapter.getAllNotifications(app);
        assertEquals(app.getString(R.string.reason_close),
                ((Notification) new NotificationRepository().getById(paid.getId())).getReason());
    }

    @Test
    public void offlineAnswerToABookingRequestGoesBySms() {
        ActivityAvailability screen = login(ActivityAvailability.class, USER, PASSWORD);
        receiveSms(REQUEST);
        Notification request = unread(NotificationAdapter.TYPE_INMEDIATE_BOOKING);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A DISCONNECTED Wi-Fi network makes the app treat itself as offline, which sends the
        // unavailability answer by SMS.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, false));

        screen.findViewById(R.id.menu_notifications).performClick();
        // The row is found by the start of its text, and its unavailability button opens a yes/no
        // dialog.
        row(screen, "MyCasaParticular: Solicitud").findViewById(R.id.btn_notification_unavailability).performClick();
        dialog(screen).findViewById(R.id.question_yes).performClick();

        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+5351234567", sent.getDestinationAddress());
        // The answer goes to +5351234567 and carries the request's code CAS20003. The
        // notification's reason becomes reason_unavailable, and server reservation 9003 gets no
        // quick_answer, so nothing was sent online.
        assertEquals("mcp0;CAS20003:0", sent.getText());
        assertEquals(screen.getString(R.string.reason_unavailable),
                ((Notification) new NotificationRepository().getById(request.getId())).getReason());
        assertNull(server.reservation(9003).get("quick_answer"));
    }

    /**
     * Builds the history row view at the given position straight from the list adapter, without a
     * layout pass.
     */
    private static View historyRow(ActivityHistory history, int position) {
        ListView list = (ListView) history.findViewById(R.id.history_list);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void historyListsReadNotificationsAndDeletesThem() {
        ActivityAvailability screen = login(ActivityAvailability.class, USER, PASSWORD);
        screen.findViewById(R.id.option_history).performClick();
        ActivityHistory history = start(ActivityHistory.class, nextStarted(screen));
        ListView list = (ListView) history.findViewById(R.id.history_list);
        // Clicking the visible view with id di adds three unread samples. The badge then shows "3"
        // while the history list, which holds only read notifications, stays empty.
        View samples = history.findViewById(R.id.di);
        assertEquals(View.VISIBLE, samples.getVisibility());
        samples.performClick();
        assertEquals("3", badge(history));
        assertEquals(0, list.getAdapter().getCount());

        // Each sample is closed through its row button and confirmed. This marks it read and moves
        // it into history, so afterwards three rows are listed and the over-button layout is
        // visible.
        for (String text : new String[]{"MyCasaParticular:Solicitud", "MyCasaParticular le recuerda", "MyCasaParticular informa"}) {
            row(history, text).findViewById(R.id.btn_close).performClick();
            dialog(history).findViewById(R.id.question_yes).performClick();
        }
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, history.findViewById(R.id.layout_over_button).getVisibility());

        // Deleting one history row after confirmation removes it from the repository as well,
        // leaving 2 in both the list and storage.
        historyRow(history, 0).findViewById(R.id.history_delete).performClick();
        dialog(history).findViewById(R.id.question_yes).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, new NotificationRepository().getAll().size());

        // Delete-all empties both the list and the repository, and the over-button layout is then
        // GONE.
        history.findViewById(R.id.history_delete_all).performClick();
        dialog(history).findViewById(R.id.question_yes).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, new NotificationRepository().getAll().size());
        assertEquals(View.GONE, history.findViewById(R.id.layout_over_button).getVisibility());
    }
}

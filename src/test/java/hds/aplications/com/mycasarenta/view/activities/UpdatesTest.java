/*
 * Tests the background poller SUpdater against the test server. Advancing the main looper's clock
 * by 30 s makes a poll fall due, and the answers arrive off the looper, so tests wait for them
 * with await. Fetched feed items end up as Notification rows read through SNotification, and
 * messages as Message rows. The drawer tests press row buttons built by the list adapter and read
 * the confirmation dialog. A listener added to the SUpdater singleton counts answers, so
 * stop/start and reconnection can be timed. The poller and the WifiReceiver keep their state in
 * statics, which endProcess resets after every test.
 */
package hds.aplications.com.mycasarenta.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.support.v4.app.DialogFragment;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.IntConsumer;

import hds.aplications.com.mycasarenta.AppTest;
import hds.aplications.com.mycasarenta.R;
import hds.aplications.com.mycasarenta.common.NotificationAdapter;
import hds.aplications.com.mycasarenta.common.SUpdater;
import hds.aplications.com.mycasarenta.models.Message;
import lanvotra.common.com.models.Notification;
import lanvotra.common.com.notifications.SNotification;
import lanvotra.common.com.repositories.NotificationRepository;
import lanvotra.common.com.receivers.WifiReceiver;

public class UpdatesTest extends AppTest {

    /** The poller lives in statics, which a new process would start afresh. */
    @After
    public void endProcess() throws Exception {
        Field instance = SUpdater.class.getDeclaredField("ourInstance");
        Field listeners = SUpdater.class.getDeclaredField("listeners");
        Field wifiListeners = WifiReceiver.class.getDeclaredField("listeners");
        Constructor<SUpdater> fresh = SUpdater.class.getDeclaredConstructor();
        instance.setAccessible(true);
        listeners.setAccessible(true);
        wifiListeners.setAccessible(true);
        fresh.setAccessible(true);
        // The replacement comes from the private no-argument constructor, so it carries no
        // scheduled poll or listener from the finished test. The WifiReceiver list is cleared in
        // place rather than replaced.
        instance.set(null, fresh.newInstance());
        listeners.set(null, null);
        ((List<?>) wifiListeners.get(null)).clear();
    }

    /** Advances the clock so the 30 s poll falls due; the answers are then awaited. */
    private static void poll() {
        // idleFor moves the main looper's clock forward and runs every task due by then, so a poll
        // posted with a 30 s delay starts here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    /**
     * Sorted so the assertions do not depend on the order in which notifications are stored.
     */
    private static List<Integer> unreadTypes() {
        List<Integer> types = new ArrayList<>();
        for (Notification notification : SNotification.getNotReadNotifications())
            types.add(notification.getType());
        Collections.sort(types);
        return types;
    }

    @Test
    public void pollStoresFeedNotificationsAndMessages() {
        ActivityAvailability availability = login(ActivityAvailability.class, USER, PASSWORD);
        server.queueNotification("NEW_VERSION", "Nueva versión disponible", "2.0");
        poll();
        // Four Message rows mark the end of the message fetch, which comes after the notifications
        // in the same poll.
        await(() -> new Select().from(Message.class).execute().size() == 4);

        // The seed's booking request and check-in, the new version and one for the unread messages.
        assertEquals(Arrays.asList(0, 1, 9, 10), unreadTypes());
        // The badge counts the unread notifications: the four types above.
        assertEquals("4", ((TextView) availability.findViewById(R.id.badge)).getText().toString());
        // Unread messages link to the type 9 notification and read ones to none, which ties type 9
        // to the unread messages.
        for (Message message : new Select().from(Message.class).<Message>execute()) {
            assertNotNull(message.getReservation());
            if (message.getRead() == 0) {
                assertEquals(9, message.getNotification().getType());
            } else {
                assertNull(message.getNotification());
            }
        }

        // The same version again, or the running one, adds nothing.
        server.queueNotification("NEW_VERSION", "Nueva versión disponible", "2.0");
        server.queueNotification("NEW_VERSION", "Versión actual", "1.0");
        server.queueNotification("CANCELED_BOOKING", "MyCasaParticular informa: CAS20002 cancelada", null);
        poll();
        // Only the cancellation is new, so the unread count goes from 4 to 5 and type 3 joins the
        // list.
        await(() -> SNotification.getNotReadNotifications().size() == 5);
        assertEquals(Arrays.asList(0, 1, 3, 9, 10), unreadTypes());
    }

    /** The drawer's row (built by its adapter) whose text starts with text. */
    static View row(ActivityBase screen, String text) {
        ListView list = (ListView) screen.findViewById(R.id.noticications_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.notification_text)).getText().toString().startsWith(text))
                return row;
        }
        throw new AssertionError("no row " + text);
    }

    /** The open dialog's view (Question and Alert share the tag). */
    static View dialog(ActivityBase screen) {
        // Showing a DialogFragment commits its transaction later on the main looper, so the looper
        // is drained first; otherwise findFragmentByTag would give null.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("tagConfirmacion")).getView();
    }

    /**
     * Returns the first unread notification of that type, or null once none is left, which is what
     * the await below waits for.
     */
    static Notification unread(int type) {
        for (Notification notification : SNotification.getNotReadNotifications())
            if (notification.getType() == type)
                return notification;
        return null;
    }

    @Test
    public void drawerClosesAnswersAndOpensFeedNotifications() {
        ActivityAvailability screen = login(ActivityAvailability.class, USER, PASSWORD);
        server.queueNotification("COMMENT_OWN", "MyCasaParticular informa: comentario del cliente", "Limpio. Buena zona");
        server.queueNotification("NEW_VERSION", "Nueva versión disponible", "2.0");
        poll();
        // The seed gives three unread (booking request, check-in and the unread-messages one), and
        // the two queued items make five.
        await(() -> SNotification.getNotReadNotifications().size() == 5);
        screen.findViewById(R.id.menu_notifications).performClick();
        ListView list = (ListView) screen.findViewById(R.id.noticications_list);
        // Newest first: the check-in, three hours old, is the last row.
        View last = list.getAdapter().getView(4, null, list);
        assertTrue(((TextView) last.findViewById(R.id.notification_text)).getText().toString().contains("recuerda"));

        Notification checkin = unread(NotificationAdapter.TYPE_CHECKIN);
        row(screen, "MyCasaParticular le recuerda").findViewById(R.id.btn_close).performClick();
        // Confirming in the dialog stores reason_close on the check-in and drops it from the
        // unread set, so the badge and the list both fall from 5 to 4.
        dialog(screen).findViewById(R.id.question_yes).performClick();
        Notification closed = (Notification) new NotificationRepository().getById(checkin.getId());
        assertEquals(screen.getString(R.string.reason_close), closed.getReason());
        assertEquals("4", ((TextView) screen.findViewById(R.id.badge)).getText().toString());
        assertEquals(4, list.getAdapter().getCount());

        Notification booking = unread(NotificationAdapter.TYPE_INMEDIATE_BOOKING);
        row(screen, "MyCasaParticular: Solicitud").findViewById(R.id.btn_notification_availability).performClick();
        // The answer goes to the server asynchronously, so the test waits until no unread
        // immediate-booking notification is left.
        await(() -> unread(NotificationAdapter.TYPE_INMEDIATE_BOOKING) == null);
        assertEquals(1, server.reservation(9003).get("quick_answer").getAsInt());
        assertEquals(screen.getString(R.string.reason_available),
                ((Notification) new NotificationRepository().getById(booking.getId())).getReason());

        row(screen, "MyCasaParticular informa").findViewById(R.id.btn_notification_comment_own).performClick();
        // The comment text comes back with a line break after "Limpio. ", as the expected string
        // shows.
        assertEquals("Limpio. \nBuena zona", ((TextView) dialog(screen).findViewById(R.id.question_text)).getText().toString());

        row(screen, "Nueva versión").findViewById(R.id.btn_notification_new_version).performClick();
        // Robolectric only records the started intent, so the store request is read back and
        // checked for the market URI of this package.
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + screen.getPackageName(), store.getDataString());
    }

    /** Counts the poller's answered notification requests; onAnswer gets the count after each. */
    private static int[] countAnswers(IntConsumer onAnswer) {
        // A one-element array lets the listener's lambda change the count while the variable stays
        // effectively final.
        int[] answers = new int[1];
        SUpdater.getInstance().addListener(new SUpdater.Listener() {
            @Override
            public boolean postFindNotifications(List<SUpdater.NotificationTemp> notifications) {
                onAnswer.accept(++answers[0]);
                return true;
            }

            @Override
            public boolean startPostDelayed(int time) {
                return true;
            }

            @Override
            public boolean postFindMessage(List<Message> messages) {
                return true;
            }
        });
        return answers;
    }

    @Test
    public void pollingStartsAgainAfterAStopDuringARequest() {
        login(ActivityAvailability.class, USER, PASSWORD);
        // Stopping inside the first answer stops the poller while its request is still running. No
        // poll() comes before the second await, so the second answer has to follow from start()
        // alone.
        int[] answers = countAnswers(count -> SUpdater.getInstance().stop());
        poll();
        await(() -> answers[0] == 1);
        SUpdater.getInstance().start();
        await(() -> answers[0] == 2);
    }

    @Test
    public void reconnectingWhileAPollIsDueStartsNoSecondLoop() throws Exception {
        login(ActivityAvailability.class, USER, PASSWORD);
        // the connection drops after the notifications' answer, before the messages are fetched
        int[] answers = countAnswers(count -> {
            // Going offline between the notifications' answer and the message fetch leaves a poll
            // due when the connection returns.
            if (count == 1)
                setOnline(false);
        });
        poll();
        await(() -> answers[0] == 1);
        setOnline(true);
        // The sleep and a trivially true await give any request the reconnect might have started
        // time to land. A count still at 1 shows that reconnecting requested nothing by itself.
        Thread.sleep(500);
        await(() -> true);
        assertEquals(1, answers[0]);
        poll();
        await(() -> answers[0] == 2);
        Thread.sleep(500);
        await(() -> true);
        // Had the reconnect started a second polling loop, the 30 s advance would have produced
        // two more answers and the count would be 3.
        assertEquals(2, answers[0]);
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is Wi-Fi with subtype 0 and is always available, but it reports connected
        // only when online.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online));
        // Changing the shadow alone notifies nobody; the connectivity broadcast is what the
        // registered receivers react to.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void offlineBarAndSmsIconFollowTheConnection() {
        ActivityAvailability availability = login(ActivityAvailability.class, USER, PASSWORD);
        View bar = availability.findViewById(R.id.relative_layout_snackbar);
        ImageButton sync = (ImageButton) availability.findViewById(R.id.fab_btn_sync);
        setOnline(false);
        await(() -> bar.getVisibility() == View.VISIBLE);
        // Offline, the sync button shows the mail icon.
        assertEquals(android.R.drawable.ic_dialog_email, shadowOf(sync.getDrawable()).getCreatedFromResId());
        poll();
        // The check-in is queued after the offline poll, so reaching four unread (the seed's three
        // plus this one) shows that a fetch ran after reconnecting.
        server.queueNotification("CHECKIN", "MyCasaParticular le recuerda", null);

        setOnline(true);
        await(() -> bar.getVisibility() == View.GONE);
        assertEquals(R.drawable.vector_sync, shadowOf(sync.getDrawable()).getCreatedFromResId());
        await(() -> SNotification.getNotReadNotifications().size() == 4);
    }
}

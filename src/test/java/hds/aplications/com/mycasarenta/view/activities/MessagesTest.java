/*
 * Logs in, opens the conversations list from availability, and waits until reservation 9002's row
 * shows one unread message. It then opens two reservation threads. Guest and host messages must be
 * laid out differently. Opening the thread that holds the last message covered by the new-message
 * notification must mark that notification read. A typed reply must stay a draft until the server
 * stores it. open() turns a list click into a started messages screen. sent() finds the reply by
 * its text alone, so that text must not occur in any seeded message.
 */
package hds.aplications.com.mycasarenta.view.activities;

import static hds.aplications.com.mycasarenta.view.activities.ConversationsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.time.Duration;
import java.util.Calendar;

import hds.aplications.com.mycasarenta.AppTest;
import hds.aplications.com.mycasarenta.R;
import hds.aplications.com.mycasarenta.common.NotificationAdapter;
import hds.aplications.com.mycasarenta.models.Message;
import lanvotra.common.com.DateUtils;
import lanvotra.common.com.repositories.NotificationRepository;

public class MessagesTest extends AppTest {

    /**
     * Builds the row view from the adapter and clicks it as a tap would. It then starts
     * ActivityMessages with the intent that the click produced, so the thread gets the same extras
     * the app passes.
     */
    private static ActivityMessages open(ActivityConversations conversations, ListView list, int position) {
        list.getAdapter().getView(position, null, list).performClick();
        Intent intent = nextStarted(conversations);
        return start(ActivityMessages.class, intent);
    }

    /**
     * Counts unread notifications of the new-message type only; other types in the repository are
     * ignored.
     */
    private static int unreadNewMessageNotifications() {
        return new NotificationRepository().getByReadType(false, NotificationAdapter.TYPE_NEW_MESSAGE).size();
    }

    @Test
    public void threadShowsBothSidesMarksReadAndSendsToTheServer() {
        ActivityAvailability availability = login(ActivityAvailability.class, USER, PASSWORD);
        availability.findViewById(R.id.option_conversation).performClick();
        ActivityConversations conversations = start(ActivityConversations.class, nextStarted(availability));
        ListView list = (ListView) conversations.findViewById(R.id.reservations_list);
        // Advances the main looper's clock by thirty seconds so that delayed work posted by the
        // conversations screen runs before the unread count is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> "1".equals(text(list, 1, R.id.xno_read)));
        assertEquals(1, unreadNewMessageNotifications());

        // Reservation 9001: guest, host, guest. The notification also covers 9002's message.
        ListView thread = (ListView) open(conversations, list, 0).findViewById(R.id.message_list);
        assertEquals(3, thread.getAdapter().getCount());
        assertEquals("Laura Gómez", text(thread, 0, R.id.name_msg_from));
        assertEquals("Perfecto, la esperamos.", text(thread, 1, R.id.text_msg));
        // sent at 12:40, the noon hour of the server's 24-hour times
        assertEquals(12, DateUtils.getCalendar(((Message) thread.getAdapter().getItem(1)).getDate()).get(Calendar.HOUR_OF_DAY));
        // The host's own reply at position 1 has no sender-name view, which sets it apart from the
        // guest row at position 0 that shows "Laura Gómez".
        assertNull(thread.getAdapter().getView(1, null, thread).findViewById(R.id.name_msg_from));
        // After 9001 is opened, exactly one stored message is still unread, the one in 9002. The
        // notification therefore stays unread until that thread is opened too.
        assertEquals(1, new Select().from(Message.class).where("read = ?", 0).execute().size());
        assertEquals(1, unreadNewMessageNotifications());

        // Reservation 9002: its message was the last one the notification covered.
        ActivityMessages messages = open(conversations, list, 1);
        assertEquals(0, unreadNewMessageNotifications());

        type(messages, R.id.message_body, "Sí, hay parking.");
        messages.findViewById(R.id.send_message).performClick();
        ListView thread2 = (ListView) messages.findViewById(R.id.message_list);
        assertEquals(2, thread2.getAdapter().getCount());
        assertNull(thread2.getAdapter().getView(1, null, thread2).findViewById(R.id.name_msg_from));
        assertEquals("Sí, hay parking.", text(thread2, 1, R.id.text_msg));
        // Right after the click the reply exists locally only as a draft; the await below waits
        // until the server has taken it.
        assertTrue(sent().isDraft());

        await(() -> !sent().isDraft());
        JsonArray onServer = server.messages(9002);
        JsonObject stored = onServer.get(onServer.size() - 1).getAsJsonObject();
        assertEquals("Sí, hay parking.", stored.get("mesage_body").getAsString());
        // The local idRef must equal the message_id the server stored, and the recipient must be
        // 3002.
        assertEquals(stored.get("message_id").getAsLong(), sent().getIdRef());
        assertEquals(3002, sent().getTo());
    }

    private static Message sent() {
        return new Select().from(Message.class).where("msg = ?", "Sí, hay parking.").executeSingle();
    }
}

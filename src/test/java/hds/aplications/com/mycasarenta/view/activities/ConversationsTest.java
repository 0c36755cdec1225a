/*
 * Checks the conversations list. After login it opens from the availability screen, shows three
 * reservations with their unread counts, reloads when the app's periodic poll brings new guest
 * messages, and reorders once a thread has been read. text renders a row through the list's
 * adapter and reads one TextView from it, so it sees the adapter's current data rather than what
 * is drawn.
 */
package hds.aplications.com.mycasarenta.view.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import hds.aplications.com.mycasarenta.AppTest;
import hds.aplications.com.mycasarenta.R;

public class ConversationsTest extends AppTest {

    static String text(ListView list, int position, int id) {
        // A null convertView inflates a new row on every call, so the value reflects the adapter's
        // data at the time of the call.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void countsReloadWithNewMessagesUnreadFirstAndRowOpensItsMessages() {
        ActivityAvailability availability = login(ActivityAvailability.class, USER, PASSWORD);
        availability.findViewById(R.id.option_conversation).performClick();
        ActivityController<ActivityConversations> controller =
                Robolectric.buildActivity(ActivityConversations.class, nextStarted(availability)).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.reservations_list);
        // At first the first row shows no unread messages.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("CAS20001", text(list, 0, R.id.item_reservation_cas));
        assertEquals("0", text(list, 0, R.id.xno_read));

        // The updater's next poll brings the guests' messages and the list reloads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // idleFor advances the looper's clock by 30 seconds and fires the delayed tasks due within
        // it; await then lets the server's answers arrive.
        await(() -> "1".equals(text(list, 0, R.id.xno_read)));
        // The first row now shows two read and one unread message, and the second row, CAS20002,
        // shows one unread.
        assertEquals("2", text(list, 0, R.id.xread));
        assertEquals("CAS20002", text(list, 1, R.id.item_reservation_cas));
        assertEquals("1", text(list, 1, R.id.xno_read));

        // Clicking row 0 must start ActivityMessages for that thread.
        list.getAdapter().getView(0, null, list).performClick();
        Intent intent = nextStarted(controller.get());
        assertEquals(ActivityMessages.class.getName(), intent.getComponent().getClassName());
        start(ActivityMessages.class, intent).findViewById(R.id.menu_options).performClick();

        // Back on the list, the thread just read goes after the one still unread.
        controller.pause().stop().restart().start().resume();
        // The controller cycle from pause to resume makes the list run its restart and resume
        // handling, as it would when returning to it.
        assertEquals("CAS20002", text(list, 0, R.id.item_reservation_cas));
        assertEquals("CAS20001", text(list, 1, R.id.item_reservation_cas));
        // The read count went from 2 to 3 and the unread count to 0: the opened thread's message
        // now counts as read.
        assertEquals("3", text(list, 1, R.id.xread));
        assertEquals("0", text(list, 1, R.id.xno_read));
    }
}

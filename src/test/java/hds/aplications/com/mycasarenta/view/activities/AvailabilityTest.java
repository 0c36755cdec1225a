/*
 * Drives the availability calendar after a real login, using the day cells, the not-available and
 * available buttons, the rooms menu and the sync dialog. It then checks the cells' background
 * drawables, the rooms' stored ranges and pending Modification, and what reaches the server or the
 * SMS manager. Days are offsets from today: cell finds the CalendarCellView for an offset by
 * rendering that month's page through the picker's adapter, and day turns the same offset into a
 * Date by parsing the server's text for it. tap clicks a cell and then runs the main looper once,
 * so dialogs and toasts the app posts exist before the asserts.
 */
package hds.aplications.com.mycasarenta.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.CalendarPickerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import hds.aplications.com.mycasarenta.AppTest;
import hds.aplications.com.mycasarenta.R;
import hds.aplications.com.mycasarenta.common.SAppData;
import hds.aplications.com.mycasarenta.models.Modification;
import hds.aplications.com.mycasarenta.models.Room;
import hds.aplications.com.mycasarenta.models.UDetails;
import lanvotra.common.com.DateUtils;

public class AvailabilityTest extends AppTest {

    @Test
    public void calendarShowsTheRoomAndStoresChanges() {
        ActivityAvailability screen = login(ActivityAvailability.class, USER, PASSWORD);
        // In the first room as the server provides it, day 3 draws as not available and day 10 as
        // reserved.
        assertEquals(R.drawable.calendar_day_not_available_shape, background(screen, 3));
        assertEquals(R.drawable.calendar_day_reserved_shape, background(screen, 10));

        screen.findViewById(R.id.menu_rooms).performClick();
        ViewGroup menu = shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.layout_menu_rooms);
        // The second menu entry switches to the second room, whose badge then reads 2.
        menu.getChildAt(1).performClick();
        assertEquals("2", ((TextView) screen.findViewById(R.id.badge_room)).getText().toString());
        assertEquals(R.drawable.calendar_day_not_available_shape, background(screen, 20));
        assertEquals(R.drawable.calendar_day_reserved_shape, background(screen, 15));

        // Tapping a reserved day opens a dialog that names the guest.
        tap(screen, 15);
        assertEquals("John Smith", text(ShadowDialog.getLatestDialog(), R.id.name));

        // Selects day 50 and marks it not available.
        tap(screen, 50);
        screen.findViewById(R.id.l_button_not_available).performClick();
        // After two taps on day 20, which lies in the room's not-available range, the latest toast
        // is that range's reason.
        tap(screen, 20);
        tap(screen, 20);
        assertEquals("Pintura", ShadowToast.getTextOfLatestToast());
        // Making day 20 available moves the start of its range to day 21 and keeps the reason, as
        // the assertions below check.
        screen.findViewById(R.id.l_button_available).performClick();

        // room(1) is the room the menu switched to; its two ranges are checked here in order of
        // their start days.
        List<UDetails> ranges = room(1).getuDetailses(false);
        assertEquals(2, ranges.size());
        assertEquals(day(21), ranges.get(0).getDateFrom());
        assertEquals("Pintura", ranges.get(0).getReason());
        assertEquals(day(50), ranges.get(1).getDateFrom());
        assertEquals(day(50), ranges.get(1).getDateTo());
        // The pending Modification spans the changed days, from 20 to 50.
        Modification modification = room(1).getModification();
        assertEquals(day(20), modification.getDateFrom());
        assertEquals(day(50), modification.getDateTo());
        // Day 50 now draws as not available.
        assertEquals(R.drawable.calendar_day_not_available_shape, background(screen, 50));
    }

    @Test
    public void syncSendsThePendingChangesToTheServer() {
        ActivityAvailability screen = login(ActivityAvailability.class, USER, PASSWORD);
        View sync = screen.findViewById(R.id.fab_btn_sync);
        // with no days selected the buttons bar is gone: the button sits at the bottom, not over the calendar's top
        assertTrue(sync.getTop() > ((View) sync.getParent()).getHeight() / 2);
        sync.performClick();
        // With no change pending, sync only reports that availability is already in sync.
        assertEquals(screen.getString(R.string.is_sync_availability), ShadowToast.getTextOfLatestToast());

        // A pending change makes sync open the room selection dialog instead.
        tap(screen, 50);
        screen.findViewById(R.id.l_button_not_available).performClick();
        screen.findViewById(R.id.fab_btn_sync).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox room = (CheckBox) ((ViewGroup) dialog.findViewById(R.id.sync_rooms)).getChildAt(0);
        assertEquals("Habitación 1", room.getText().toString());
        // Saving with no room checked is refused with the select-room toast.
        room.setChecked(false);
        dialog.findViewById(R.id.sync_save).performClick();
        assertEquals(screen.getString(R.string.select_room), ShadowToast.getTextOfLatestToast());
        room.setChecked(true);
        dialog.findViewById(R.id.sync_save).performClick();
        // a second tap before the answer: the later answer finds the change already gone
        screen.findViewById(R.id.fab_btn_sync).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sync_save).performClick();
        // The await below waits for two more toasts after both saves.
        int toasts = ShadowToast.shownToastCount();

        await(() -> ShadowToast.shownToastCount() >= toasts + 2);
        // Once synced, the room has no pending Modification left.
        assertNull(room(0).getModification());
        // room(0) is the server's room 701; the new day-50 range sits at index 2 both in the
        // server's list and in the local list, which has the same size.
        JsonArray stored = server.room(701).getAsJsonArray("udetails");
        // server.date gives the day as the server writes it, the same text that day() parses.
        assertEquals(server.date(50), stored.get(2).getAsJsonObject().get("from_date").getAsString());
        List<UDetails> local = room(0).getuDetailses(false);
        assertEquals(stored.size(), local.size());
        assertEquals(day(50), local.get(2).getDateFrom());
    }

    @Test
    public void offlineSyncGoesBySmsAndClearsOnceSentAfterAFailedTry() throws Exception {
        ActivityAvailability screen = login(ActivityAvailability.class, USER, PASSWORD);
        tap(screen, 50);
        screen.findViewById(R.id.l_button_not_available).performClick();
        // With a null active network the ConnectivityManager reports no connection, so sync goes
        // by SMS.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        screen.findViewById(R.id.fab_btn_sync).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows how many messages the sync will need, here one.
        assertEquals("Costo de: 1 mensaje(s)", text(dialog, R.id.sync_cost_sms));
        dialog.findViewById(R.id.sync_save).performClick();

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+5351234567", sms.getDestinationAddress());
        // window is day 50 without dashes; the expected text puts the room id after a colon, then
        // the day twice in full and twice without its first four characters.
        String window = server.date(50).replace("-", "");
        assertEquals("mcp1;701:" + window + window + window.substring(4) + window.substring(4), sms.getText());
        // A generic failure reported through the sent PendingIntent must leave the change pending.
        sms.getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        // Only runs the tasks that the report posted.
        await(() -> true);
        assertNotNull(room(0).getModification());

        // the retry's "sent" report reaches both sends' listeners, each of which removes itself
        screen.findViewById(R.id.fab_btn_sync).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sync_save).performClick();
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
        // The OK report clears the pending Modification.
        await(() -> room(0).getModification() == null);
    }

    private static Room room(int index) {
        // index selects a room of the user's first accommodation, in the order getRooms(false)
        // returns.
        return SAppData.getInstance().getUser().getAccommodations().get(0).getRooms(false).get(index);
    }

    private Date day(int offset) {
        // Parsing the server's text for the day gives local midnight, so it equals what the app
        // stored from the same text.
        return DateUtils.generateDayFromString(server.date(offset));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void tap(ActivityAvailability screen, int offset) {
        cell(screen, offset).performClick();
        // Runs the tasks the click posted, such as dialogs and toasts.
        await(() -> true);
    }

    private static int background(ActivityAvailability screen, int offset) {
        // getCreatedFromResId gives the drawable resource the background was loaded from, so it
        // can be compared with R.drawable ids.
        return shadowOf(cell(screen, offset).getBackground()).getCreatedFromResId();
    }

    /** The calendar's cell for the day offset from today, as its own adapter draws it. */
    private static CalendarCellView cell(ActivityAvailability screen, int offset) {
        CalendarPickerView calendar = (CalendarPickerView) screen.findViewById(R.id.calendar_view);
        Calendar today = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, offset);
        // Page index of the target month, counting the current month as 0: with MONTH 10 today and
        // a target in MONTH 0 of next year, 1 * 12 + 0 - 10 = 2.
        int month = (day.get(Calendar.YEAR) - today.get(Calendar.YEAR)) * 12
                + day.get(Calendar.MONTH) - today.get(Calendar.MONTH);
        // A null convertView makes the adapter inflate the month page afresh.
        View monthView = calendar.getAdapter().getView(month, null, calendar);
        CalendarCellView cell = find(monthView, String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
        assertNotNull(cell);
        return cell;
    }

    private static CalendarCellView find(View view, String dayText) {
        if (view instanceof CalendarCellView) {
            CalendarCellView cell = (CalendarCellView) view;
            // Trailing days of the neighbouring months share day numbers, so only cells of the
            // page's own month match.
            return cell.isCurrentMonth() && dayText.equals(cell.getText().toString()) ? cell : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CalendarCellView cell = find(((ViewGroup) view).getChildAt(i), dayText);
                if (cell != null) {
                    return cell;
                }
            }
        }
        // null when no cell in this subtree matches; cell asserts that the final result is not
        // null.
        return null;
    }
}

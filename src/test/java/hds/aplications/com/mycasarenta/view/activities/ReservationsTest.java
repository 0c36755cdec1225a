/*
 * Checks the reservations screen, whose list merges month headers, unavailability ranges
 * (UDetails) and reservations in start-date order. It edits and removes a range and syncs the
 * change to the server. It also cancels bookings, which needs a reason and goes online, or by SMS
 * when offline with one report per cancellation. Helpers find items and rows by predicate over the
 * adapter, and day turns the server's date offsets into Dates so expectations line up with the
 * seed.
 */
package hds.aplications.com.mycasarenta.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.Model;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import hds.aplications.com.mycasarenta.AppTest;
import hds.aplications.com.mycasarenta.R;
import hds.aplications.com.mycasarenta.common.dialogs.Question;
import hds.aplications.com.mycasarenta.models.ModelDate;
import hds.aplications.com.mycasarenta.models.Modification;
import hds.aplications.com.mycasarenta.models.Reservation;
import hds.aplications.com.mycasarenta.models.ReservationStatus;
import hds.aplications.com.mycasarenta.models.UDetails;
import hds.aplications.com.mycasarenta.repositories.UDetailsRepository;
import lanvotra.common.com.DateUtils;
import lanvotra.common.com.repositories.BaseRepository;

public class ReservationsTest extends AppTest {

    @Test
    public void listMergesRangesAndReservationsAndEditsThem() {
        ActivityReservations screen = openReservations();
        List<Date> starts = new ArrayList<>();
        Set<String> months = new HashSet<>();
        int headers = 0;
        ListAdapter adapter = list(screen).getAdapter();
        // The list must begin with a month header before any range or reservation.
        assertTrue(adapter.getItem(0) instanceof ModelDate);
        // Headers are counted, and every other item's start date is collected with a yyyyMM key
        // for its month.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ModelDate) {
                headers++;
            } else {
                Date start = item instanceof UDetails ? ((UDetails) item).getDateFrom() : ((Reservation) item).getDateFrom();
                starts.add(start);
                months.add(new SimpleDateFormat("yyyyMM", Locale.US).format(start));
            }
        }
        // seed, today to a year ahead: ranges at 3, 20, 40, 60; reservations at 10, 15, 30 (25 is cancelled)
        assertEquals(dates(3, 10, 15, 20, 30, 40, 60), starts);
        // There must be exactly one header per distinct month among the listed items.
        assertEquals(months.size(), headers);

        // The detail dialog for reservation 9002 shows guest John Smith and an end date of day 19
        // in dd-MM-yyyy form.
        row(screen, m -> m instanceof Reservation && ((Reservation) m).getIdRef() == 9002).findViewById(R.id.reservation_detail).performClick();
        assertEquals("John Smith", text(ShadowDialog.getLatestDialog(), R.id.name));
        assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(day(19)), text(ShadowDialog.getLatestDialog(), R.id.to));

        // The range that starts on day 3 gets the reason "Obras". The row is rebuilt from the
        // adapter to show that the saved reason is displayed.
        row(screen, m -> m instanceof UDetails && day(3).equals(((UDetails) m).getDateFrom())).findViewById(R.id.udetail_edit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.udetail_edit_text)).setText("Obras");
        edit.findViewById(R.id.udetail_edit_save).performClick();
        View edited = row(screen, m -> m instanceof UDetails && day(3).equals(((UDetails) m).getDateFrom()));
        assertEquals("Obras", ((TextView) edited.findViewById(R.id.item_udetail_reason)).getText().toString());

        UDetails family = (UDetails) item(screen, m -> m instanceof UDetails && day(40).equals(((UDetails) m).getDateFrom()));
        row(screen, m -> m == family).findViewById(R.id.udetail_remove).performClick();
        // Waits until the Question fragment is attached, since it may not exist right after the
        // click.
        await(() -> screen.getSupportFragmentManager().findFragmentByTag("tagConfirmacion") != null);
        Question question = (Question) screen.getSupportFragmentManager().findFragmentByTag("tagConfirmacion");
        question.getView().findViewById(R.id.question_yes).performClick();
        await(() -> true);
        // After removal, day 42, which lies inside the range, no longer finds a UDetails, and the
        // room records a Modification covering days 40 to 45.
        assertNull(new UDetailsRepository().getUdetail(family.getRoom().getId(), day(42).getTime()));
        Modification freed = family.getRoom().getModification();
        assertEquals(day(40), freed.getDateFrom());
        assertEquals(day(45), freed.getDateTo());
        assertNull(item(screen, m -> m instanceof UDetails && day(40).equals(((UDetails) m).getDateFrom())));

        screen.findViewById(R.id.fab_btn_sync).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sync_save).performClick();
        // After the sync the room's pending modification is cleared, and server room 701 keeps one
        // udetail.
        await(() -> family.getRoom().getModification() == null);
        assertEquals(1, server.room(701).getAsJsonArray("udetails").size());
    }

    @Test
    public void cancelBookingNeedsAReasonAndGoesOnlineOrBySms() throws Exception {
        ActivityReservations screen = openReservations();
        row(screen, m -> m instanceof Reservation && ((Reservation) m).getIdRef() == 9001).findViewById(R.id.reservation_cancel).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.question_yes).performClick();
        // Confirming without a reason only shows cancellation_reason_required. The same dialog
        // stays in use, so the reason can be typed and confirmed again.
        assertEquals(screen.getString(R.string.cancellation_reason_required), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.cancellation_reason)).setText("Cliente enfermo");
        dialog.findViewById(R.id.question_yes).performClick();

        // Online, the server marks 9001 "cancelada" with the given reason, and the row leaves the
        // list.
        await(() -> cancelled(9001));
        assertEquals("cancelada", server.reservation(9001).getAsJsonObject("status").get("name").getAsString());
        assertEquals("Cliente enfermo", server.reservation(9001).get("cancel_reason").getAsString());
        assertNull(item(screen, m -> m instanceof Reservation && ((Reservation) m).getIdRef() == 9001));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(screen, m -> m instanceof Reservation && ((Reservation) m).getIdRef() == 9002).findViewById(R.id.reservation_cancel).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.cancellation_reason)).setText("Sin pago");
        dialog.findViewById(R.id.question_yes).performClick();

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // Offline, the SMS carries reservation 9002 and the reason "Sin pago", and 9002 stays
        // uncancelled until its report arrives.
        assertEquals("mcp3;:9002-Sin pago", sms.getText());
        assertFalse(cancelled(9002));
        // a second cancel by SMS before the first one's report: each report ends its own cancel
        row(screen, m -> m instanceof Reservation && ((Reservation) m).getIdRef() == 9003).findViewById(R.id.reservation_cancel).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.cancellation_reason)).setText("Sin pago");
        dialog.findViewById(R.id.question_yes).performClick();
        ShadowSmsManager.TextSmsParams second = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // Only the first SMS's report is fired, so 9002 is cancelled while 9003 must stay open
        // until its own report is fired.
        sms.getSentIntent().send(app, Activity.RESULT_OK, null);
        await(() -> cancelled(9002));
        assertNull(item(screen, m -> m instanceof Reservation && ((Reservation) m).getIdRef() == 9002));
        assertFalse(cancelled(9003));
        second.getSentIntent().send(app, Activity.RESULT_OK, null);
        await(() -> cancelled(9003));
    }

    private ActivityReservations openReservations() {
        ActivityAvailability availability = login(ActivityAvailability.class, USER, PASSWORD);
        availability.findViewById(R.id.option_reservations).performClick();
        return start(ActivityReservations.class, nextStarted(availability));
    }

    /**
     * Looks the reservation up by its server idRef; a null status counts as not cancelled.
     */
    private static boolean cancelled(long idRef) {
        Reservation reservation = (Reservation) BaseRepository.getByIdRef(idRef, Reservation.class);
        ReservationStatus status = reservation.getStatus();
        return status != null && "cancelada".equals(status.getName());
    }

    private static ListView list(ActivityReservations screen) {
        return (ListView) screen.findViewById(R.id.reservations_list);
    }

    /**
     * Returns the first adapter item that matches, or null. Every item, headers included, is cast
     * to Model before the test.
     */
    private static Object item(ActivityReservations screen, Predicate<Model> which) {
        ListAdapter adapter = list(screen).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (which.test((Model) adapter.getItem(i))) {
                return adapter.getItem(i);
            }
        }
        return null;
    }

    /** The list row of the first item that matches, as the list's adapter builds it. */
    private static View row(ActivityReservations screen, Predicate<Model> which) {
        ListView list = list(screen);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (which.test((Model) list.getAdapter().getItem(i))) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        // Failing with an AssertionError names the missing row, instead of failing later on a null
        // view.
        throw new AssertionError("no such row");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Parses the server's date string for the given day offset, so expected dates match the seeded
     * data.
     */
    private Date day(int offset) {
        return DateUtils.generateDayFromString(server.date(offset));
    }

    /**
     * Maps the offsets in order, so the list compares element by element with the collected start
     * dates.
     */
    private List<Date> dates(int... offsets) {
        List<Date> dates = new ArrayList<>();
        for (int offset : offsets) {
            dates.add(day(offset));
        }
        return dates;
    }
}

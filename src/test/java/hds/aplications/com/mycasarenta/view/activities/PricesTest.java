/*
 * Exercises the prices screen of the first accommodation after a login. The screen shows each
 * season's owner and on-site prices as two-decimal CUC text. A popup switches rooms, and edits are
 * stored on the room and mark it unsynced. Syncing sends only unsynced rooms: online to the
 * server, where a later login gets them back, or offline as one SMS whose sent report marks the
 * room synced. editPrice drives the edit dialog, and storedRoom reads rooms back from the user
 * repository, so assertions see what was saved and not only what is on screen.
 */
package hds.aplications.com.mycasarenta.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.SmsManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Delete;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import hds.aplications.com.mycasarenta.AppTest;
import hds.aplications.com.mycasarenta.R;
import hds.aplications.com.mycasarenta.common.SAppData;
import hds.aplications.com.mycasarenta.common.dialogs.Alert;
import hds.aplications.com.mycasarenta.common.dialogs.Question;
import hds.aplications.com.mycasarenta.models.Room;
import hds.aplications.com.mycasarenta.repositories.UserRepository;

public class PricesTest extends AppTest {

    /**
     * Logs in and follows the prices option, starting ActivityPrices with the intent that the
     * click produced.
     */
    private ActivityPrices openPrices() {
        ActivityAvailability availability = login(ActivityAvailability.class, USER, PASSWORD);
        availability.findViewById(R.id.option_prices).performClick();
        return start(ActivityPrices.class, nextStarted(availability));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Edits a season's owner price through its dialog. */
    private static void editPrice(ActivityPrices prices, int button, String value) {
        prices.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.season_price_text)).setText(value);
        dialog.findViewById(R.id.season_edit_save).performClick();
        // Idles the main looper so that work posted by the save runs before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Reads the room fresh from the user repository by USER, not from SAppData, so the check
     * covers what was persisted.
     */
    private static Room storedRoom(int index) {
        return new UserRepository().getByUser(USER).getAccommodations().get(0).getRooms(false).get(index);
    }

    @Test
    public void showsRoomPricesSwitchesRoomsAndStoresEdits() {
        ActivityPrices prices = openPrices();
        // Room 1 shows owner prices 25.50 and 20.00 and on-site prices 30.00 and 25.00, each
        // formatted with two decimals and "CUC".
        assertEquals("25.50 CUC", text(prices, R.id.price_high));
        assertEquals("30.00 CUC", text(prices, R.id.in_site_price_high));
        assertEquals("20.00 CUC", text(prices, R.id.price_low));
        assertEquals("25.00 CUC", text(prices, R.id.in_site_price_low));

        prices.findViewById(R.id.menu_rooms).performClick();
        LinearLayout menu = (LinearLayout) shadowOf(app).getLatestPopupWindow()
                .getContentView().findViewById(R.id.layout_menu_rooms);
        // Child 1 of the popup menu is the second room, and clicking it reloads all four price
        // fields and sets the room badge to "2".
        Button second = (Button) menu.getChildAt(1).findViewById(R.id.btn_room);
        assertEquals("Habitación 2", second.getText().toString());
        second.performClick();
        assertEquals("35.00 CUC", text(prices, R.id.price_high));
        assertEquals("40.00 CUC", text(prices, R.id.in_site_price_high));
        assertEquals("2", text(prices, R.id.badge_room));

        editPrice(prices, R.id.season_edit_low, "31.5");
        assertEquals("31.50 CUC", text(prices, R.id.price_low));
        // An empty value is rejected with the error_save toast, and the shown low price stays at
        // the last saved 31.50.
        editPrice(prices, R.id.season_edit_low, "");
        assertEquals(prices.getString(R.string.error_save), ShadowToast.getTextOfLatestToast());
        assertEquals("31.50 CUC", text(prices, R.id.price_low));
        Room stored = storedRoom(1);
        assertEquals(31.5, stored.getPriceLowSeasonToOwn(), 0.001);
        // Only the edited room becomes unsynced, and room 0 keeps its synced flag.
        assertFalse(stored.getSync());
        assertTrue(storedRoom(0).getSync());

        // Reopening with the same intent shows an alert that names only the unsynced room:
        // "Habitación 2" is listed and "Habitación 1" is not.
        ActivityPrices again = start(ActivityPrices.class, prices.getIntent());
        Alert alert = (Alert) again.getSupportFragmentManager().findFragmentByTag("tagConfirmacion");
        String notice = ((TextView) alert.getView().findViewById(R.id.question_text)).getText().toString();
        assertTrue(notice, notice.contains("Habitación 2"));
        assertFalse(notice, notice.contains("Habitación 1"));
    }

    @Test
    public void opensForAnAccommodationWithNoRooms() {
        ActivityAvailability availability = login(ActivityAvailability.class, USER, PASSWORD);
        // All rooms are deleted after login, so the screen opens for an accommodation without
        // rooms; the edit click must leave the high price text empty.
        new Delete().from(Room.class).execute();
        availability.findViewById(R.id.option_prices).performClick();
        ActivityPrices prices = start(ActivityPrices.class, nextStarted(availability));
        prices.findViewById(R.id.season_edit_high).performClick();
        assertEquals("", text(prices, R.id.price_high));
    }

    @Test
    public void syncOnlineSendsPricesToTheServer() {
        ActivityPrices prices = openPrices();
        editPrice(prices, R.id.season_edit_high, "27.5");

        prices.findViewById(R.id.fab_btn_sync).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout rooms = (LinearLayout) dialog.findViewById(R.id.sync_rooms);
        // The sync dialog lists one checked box, the single room edited here.
        assertEquals(1, rooms.getChildCount());
        assertTrue(((CheckBox) rooms.getChildAt(0)).isChecked());
        dialog.findViewById(R.id.sync_save).performClick();

        String done = prices.getString(R.string.update_prices);
        await(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        // The server's room 701 gets the new high price 27.5, and the unedited low price 20.0 is
        // sent with it.
        assertEquals(27.5, server.room(701).get("price_high_season_to_own").getAsDouble(), 0.001);
        assertEquals(20.0, server.room(701).get("price_low_season_to_own").getAsDouble(), 0.001);
        assertTrue(storedRoom(0).getSync());

        // With every room synced, a second sync click only shows the is_sync_prices toast.
        prices.findViewById(R.id.fab_btn_sync).performClick();
        assertEquals(prices.getString(R.string.is_sync_prices), ShadowToast.getTextOfLatestToast());

        // A later login, answering yes to take the server's data, receives the new price.
        ActivityLogin login = startLogin();
        type(login, R.id.edit_text_user, USER);
        type(login, R.id.edit_text_user_pass, PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        Question question = (Question) login.getSupportFragmentManager().findFragmentByTag("tagConfirmacion");
        // Answering yes to the login question takes the server's data, so the received room must
        // carry 27.5.
        question.getView().findViewById(R.id.question_yes).performClick();
        nextStarted(login);
        Room received = SAppData.getInstance().getUser().getAccommodations().get(0).getRooms(true).get(0);
        assertEquals(27.5, received.getPriceHighSeasonToOwn(), 0.001);
    }

    @Test
    public void syncOfflineSendsPricesBySms() {
        ActivityPrices prices = openPrices();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the sync go by SMS.
        shadowOf(cm).setActiveNetworkInfo(null);
        editPrice(prices, R.id.season_edit_low, "22");

        prices.findViewById(R.id.fab_btn_sync).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The cost line counts one message for the one changed room.
        assertEquals("Costo de: 1 mensaje(s)", ((TextView) dialog.findViewById(R.id.sync_cost_sms)).getText().toString());
        dialog.findViewById(R.id.sync_save).performClick();

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The SMS carries room 701 with its unchanged high price 25.5 and the new low price 22,
        // sent to +5351234567.
        assertEquals("mcp2;701:25.5:22", sms.getText());
        assertEquals("+5351234567", sms.getDestinationAddress());
        // Sending the SMS does not mark the room synced; only the sent report does.
        assertFalse(storedRoom(0).getSync());
        try {
            // Firing the SMS's sent PendingIntent with RESULT_OK acts as a successful report. Its
            // checked exception is rethrown unchecked so the test fails on it.
            sms.getSentIntent().send(app, Activity.RESULT_OK, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        await(() -> storedRoom(0).getSync());
    }
}

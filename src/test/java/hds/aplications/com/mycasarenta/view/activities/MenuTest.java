/*
 * Drives the menu options of three screens through one logged-in session. A click on prices must
 * start the prices screen. Update-all must ask a question, and on yes it must leave the stored
 * rooms synced and start availability from the login activity. Close must drop the remembered
 * login and finish the app. The steps share the user data loaded by the single login, so each
 * later step depends on the earlier ones.
 */
package hds.aplications.com.mycasarenta.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;

import org.junit.Test;

import hds.aplications.com.mycasarenta.AppTest;
import hds.aplications.com.mycasarenta.R;
import hds.aplications.com.mycasarenta.common.SAppData;
import hds.aplications.com.mycasarenta.models.Room;

public class MenuTest extends AppTest {

    @Test
    public void optionsOpenScreensUpdateAllAsksAndCloseForgets() {
        ActivityAvailability availability = login(ActivityAvailability.class, USER, PASSWORD);

        availability.findViewById(R.id.option_prices).performClick();
        assertEquals(ActivityPrices.class.getName(), nextStarted(availability).getComponent().getClassName());

        ActivityReservations reservations = start(ActivityReservations.class, null);
        Room room = SAppData.getInstance().getUser().getAccommodations().get(0).getRooms(false).get(0);
        // The first room is marked unsynced and saved before update-all, so the final getSync
        // check shows that the update reached that room.
        room.setSync(false);
        room.save();
        reservations.findViewById(R.id.option_update_all).performClick();
        await(() -> true);
        // The confirmation is looked up by its fragment tag, so the lookup returns null and the
        // test fails if the dialog is shown under another tag.
        DialogFragment question = (DialogFragment) reservations.getSupportFragmentManager().findFragmentByTag("tagConfirmacion");
        assertNotNull(question);
        question.getDialog().findViewById(R.id.question_yes).performClick();
        // The next screen is taken from the login activity held by app, not from the reservations
        // screen where the button was clicked.
        assertEquals(ActivityAvailability.class.getName(), nextStarted(app.getActivityLogin()).getComponent().getClassName());
        assertTrue(SAppData.getInstance().getUser().getAccommodations().get(0).getRooms(false).get(0).getSync());

        ActivityHistory history = start(ActivityHistory.class, null);
        history.findViewById(R.id.option_close).performClick();
        // Close must clear the remember flag and set app.finish, so a later start does not log in
        // on its own.
        assertFalse(app.isRemember());
        assertTrue(app.finish);
    }
}

/*
 * Login flows against the server. A good login stores the user and its rooms locally and remembers
 * the name; a later start with a stored user asks whether to sync and, answered no, opens
 * availability. Offline, credentials are checked against the local copy, and a wrong password
 * online stores nothing.
 */
package hds.aplications.com.mycasarenta.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import hds.aplications.com.mycasarenta.AppTest;
import hds.aplications.com.mycasarenta.R;
import hds.aplications.com.mycasarenta.models.User;
import hds.aplications.com.mycasarenta.repositories.UserRepository;

public class LoginTest extends AppTest {

    @Test
    public void loginStoresTheUserAndOpensAvailability() {
        ActivityAvailability availability = login(ActivityAvailability.class, USER, PASSWORD);

        // own_code and own_name show the accommodation's data as received from the server.
        assertEquals("MCP1001", ((TextView) availability.findViewById(R.id.own_code)).getText().toString());
        assertEquals("Casa Colonial Amelia", ((TextView) availability.findViewById(R.id.own_name)).getText().toString());
        // UserRepository reads what the login saved locally, here an accommodation with three
        // rooms.
        User stored = new UserRepository().getByUser(USER);
        assertEquals(3, stored.getAccommodations().get(0).getRooms(false).size());
        assertEquals(USER, app.getUserRemember()[0]);
    }

    @Test
    public void storedUserIsAskedToSyncAndOfflineIsCheckedLocally() {
        login(ActivityAvailability.class, USER, PASSWORD);

        ActivityLogin again = startLogin();
        // The question is a support DialogFragment under this tag; answering no opens availability
        // at once.
        DialogFragment question = (DialogFragment) again.getSupportFragmentManager().findFragmentByTag("tagConfirmacion");
        question.getDialog().findViewById(R.id.question_no).performClick();
        assertEquals(ActivityAvailability.class.getName(), nextStarted(again).getComponent().getClassName());

        // Clears the remembered credentials before the offline checks.
        app.rememberCredentials(null, null);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the login cannot reach the server, so the refusal and acceptance
        // below come from the user stored by the first login.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityLogin offline = startLogin();
        type(offline, R.id.edit_text_user, USER);
        type(offline, R.id.edit_text_user_pass, "mala-clave");
        offline.findViewById(R.id.btn_login).performClick();
        // No await: the offline refusal is already shown when the click returns.
        assertEquals(offline.getString(R.string.icorrect_credential), ShadowToast.getTextOfLatestToast());
        type(offline, R.id.edit_text_user_pass, PASSWORD);
        offline.findViewById(R.id.btn_login).performClick();
        assertEquals(ActivityAvailability.class.getName(), nextStarted(offline).getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheCredentialsMessage() {
        ActivityLogin login = startLogin();
        type(login, R.id.edit_text_user, USER);
        type(login, R.id.edit_text_user_pass, "mala-clave");
        login.findViewById(R.id.btn_login).performClick();

        String expected = login.getString(R.string.icorrect_credential);
        // Online, the refusal comes with the server's answer, hence the await.
        await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // Nothing is stored or remembered, and no screen is started.
        assertNull(new UserRepository().getByUser(USER));
        assertFalse(app.isRemember());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}

/*
 * Covers the password reset screen. The first test goes from the login screen's forgot link to a
 * code requested from the server, has the code arrive by SMS and fill the field, refuses
 * mismatched passwords, then saves the new one and checks the server and the remembered login. The
 * second starts the screen for an unknown user and, after skipping the request, checks the minimum
 * length.
 */
package hds.aplications.com.mycasarenta.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import hds.aplications.com.mycasarenta.AppTest;
import hds.aplications.com.mycasarenta.R;

public class ForgotPasswordTest extends AppTest {

    @Test
    public void codeFromTheServerChangesThePasswordAndLogsIn() {
        ActivityController<ActivityLogin> loginController = Robolectric.buildActivity(ActivityLogin.class).setup();
        ActivityLogin login = loginController.get();
        type(login, R.id.edit_text_user, USER);
        login.findViewById(R.id.text_view_forgot_pass).performClick();
        Intent intent = nextStarted(login);
        assertEquals(ActivityForgotPassword.class.getName(), intent.getComponent().getClassName());
        // The login screen is paused and stopped, as when another activity covers it, so it can be
        // restarted later.
        loginController.pause().stop();

        ActivityForgotPassword forgot = start(ActivityForgotPassword.class, intent);
        forgot.findViewById(R.id.btn_request_code).performClick();
        View codeLayout = forgot.findViewById(R.id.linear_layout_code);
        // The code fields appear only after the server has answered the request.
        await(() -> codeLayout.getVisibility() == View.VISIBLE);

        // The SMS carries the code the server just issued; the assertion checks that the app
        // copied it into the code field.
        receiveSms("MyCasaParticular, su codigo de confirmacion es: " + server.lastCode(USER));
        assertEquals(server.lastCode(USER), ((EditText) forgot.findViewById(R.id.edit_text_code)).getText().toString());
        type(forgot, R.id.edit_text_user_pass, "nueva1234");
        // The repeated password differs by one character, so the change is refused locally.
        type(forgot, R.id.edit_text_user_pass_repeated, "nueva123");
        forgot.findViewById(R.id.btn_change_pass).performClick();
        assertEquals(forgot.getString(R.string.pass_no_mach), ShadowToast.getTextOfLatestToast());

        type(forgot, R.id.edit_text_user_pass_repeated, "nueva1234");
        forgot.findViewById(R.id.btn_change_pass).performClick();
        // The screen finishes once the server accepts the new password, which the server's user
        // record then holds.
        await(forgot::isFinishing);
        assertEquals("nueva1234", server.user(USER).get("password").getAsString());

        // Back on the login screen, a login with the remembered, updated password opens
        // availability without any typing.
        loginController.restart().resume();
        assertEquals(ActivityAvailability.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("nueva1234", app.getUserRemember()[1]);
    }

    @Test
    public void unknownUserAndShortPasswordAreRefused() {
        // The user name comes only from the "user" extra.
        Intent intent = new Intent().putExtra("user", "nadie");
        ActivityForgotPassword forgot = start(ActivityForgotPassword.class, intent);
        forgot.findViewById(R.id.btn_request_code).performClick();
        String unknown = forgot.getString(R.string.user_non_exist);
        await(() -> unknown.equals(ShadowToast.getTextOfLatestToast()));

        // Skipping the request also shows the code fields.
        forgot.findViewById(R.id.btn_skip_request_code).performClick();
        assertTrue(forgot.findViewById(R.id.linear_layout_code).getVisibility() == View.VISIBLE);
        type(forgot, R.id.edit_text_code, "123456");
        // Six characters with a matching repeat: refused for length, not for a mismatch.
        type(forgot, R.id.edit_text_user_pass, "corta1");
        type(forgot, R.id.edit_text_user_pass_repeated, "corta1");
        forgot.findViewById(R.id.btn_change_pass).performClick();
        assertEquals(forgot.getString(R.string.pass_no_len), ShadowToast.getTextOfLatestToast());
    }
}

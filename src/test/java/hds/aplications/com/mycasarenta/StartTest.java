/*
 * Checks the first screen without a server: the application built from the manifest is the app's
 * own class, the login activity has its two text fields, and pressing login with both fields empty
 * shows the fill-in message and opens no other screen. The test does not extend AppTest, so it
 * grants the same permissions itself.
 */
package hds.aplications.com.mycasarenta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import hds.aplications.com.mycasarenta.view.activities.ActivityLogin;

/**
 * The start: the launcher activity with the manifest's application.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsLoginAndAsksForEmptyFields() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyCasaRenta);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_WIFI_STATE, android.Manifest.permission.ACCESS_NETWORK_STATE,
                android.Manifest.permission.READ_SMS, android.Manifest.permission.SEND_SMS,
                android.Manifest.permission.RECEIVE_SMS, android.Manifest.permission.RECEIVE_BOOT_COMPLETED,
                android.Manifest.permission.READ_PHONE_STATE);
        ActivityLogin activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        assertTrue(activity.findViewById(R.id.edit_text_user) instanceof EditText);
        assertTrue(activity.findViewById(R.id.edit_text_user_pass) instanceof EditText);

        // Nothing was typed, so this click exercises only the empty-field check.
        activity.findViewById(R.id.btn_login).performClick();

        // ShadowToast keeps the text of the latest toast, which is compared exactly with the
        // string resource.
        assertEquals(activity.getString(R.string.info_alert_user), ShadowToast.getTextOfLatestToast());
        // null means the click started no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

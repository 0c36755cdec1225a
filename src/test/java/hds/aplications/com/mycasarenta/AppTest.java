/*
 * Shared base for Robolectric tests that drive the app's activities against a local API server.
 * Each test gets the application and a freshly started server in startServer, and stopServer shuts
 * it down; await pumps the main looper until a condition holds, so server replies and posted work
 * are handled. login chains the helpers: it builds the login screen, types the credentials,
 * clicks, waits with nextStarted for the started intent and launches that activity. receiveSms
 * builds raw messages with pdu and feeds them to the app as an incoming SMS broadcast.
 */
package hds.aplications.com.mycasarenta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import hds.aplications.com.mycasarenta.view.activities.ActivityLogin;

/**
 * Base of the tests that run the app against the stand-in API server: the manifest's application,
 * the permissions granted as the user would, and the server started fresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Credentials the subclasses log in with; their tests expect the server to accept them.
     */
    public static final String USER = "anfitrion";
    public static final String PASSWORD = "clave1234";

    protected ApiServer server;
    protected MyCasaRenta app;

    @Before
    public void startServer() throws Exception {
        // The cast fails here if the manifest's application is not the app's MyCasaRenta class.
        app = (MyCasaRenta) RuntimeEnvironment.getApplication();
        // Granted up front, so the app's permission checks pass as they would after the user has
        // accepted them.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.READ_PHONE_STATE);
        // The port is fixed by config.xml: wait while another test run on this machine holds it.
        long end = System.currentTimeMillis() + 300000;
        // The loop ends as soon as start returns; any other exception fails the test at once, and
        // after the five-minute limit the last BindException is rethrown.
        while (server == null) {
            try {
                server = ApiServer.start();
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @After
    public void stopServer() {
        // Frees the fixed port, so the next test's startServer can bind it.
        server.stop();
    }

    /** Runs the main looper, with short sleeps for the server's answers, until done holds. */
    public static void await(BooleanSupplier done) {
        // Ten-second limit counted from the call; fail throws an AssertionError, which also ends
        // the loop.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // idle runs every main-looper task already due, such as work the app posts when a
            // server reply arrives on a background thread; the sleep then gives that thread time
            // to answer.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle after done holds, so work posted by the step that made it true also runs;
        // await(() -> true) therefore just runs the pending tasks once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity that the given one started, waiting for it. */
    public static Intent nextStarted(Activity activity) {
        final Intent[] next = new Intent[1];
        // The lambda stores each poll's result in the one-element array because it cannot assign a
        // local; getNextStartedActivity consumes the intent, so polling again for the same start
        // would return null.
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    public static ActivityLogin startLogin() {
        // setup runs create, start, postCreate, resume and visible, so the views can be found and
        // clicked at once.
        return Robolectric.buildActivity(ActivityLogin.class).setup().get();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Logs in from the login screen and opens the screen that the login started. */
    public static <T extends Activity> T login(Class<T> expected, String user, String password) {
        ActivityLogin login = startLogin();
        type(login, R.id.edit_text_user, user);
        type(login, R.id.edit_text_user_pass, password);
        login.findViewById(R.id.btn_login).performClick();
        Intent intent = nextStarted(login);
        // Fails when the login opened a different screen from the one expected, before anything is
        // started.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(expected, intent);
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        assertNotNull(controller.get());
        return controller.get();
    }

    /**
     * A GSM SMS-DELIVER PDU (no SMSC, 7-bit text of the basic alphabet's ASCII part), with the
     * user-data header udh when it is not empty.
     */
    private static byte[] pdu(String from, byte[] udh, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        // The PDU-type byte is one of two values, chosen only by whether a user-data header
        // follows.
        out.write(udh.length > 0 ? 0x44 : 0x04);
        // The sender length counts digits, not bytes.
        out.write(from.length());
        out.write(0x81);
        // Digits go in swapped pairs, low nibble first: "5355512345" gives 0x35, then 0x55, and so
        // on; an odd digit count pads the last high nibble with 0xF.
        for (int i = 0; i < from.length(); i += 2)
            out.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF) << 4 | from.charAt(i) - '0');
        out.write(0x00);
        out.write(0x00);
        out.write(new byte[]{0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // fill pads the header to a septet boundary so the text starts on one: a 6-byte header is
        // 48 bits, 48 % 7 = 6, so fill = 1 and the header spans 7 septets; an empty header gives
        // fill 0.
        int fill = (7 - udh.length * 8 % 7) % 7;
        // The user-data length is counted in septets, header included: a 6-byte header and 10
        // characters give 7 + 10 = 17.
        out.write((udh.length * 8 + fill) / 7 + text.length());
        out.write(udh, 0, udh.length);
        // Packs 7-bit characters low bits first: each character is ORed in above the bits still
        // pending, and whole bytes are written once 8 or more are waiting. With fill 0, the first
        // character leaves 7 bits pending; the second raises that to 14, one byte goes out and 6
        // remain.
        int bits = fill, acc = 0;
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7F) << bits;
            for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8)
                out.write(acc & 0xFF);
        }
        // Fewer than 8 leftover bits go out as a final partial byte; acc holds only those, since
        // the written bytes were shifted out.
        if (bits > 0)
            out.write(acc);
        return out.toByteArray();
    }

    /**
     * Delivers an SMS_RECEIVED broadcast as the host does, to the receiver the manifest declares:
     * one PDU per part, more than one part with a concatenation header.
     */
    protected void receiveSms(String... parts) {
        Object[] pdus = new Object[parts.length];
        // A single part goes without a header; otherwise every part carries the same header
        // holding the part count and its own 1-based index, so the parts can be joined in order.
        for (int i = 0; i < parts.length; i++)
            pdus[i] = pdu("5355512345", parts.length == 1 ? new byte[0]
                    : new byte[]{5, 0, 3, 42, (byte) parts.length, (byte) (i + 1)}, parts[i]);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // The extras follow the layout of the platform's SMS_RECEIVED broadcast: the array of raw
        // PDUs and their format.
        intent.putExtra("pdus", pdus);
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        // Runs the receiver and anything it posts before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

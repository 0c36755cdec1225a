/*
 * Signs a user in, either against a locally stored User record or by fetching the user from the
 * server, and then opens the availability screen. onCreate hands this activity to the application
 * object, requests permissions, wires the views and the connectivity banner, and tries any
 * remembered credentials. login picks the path from three things: whether a local record exists,
 * whether the device is online, and whether the local rooms have pending changes. A successful
 * server fetch saves the user and goes through startAvailability, which stores the user in
 * SAppData and remembers the credentials. onResume consumes the finish and passUpdate flags on the
 * application object.
 */
package hds.aplications.com.mycasarenta.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;

import hds.aplications.com.mycasarenta.MyCasaRenta;
import hds.aplications.com.mycasarenta.R;
import hds.aplications.com.mycasarenta.common.SAppData;
import hds.aplications.com.mycasarenta.common.dialogs.Question;
import hds.aplications.com.mycasarenta.models.Modification;
import hds.aplications.com.mycasarenta.models.Room;
import hds.aplications.com.mycasarenta.models.User;
import hds.aplications.com.mycasarenta.repositories.UserRepository;
import hds.aplications.com.mycasarenta.services.UserClient;
import hds.aplications.com.mycasarenta.view.LoadMask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lanvotra.common.com.DateUtils;
import lanvotra.common.com.MessageToast;
import lanvotra.common.com.PermissionsManager;
import lanvotra.common.com.receivers.WifiReceiver;
import lanvotra.common.com.services.Util.ProcessRetrofitError;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActivityLogin extends AppCompatActivity {

    /**
     * Application context, not the activity; used for toasts and resources, while the dialog in
     * login needs the activity's fragment manager.
     */
    private Context context;
    private MyCasaRenta myCasaRenta;
    /**
     * Banner shown while offline and hidden while online; assigned in bindActions, so addListeners
     * and onResume depend on bindActions having run.
     */
    private View layoutSnackbar;

    private LoadMask loadingMask;
    /**
     * Kept so onDestroy can remove the same instance from the WifiReceiver singleton.
     */
    private WifiReceiver.Listener wifiReceiverListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        context = getApplicationContext();

        loadingMask = new LoadMask(this);

        myCasaRenta = MyCasaRenta.getApplication(getApplicationContext());
        myCasaRenta.setActivityLogin(this);

        requestPermissions();

        // Mantener el teclado oculto al abrir la pantalla.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must run before addListeners, whose callbacks use layoutSnackbar.
        bindActions();

        addListeners();

        checkCredentials(false);
    }

    /**
     * Does nothing unless remembering is on and both stored values are non-null. It fills both
     * fields, then with forceToSync goes straight to the server fetch, skipping the local check
     * and the sync question in login; otherwise it follows the normal login path.
     */
    public void checkCredentials(boolean forceToSync) {

        if (myCasaRenta.isRemember()) {
            // Index 0 of the remembered pair is the user name and index 1 is the password.
            final String username = myCasaRenta.getUserRemember()[0];
            final String password = myCasaRenta.getUserRemember()[1];

            if (username != null && password != null) {
                EditText editTextUser = (EditText) findViewById(R.id.edit_text_user);
                editTextUser.setText(username);
                EditText editTextUserPass = (EditText) findViewById(R.id.edit_text_user_pass);
                editTextUserPass.setText(password);
                if (forceToSync)
                    synchronizeUserData(username, password);
                else
                    login(username, password);
            }
        }
    }

    /**
     * Neither callback acts on the outcome, so the login flow does not wait for or depend on the
     * permissions being granted.
     */
    private void requestPermissions() {
        PermissionsManager.Listener listenerPermissions = new PermissionsManager.Listener() {

            @Override
            public void hasAllPermissions() {

            }

            @Override
            public void notPermission(String permission) {

            }
        };

        String[] permissions = {
                android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_WIFI_STATE,
                android.Manifest.permission.ACCESS_NETWORK_STATE,
                android.Manifest.permission.READ_SMS,
                android.Manifest.permission.SEND_SMS,
                android.Manifest.permission.RECEIVE_SMS,
                android.Manifest.permission.RECEIVE_BOOT_COMPLETED,
                android.Manifest.permission.READ_PHONE_STATE
        };

        PermissionsManager permissionsManager = new PermissionsManager(listenerPermissions, this, permissions);
        permissionsManager.checkPermissions();
    }

    private void bindActions() {

        layoutSnackbar = findViewById(R.id.relative_layout_snackbar);

        final View scrollView = findViewById(R.id.scroll_view_login);
        final View scrollContentView = findViewById(R.id.scroll_view_content_login);
        final View text = findViewById(R.id.layout_text_view);
        View view = findViewById(R.id.root_layout);
        // Runs on every layout pass. The text block is shown only when the scroll view is taller
        // than its content by at least the text's own height, and hidden only when the content is
        // taller than the scroll view. For example, with scroll 800, content 600 and text 150, the
        // difference of 200 shows it; with content 700 the difference of 100 leaves it unchanged;
        // with scroll 600 and content 700 it is hidden.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int difference = scrollView.getHeight() - scrollContentView.getHeight();
                int height = text.getHeight();

                if (scrollView.getHeight() > scrollContentView.getHeight() && difference >= height) {
                    // Visibility is set only when it differs, so repeated layout passes don't set
                    // it again.
                    if (text.getVisibility() != View.VISIBLE) {
                        text.setVisibility(View.VISIBLE);
                    }
                } else if (scrollView.getHeight() < scrollContentView.getHeight()) {
                    if (text.getVisibility() != View.GONE) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        });

        View view_login = findViewById(R.id.btn_login);
        view_login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                actionLogin();
            }
        });

        View view_forgot_pass = findViewById(R.id.text_view_forgot_pass);
        view_forgot_pass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Whatever is typed, even an empty string, is passed under the key "user".
                EditText editTextUser = (EditText) findViewById(R.id.edit_text_user);
                String user = editTextUser.getText().toString();

                Intent intent = new Intent(ActivityLogin.this, ActivityForgotPassword.class);
                Bundle extras = new Bundle();
                extras.putString("user", user);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });
    }

    private void actionLogin() {
        EditText editTextUser = (EditText) findViewById(R.id.edit_text_user);
        String user = editTextUser.getText().toString();
        EditText editTextPass = (EditText) findViewById(R.id.edit_text_user_pass);
        String pass = editTextPass.getText().toString();

        // Both fields must be non-empty; text is not trimmed, so spaces count as input.
        if (user.isEmpty() || pass.isEmpty())
            MessageToast.showError(getApplicationContext(), getString(R.string.info_alert_user));
        else {
            login(user, pass);
        }
    }

    /**
     * True when any room of the first accommodation has a Modification or is not marked as synced.
     * A null user, or one with no accommodations, gives false. Only the first accommodation is
     * examined.
     */
    public boolean hasChanges(User user) {
        boolean result = false;

        if (user != null) {

            List<Room> rooms = new ArrayList<Room>();

            if (user.getAccommodations() != null && user.getAccommodations().size() > 0)
                rooms = user.getAccommodations().get(0).getRooms(false);

            // Stops at the first room that shows a change.
            for (Room room : rooms) {
                Modification modification = room.getModification();
                if (modification != null) {
                    result = true;
                    break;
                }

                if (!room.getSync()) {
                    result = true;
                    break;
                }

            }
        }

        return result;
    }

    private void login(final String name, final String pass) {

        UserRepository userRepository = new UserRepository();
        final User user = userRepository.getByUser(name);

        // Computed before the null checks below; hasChanges returns false for a null user.
        boolean changes = hasChanges(user);

        // With no local record and no connection, the credentials cannot be checked at all.
        if ((user == null) && !WifiReceiver.isOnline(getApplicationContext())) {
            MessageToast.showError(context, getString(R.string.no_internet_connection));
        } else if ((user != null) && WifiReceiver.isOnline(getApplicationContext()) && !changes) {

            // A local record exists, the device is online and nothing is pending. The user is
            // asked whether to refresh from the server (yes) or to use the local copy (no).
            FragmentManager fragmentManager = getSupportFragmentManager();
            final Question question = new Question();
            question.setTitle(getString(R.string.sync_info_alert_title)).setQuestion(getString(R.string.sync_info_alert_message_to_local)).setTitleYesBnt(context.getString(R.string.btn_yes)).
                    setTitleNoBnt(context.getString(R.string.btn_no)).setOnClickYes(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    question.dismiss();
                    synchronizeUserData(name, pass);
                }
            }).setOnClickNo(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    question.dismiss();
                    ckeckUserLocal(user, pass);
                }
            });
            question.show(fragmentManager, "tagConfirmacion");
        } else if (WifiReceiver.isOnline(getApplicationContext()) && !changes) {
            // Reached only when online with no local record, because the non-null case was handled
            // above; the server is the only way to verify.
            synchronizeUserData(name, pass);
        } else {
            // Covers a local record while offline, or any pending room changes even when online.
            // Pending changes therefore never trigger a server fetch from here.
            ckeckUserLocal(user, pass);
        }
    }

    private void ckeckUserLocal(User user, String pass) {
        // Plain string comparison against the stored password; a null user or a mismatch shows the
        // error toast.
        if (user != null && user.getPassword().equals(pass)) {
            startAvailability(user);
        } else {
            MessageToast.showError(getApplicationContext(), getString(R.string.icorrect_credential));
        }
    }

    /**
     * Checks connectivity itself because checkCredentials and the dialog call it directly. It asks
     * the server for the user together with a date range from the start of today to the same day
     * one year later.
     */
    public void synchronizeUserData(String userName, final String pass) {
        if (WifiReceiver.isOnline(getApplicationContext())) {

            UserClient userClient = new UserClient(getApplicationContext());

            loadingMask.show(getString(R.string.login_user));

            Callback<User> callback = new Callback<User>() {
                @Override
                public void success(User user, Response response) {
                    try {
                        // The typed password replaces the one in the response before saving, so
                        // later checks in ckeckUserLocal compare against what the user entered.
                        user.setPassword(pass);

                        UserRepository.saveUser(user);

                        // Runs before the mobile is remembered. An exception here skips that step,
                        // and its message is shown instead.
                        startAvailability(user);

                        if (!user.getMobilResponse().isEmpty())
                            myCasaRenta.rememberMobile(user.getMobilResponse());
                    } catch (Exception ex) {
                        MessageToast.showError(getApplicationContext(), ex.getLocalizedMessage());
                    } finally {
                        // Hides the mask on every outcome of success, including exceptions.
                        loadingMask.hide();
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    loadingMask.hide();
                    ProcessRetrofitError.showError(retrofitError, context);
                }
            };

            // beginningDay sets today to the start of the day, so the range is the same whatever
            // the time of the request.
            Date today = DateUtils.beginningDay(new Date());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(today);
            calendar.add(Calendar.YEAR, 1);
            Date end = calendar.getTime();

            userClient.login(userName, pass, DateUtils.DATE_FORMAT.format(today), DateUtils.DATE_FORMAT.format(end), callback);
        } else {
            MessageToast.showError(getApplicationContext(), getString(R.string.no_internet_connection));
        }
    }

    private void startAvailability(User user) {
        // Without a non-null first accommodation and room list, nothing happens and no message is
        // shown.
        if (user != null && user.getAccommodations() != null && user.getAccommodations().size() != 0 && user.getAccommodations().get(0) != null &&
                user.getAccommodations().get(0).getRooms(true) != null) {
            SAppData appData = SAppData.getInstance();
            appData.setUser(user);

            // Credentials are remembered only when the next screen is actually opened.
            myCasaRenta.rememberCredentials(user.getName(), user.getPassword());

            Intent intent = new Intent(this, ActivityAvailability.class);

            // A notification id from this activity's launch intent is forwarded to
            // ActivityAvailability. It is then removed from the intent, so a later login on this
            // instance, such as one triggered by passUpdate, does not forward it again.
            Bundle extras = getIntent().getExtras();
            String key = context.getResources().getString(R.string.NOTIFICATION_ID);
            if (extras != null && extras.containsKey(key)) {
                final long notificationId = extras.getLong(key);
                getIntent().removeExtra(key);

                Bundle bundle = new Bundle();
                bundle.putLong(key, notificationId);

                intent.putExtras(bundle);
            }
            startActivity(intent);
        }
    }

    private void addListeners() {
        WifiReceiver wifiReceiver = WifiReceiver.getInstance();

        // Hides the banner when the connection comes back and shows it when the connection drops.
        wifiReceiverListener = new WifiReceiver.Listener() {
            @Override
            public boolean Online() {
                layoutSnackbar.setVisibility(View.GONE);

                return true;
            }

            @Override
            public boolean OffOnline() {

                layoutSnackbar.setVisibility(View.VISIBLE);

                return true;
            }
        };

        // Paired with removeListener in onDestroy.
        wifiReceiver.addListener(wifiReceiverListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is reset before finishing. finish() does not return early, so the checks below
        // still run in this call.
        if (myCasaRenta.finish) {
            myCasaRenta.finish = false;
            finish();
        }

        // Brings the banner back in line with the current connection state on each resume.
        if (WifiReceiver.isOnline(getApplicationContext())) {
            layoutSnackbar.setVisibility(View.GONE);
        } else {
            layoutSnackbar.setVisibility(View.VISIBLE);
        }

        // Consumed once, then re-runs the remembered credentials forcing a server fetch.
        if (myCasaRenta.passUpdate) {
            myCasaRenta.passUpdate = false;
            checkCredentials(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WifiReceiver.getInstance().removeListener(wifiReceiverListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }
}

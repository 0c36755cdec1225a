/*
 * Runs a password-reset flow in two panels: the first asks the server to send a reset code for a
 * user name, the second takes the code and a new password twice and asks the server to change it.
 * The code panel can also be reached by skipping the request. It opens on its own, with the code
 * field filled in, when SmsReceiver delivers a message that ParseSms reads as a confirmation code.
 * A successful change stores the new credentials in the application object, sets its passUpdate
 * flag and closes the screen. Wi-Fi and SMS listeners are attached on each resume and detached on
 * stop, and the Wi-Fi one toggles an offline banner.
 */
package hds.aplications.com.mycasarenta.view.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import hds.aplications.com.mycasarenta.MyCasaRenta;
import hds.aplications.com.mycasarenta.R;
import hds.aplications.com.mycasarenta.common.NotificationAdapter;
import hds.aplications.com.mycasarenta.common.ParseSms;
import hds.aplications.com.mycasarenta.common.receivers.SmsReceiver;
import hds.aplications.com.mycasarenta.models.Result;
import hds.aplications.com.mycasarenta.models.Sms;
import hds.aplications.com.mycasarenta.models.User;
import hds.aplications.com.mycasarenta.services.UserClient;
import hds.aplications.com.mycasarenta.view.LoadMask;

import java.net.SocketTimeoutException;

import lanvotra.common.com.MessageToast;
import lanvotra.common.com.receivers.WifiReceiver;
import lanvotra.common.com.services.Util.ProcessRetrofitError;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActivityForgotPassword extends AppCompatActivity {

    /**
     * Holds the application context, not the activity. The network callbacks use it to show toasts
     * and read strings.
     */
    private Context context;
    private MyCasaRenta myCasaRenta;
    private LoadMask loadingMask;
    private View layoutSnackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        context = getApplicationContext();
        loadingMask = new LoadMask(this);
        // Hides the soft keyboard whenever the window gains focus, including when the screen first
        // opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        bindActions();
    }

    private void bindActions() {
        Bundle bundle = getIntent().getExtras();
        // A caller may pass a user name in the "user" extra to prefill the field. Without it the
        // field starts empty.
        if (bundle != null && bundle.containsKey("user")) {
            String user = bundle.getString("user");
            ((EditText)findViewById(R.id.edit_text_user)).setText(user);
        }
        layoutSnackbar = findViewById(R.id.relative_layout_snackbar);
        findViewById(R.id.btn_request_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode();
            }
        });

        // Lets someone who already holds a code go straight to the second panel without a new
        // request.
        findViewById(R.id.btn_skip_request_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLayoutCode();
            }
        });

        findViewById(R.id.btn_change_pass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePass();
            }
        });
    }

    private void requestCode() {
        // Connectivity is checked before the field, so with no connection an empty user name still
        // gets the no-connection message rather than the missing-user hint.
        if (WifiReceiver.isOnline(getApplicationContext())) {
            EditText editTextUser = (EditText) findViewById(R.id.edit_text_user);
            String user = editTextUser.getText().toString();
            if (user.isEmpty()) {
                MessageToast.showError(getApplicationContext(), getString(R.string.info_alert_code));
            } else {
                UserClient userClient = new UserClient(getApplicationContext());
                loadingMask.show(getString(R.string.code_request));
                retrofit.Callback<Result> callback = new retrofit.Callback<Result>() {
                    @Override
                    public void success(Result result, Response response) {
                        // The mask is hidden in finally, so it closes even if switching panels
                        // throws.
                        try {
                            showLayoutCode();
                        } catch (Exception ex) {
                            MessageToast.showError(getApplicationContext(), ex.getLocalizedMessage());
                        } finally {
                            loadingMask.hide();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        loadingMask.hide();
                        Response response = error.getResponse();
                        // A status of -1 marks a failure with no HTTP response. Such a failure
                        // caused by a socket timeout shows the timeout message. Any other
                        // no-response failure falls to the default case and shows the
                        // no-connection message.
                        Integer status = response != null ? response.getStatus() : -1;
                        if(status == -1 && error.getCause() instanceof SocketTimeoutException)
                            MessageToast.showError(context, context.getString(R.string.timeout));
                        else {
                            // A bad request means the SMS could not be sent and unauthorized means
                            // the user does not exist. Any status not listed shows the no-connection
                            // message.
                            switch (status) {
                                case ProcessRetrofitError.HTTP_BAD_REQUEST:
                                    MessageToast.showError(context, context.getString(R.string.no_send_sms));
                                    break;
                                case ProcessRetrofitError.HTTP_UNAUTHORIZED:
                                    MessageToast.showError(context, context.getString(R.string.user_non_exist));
                                    break;
                                case ProcessRetrofitError.HTTP_CONFLICT:
                                    MessageToast.showError(context, context.getString(R.string.pass_is_required));
                                    break;
                                default:
                                    MessageToast.showError(context, context.getString(R.string.no_internet_connection));
                                    break;
                            }
                        }
                    }
                };
                userClient.requestPass(user, callback);
            }
        } else {
            MessageToast.showError(getApplicationContext(), getString(R.string.no_internet_connection));
        }
    }

    private void showLayoutCode() {
        findViewById(R.id.linear_layout_code_request).setVisibility(View.GONE);
        findViewById(R.id.linear_layout_code).setVisibility(View.VISIBLE);
    }

    private void changePass() {
        final String code = ((EditText)findViewById(R.id.edit_text_code)).getText().toString();
        final String pass1 = ((EditText)findViewById(R.id.edit_text_user_pass)).getText().toString();
        final String pass2 = ((EditText)findViewById(R.id.edit_text_user_pass_repeated)).getText().toString();
        // Checks run in a fixed order: any empty field, then a mismatch, then a length under 8,
        // then connectivity. For example, two matching 6-character passwords stop at the length
        // message and never reach the network.
        if (!code.isEmpty() && !pass1.isEmpty() && !pass2.isEmpty()) {
            if (!pass1.equals(pass2)) {
                MessageToast.showError(getApplicationContext(), getString(R.string.pass_no_mach));
            } else {
                if (pass1.length() < 8) {
                    MessageToast.showError(getApplicationContext(), getString(R.string.pass_no_len));
                } else {
                    if (WifiReceiver.isOnline(getApplicationContext())) {
                        UserClient userClient = new UserClient(getApplicationContext());
                        loadingMask.show(getString(R.string.change_pass));
                        // pass1 is final so the callback can pass it on. The name used for the
                        // stored credentials comes from the server's User reply, not from the user
                        // field on the first panel.
                        retrofit.Callback<User> callback = new retrofit.Callback<User>() {
                            @Override
                            public void success(User user, Response response) {
                                startLoging(user.getName(), pass1);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // Unlike requestCode, every failure here is mapped to a message by
                                // ProcessRetrofitError.
                                loadingMask.hide();
                                ProcessRetrofitError.showError(error, context);
                            }
                        };
                        userClient.changePass(code, pass1, callback);

                    } else {
                        MessageToast.showError(getApplicationContext(), getString(R.string.no_internet_connection));
                    }
                }
            }
        } else {
            MessageToast.showError(getApplicationContext(), getString(R.string.required_all_field));
        }
    }

    /**
     * Saves the name and new password through rememberCredentials and sets passUpdate on the
     * shared application object before finishing this screen.
     */
    private void startLoging(String user, String password) {
        MyCasaRenta myCasaRenta = MyCasaRenta.getApplication(context);
        myCasaRenta.rememberCredentials(user, password);
        myCasaRenta.passUpdate = true;
        finish();
    }

    /**
     * Shows the offline banner while connectivity is lost and hides it when connectivity returns.
     * onResume sets the same state directly, since no event may arrive while the screen is
     * visible.
     */
    private WifiReceiver.Listener wifiReceiverListener = new WifiReceiver.Listener() {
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

    private SmsReceiver.Listener listener = new SmsReceiver.Listener() {
        @Override
        public void received(Context context, Sms sms) {
            // Only messages that ParseSms classifies as a confirmation code are taken as a reset
            // code.
            if (ParseSms.parse(sms.getMsg()) == NotificationAdapter.TYPE_CONFIRMATION_CODE) {
                // The parsed code replaces anything already typed in the code field. The code
                // panel is shown even if the user never requested a code or skipped to it.
                String code = ParseSms.getCode(sms.getMsg());
                ((EditText) findViewById(R.id.edit_text_code)).setText(code);
                showLayoutCode();
            }
        }

        @Override
        public void processing(Context context, Sms sms) {

        }

        @Override
        public void sent(Context context, Sms sms) {

        }

        @Override
        public void delivered(Context context, Sms sms) {

        }
    };

    /**
     * Called from onResume and undone by removeListeners in onStop, so the listeners only act
     * between resume and stop. Both methods use the same field instances, so each removal matches
     * its registration.
     */
    private void addListeners() {
        WifiReceiver wifiReceiver = WifiReceiver.getInstance();
        wifiReceiver.addListener(wifiReceiverListener);
        SmsReceiver smsReceiver = SmsReceiver.getInstance();
        smsReceiver.addListener(listener);
    }

    protected void removeListeners() {
        WifiReceiver wifiReceiver = WifiReceiver.getInstance();
        wifiReceiver.removeListener(wifiReceiverListener);
        SmsReceiver smsReceiver = SmsReceiver.getInstance();
        smsReceiver.removeListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the finish flag on the application object is set, it is cleared and this screen
        // closes on return to it. The rest of onResume, including addListeners, still runs during
        // that resume.
        if (MyCasaRenta.getApplication(getApplicationContext()).finish) {
            MyCasaRenta.getApplication(getApplicationContext()).finish = false;
            finish();
        }
        if (WifiReceiver.isOnline(getApplicationContext())) {
            layoutSnackbar.setVisibility(View.GONE);
        } else {
            layoutSnackbar.setVisibility(View.VISIBLE);
        }
        addListeners();
    }

    @Override
    protected void onStop() {
        super.onStop();
        removeListeners();
    }
}

/*
 * Sign-in screen: it checks that both fields are filled, sends the credentials to the "token"
 * endpoint through RestClient and, if the response has success set, passes the returned account
 * fields to User.login, sets RESULT_OK and finishes. Registration runs as a child activity, and
 * its result reaches the same loginUser path. The forgotten-password screen is simply started. On
 * opening, it may show one of two notice dialogs: token expired when the intent carries the
 * "expired" extra, or otherwise an active-order warning. While started, it is registered on the
 * event bus so that a sticky LoginExpiredEvent is consumed here.
 */
package sk.dorravio.vbtaxi.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.data.ActiveOrders;
import sk.dorravio.vbtaxi.data.User;
import sk.dorravio.vbtaxi.events.LoginExpiredEvent;
import sk.dorravio.vbtaxi.utils.Encryption;
import sk.dorravio.vbtaxi.utils.RestClient;
import sk.dorravio.vbtaxi.utils.Utils;

public class LoginActivity extends AppCompatActivity {

    /**
     * Request code that lets onActivityResult recognise the registration result; it is the only
     * request this activity starts for a result.
     */
    private static final int REGISTRATION_ACTIVITY_CODE = 1;

    private Button mLoginButton;
    private Button mForgottenPasswordButton;
    private Button mRegisterButton;
    private TextInputEditText mLoginEmailField;
    private TextInputEditText mLoginPasswordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().setTitle(getResources().getString(R.string.login_app_bar_title));
        mLoginButton = findViewById(R.id.login_button_login);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginPressed();
            }
        });
        mForgottenPasswordButton = findViewById(R.id.login_button_forgotten_password);
        mForgottenPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgottenPasswordPressed();
            }
        });
        mRegisterButton = findViewById(R.id.login_button_register);
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerPressed();
            }
        });
        mLoginEmailField = findViewById(R.id.login_input_email_or_username);
        mLoginPasswordField = findViewById(R.id.login_input_password);
        // The keyboard's Done action or a hardware Enter key submits the form just like the login
        // button. Returning false leaves the event to the default editor handling.
        mLoginPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                    loginPressed();
                }
                return false;
            }
        });


        // Extras are absent when the activity is launched without any, hence the null check before
        // reading "expired"; a missing key reads as false.
        Bundle bundle = getIntent().getExtras();
        boolean loginExpired = false;
        if(bundle != null && bundle.getBoolean("expired")){
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            builder.setView(inflater.inflate(R.layout.dialog_default, null));
            final AlertDialog dialog = builder.create();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The message view and button are looked up only after show(), once the dialog has
            // built its content from the inflated layout.
            dialog.show();
            TextView textView = dialog.findViewById(R.id.message);
            textView.setText(getResources().getString(R.string.login_dialog_token_expired));
            Button button = dialog.findViewById(R.id.positive_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            // The flag ensures at most one dialog appears: the expiry notice takes priority over
            // the active-order warning.
            loginExpired = true;
        }
        if(!loginExpired){
            // The active-order warning appears only when orders exist and ActiveOrders does not
            // itself mark the login as expired.
            if(ActiveOrders.exist() && !ActiveOrders.loginExpired){
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = getLayoutInflater();
                builder.setView(inflater.inflate(R.layout.dialog_default, null));
                final AlertDialog dialog = builder.create();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
                TextView textView = dialog.findViewById(R.id.message);
                textView.setText(getResources().getString(R.string.login_dialog_order_active_warning));
                Button button = dialog.findViewById(R.id.positive_button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop(){
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Removing the sticky event consumes it, so screens that register later will not react to the
     * same expiry again. Because the subscription is sticky, an event posted before onStart is
     * still delivered once registration happens.
     */
    @Subscribe(sticky = true)
    public void onEvent(LoginExpiredEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
    }



    /**
     * Both fields are validated before any network work. Each empty field gets its own error, so
     * with both empty the user sees two messages and no request is sent.
     */
    private void loginPressed(){
        String username_or_email = mLoginEmailField.getText().toString();
        boolean cancel = false;
        if(username_or_email.isEmpty()){
            mLoginEmailField.setError(getResources().getString(R.string.login_error_email_required));
            cancel = true;
        }
        String password = mLoginPasswordField.getText().toString();
        if(password.isEmpty()){
            mLoginPasswordField.setError(getResources().getString(R.string.login_error_password_required));
            cancel = true;
        }
        if(!cancel){
            // Clears errors left over from an earlier failed attempt.
            mLoginEmailField.setError(null);
            mLoginPasswordField.setError(null);
            // The loading indicator is switched on with this activity and off with null in both
            // callbacks, so every request has to end in one of them.
            Utils.toggleLoading(this);
            // The password goes through Encryption.encryptRSA before the request is built; only
            // the result is placed in the request pairs.
            final String encrypted_password = Encryption.encryptRSA(password);
            RestClient.instance.apiCall(Request.Method.GET, "token", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // processResult sees every response first, including unsuccessful ones; only a
                    // response with success true leads to a login.
                    RestClient.processResult(LoginActivity.this, response);
                    Utils.toggleLoading(null);
                    if(response.optBoolean("success")){
                        // optString turns missing keys into empty strings rather than null, so
                        // this path always gives loginUser six non-null values.
                        loginUser(
                                response.optString("user_id"),
                                response.optString("token"),
                                response.optString("email"),
                                response.optString("name"),
                                response.optString("credit"),
                                response.optString("distance")
                        );
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network failure the user stays on the form with its contents intact and
                    // can retry.
                    Utils.toggleLoading(null);
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.common_toast_connection_error), Toast.LENGTH_LONG).show();
                }
            },
                new Pair<String, String>("username_or_email", username_or_email),
                new Pair<String, String>("password", encrypted_password)
            );
        }
    }

    /**
     * Shared end point for sign-in and registration: it stores the account through User.login,
     * reports RESULT_OK to whoever started this screen and closes it.
     */
    private void loginUser(String user_id, String token, String email, String name, String credit, String distance){
        User.login(user_id, token, email, name, credit, distance, true);
        setResult(RESULT_OK);
        finish();
    }

    private void forgottenPasswordPressed(){
        startActivity(new Intent(LoginActivity.this, ForgottenPasswordActivity.class));
    }

    /**
     * Started for a result so that a successful registration can log the user in without
     * submitting this form.
     */
    private void registerPressed(){
        Intent registrationIntent = new Intent(this, RegistrationActivity.class);
        startActivityForResult(registrationIntent, REGISTRATION_ACTIVITY_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only a RESULT_OK from registration that carries data is used. All six extras must be
        // present; otherwise nothing happens and the login form stays open.
        if(requestCode == REGISTRATION_ACTIVITY_CODE && resultCode == RESULT_OK && data != null){
            String user_id = data.getStringExtra("user_id");
            String token = data.getStringExtra("token");
            String email = data.getStringExtra("email");
            String name = data.getStringExtra("name");
            String credit = data.getStringExtra("credit");
            String distance = data.getStringExtra("distance");
            if(user_id != null && token != null && email != null && name != null && credit != null && distance != null){
                loginUser(user_id, token, email, name, credit, distance);
            }
        }
    }

}

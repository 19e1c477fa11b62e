/*
 * Collects name, email, phone and password and checks only that none is empty. It then sends a PUT
 * to user_data with the password RSA-encrypted. On a successful answer it returns the user fields
 * from the response in a RESULT_OK intent and finishes. On a refused or failed call the screen
 * stays open with the typed values kept, so the user can correct and retry.
 */
package sk.dorravio.vbtaxi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONObject;

import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.utils.Encryption;
import sk.dorravio.vbtaxi.utils.RestClient;
import sk.dorravio.vbtaxi.utils.Utils;

/**
 * Registers a new account and hands the new credentials back to LoginActivity, which logs in.
 */
public class RegistrationActivity extends AppCompatActivity {

    /**
     * Looked up once in onCreate; registerPressed reads them on each press.
     */
    private TextInputEditText mNameField;
    private TextInputEditText mEmailField;
    private TextInputEditText mPhoneField;
    private TextInputEditText mPasswordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        getSupportActionBar().setTitle(getResources().getString(R.string.registration_app_bar_title));
        mNameField = findViewById(R.id.registration_input_name);
        mEmailField = findViewById(R.id.registration_input_email);
        mPhoneField = findViewById(R.id.registration_input_phone);
        mPasswordField = findViewById(R.id.registration_input_password);
        Button registerButton = findViewById(R.id.registration_button_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerPressed();
            }
        });
    }

    /**
     * Like the login form, every field is validated before giving up.
     */
    private void registerPressed(){
        String name = mNameField.getText().toString();
        String email = mEmailField.getText().toString();
        String phone = mPhoneField.getText().toString();
        String password = mPasswordField.getText().toString();
        // Only emptiness is checked here; the format of the email and phone is not validated
        // before sending.
        boolean cancel = false;
        if(name.isEmpty()){
            mNameField.setError(getResources().getString(R.string.common_error_field_required));
            cancel = true;
        }
        if(email.isEmpty()){
            mEmailField.setError(getResources().getString(R.string.registration_error_email_required));
            cancel = true;
        }
        if(phone.isEmpty()){
            mPhoneField.setError(getResources().getString(R.string.common_error_field_required));
            cancel = true;
        }
        if(password.isEmpty()){
            mPasswordField.setError(getResources().getString(R.string.login_error_password_required));
            cancel = true;
        }
        if(!cancel){
            Utils.toggleLoading(this);
            RestClient.instance.apiCall(Request.Method.PUT, "user_data", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Runs before the success check, so a dialog or toast the server sends with a
                    // refusal is shown, and the screen then stays open because no result is set.
                    RestClient.processResult(RegistrationActivity.this, response);
                    Utils.toggleLoading(null);
                    if(response.optBoolean("success")){
                        // Every value is read with optString, so numeric credit and distance
                        // arrive as strings and missing keys become empty strings in the intent.
                        Intent data = new Intent();
                        data.putExtra("user_id", response.optString("user_id"));
                        data.putExtra("token", response.optString("token"));
                        data.putExtra("email", response.optString("email"));
                        data.putExtra("name", response.optString("name"));
                        data.putExtra("credit", response.optString("credit"));
                        data.putExtra("distance", response.optString("distance"));
                        // The result is set before finish so the calling activity receives it in
                        // onActivityResult.
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // No result is set, so the caller sees the screen closed only when the user
                    // leaves it.
                    Utils.toggleLoading(null);
                    Toast.makeText(RegistrationActivity.this, getResources().getString(R.string.common_toast_connection_error), Toast.LENGTH_LONG).show();
                }
            },
                new Pair<String, String>("name", name),
                new Pair<String, String>("email", email),
                new Pair<String, String>("phone", phone),
                new Pair<String, String>("password", Encryption.encryptRSA(password))
            );
        }
    }

}

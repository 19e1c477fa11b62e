/*
 * Sends a password-reset request for the entered email or username and reports the outcome.
 * Pressing the reset button with a non-empty field sends a PUT to "forgotten_password" with the
 * text as the "username" parameter. A successful response opens a dialog saying the reset email
 * was sent; any other response gives an unknown-user toast, and a network failure gives a
 * connection-error toast. An empty field gets an inline error and no request.
 */
package sk.dorravio.vbtaxi.activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.utils.RestClient;
import sk.dorravio.vbtaxi.utils.Utils;

public class ForgottenPasswordActivity extends AppCompatActivity {
	/**
	 * Holds this activity for the anonymous listeners below, where "this" would be the listener.
	 */
	private Activity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgotten_password);

		getSupportActionBar().setTitle(getResources().getString(R.string.forgotten_app_bar_title));

		mActivity = this;

		final EditText emailOrUsername = findViewById(R.id.forgotten_input_email_or_username);

		Button buttonReset = findViewById(R.id.forgotten_button_reset);
		buttonReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an empty field is refused; whitespace-only text such as " " is sent as is.
				if (!emailOrUsername.getText().toString().isEmpty()) {
					Utils.toggleLoading(mActivity);
					// The field's text goes as "username" whether the user typed an email or a
					// username.
					RestClient.instance.apiCall(Request.Method.PUT, "forgotten_password",
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject result) {
									// Runs for every response before the success flag is checked.
									RestClient.processResult(ForgottenPasswordActivity.this, result);

									Utils.toggleLoading(null);

									// Only a true "success" flag opens the confirmation dialog;
									// the field is not cleared and the screen stays open.
									if (result.optBoolean("success")) {
										AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

										LayoutInflater inflater = getLayoutInflater();
										builder.setView(inflater.inflate(R.layout.dialog_default, null));

										final AlertDialog dialog = builder.create();

										dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

										dialog.show();

										((TextView) dialog.findViewById(R.id.message)).setText(
												getResources().getString(R.string.forgotten_dialog_reset_email_sent));

										final Button button_positive = dialog.findViewById(R.id.positive_button);
										button_positive.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												dialog.dismiss();
											}
										});
									} else {
										// Every unsuccessful response is reported as an unknown
										// email or username, whatever the server's reason.
										Toast.makeText(mActivity,
													   getResources().getString(R.string.forgotten_toast_unknown_email_or_username),
													   Toast.LENGTH_LONG).show();
									}
								}
							},
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									// The loading state is cleared on a network failure too, so
									// the button can be pressed again.
									Utils.toggleLoading(null);

									Toast.makeText(mActivity,
												   getResources().getString(R.string.common_toast_connection_error),
												   Toast.LENGTH_LONG).show();
								}
							},
							new Pair<>("username", emailOrUsername.getText().toString()));
				} else {
					emailOrUsername.setError(getResources().getString(R.string.common_error_field_required));
				}
			}
		});
	}
}

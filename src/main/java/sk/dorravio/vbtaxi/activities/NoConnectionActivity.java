/*
 * Blocking screen shown when there is no connection. Back is disabled, so the only way out is the
 * button: it sends a request to the "connection" endpoint and finishes on any response, while a
 * network error keeps the screen open and shows a short toast.
 */
package sk.dorravio.vbtaxi.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.utils.RestClient;
import sk.dorravio.vbtaxi.utils.Utils;

public class NoConnectionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connection);
        getSupportActionBar().setTitle(getResources().getString(R.string.no_connection_app_bar_title));
        Button continueButton = findViewById(R.id.button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkConnection();
            }
        });
    }

    /**
     * The empty override stops Back from closing this screen, so it can only end through a check
     * that reaches the server.
     */
    @Override
    public void onBackPressed(){

    }

    public void checkConnection(){
        final Context context = this;
        // The loading overlay is switched off first in both callbacks.
        Utils.toggleLoading(this);
        RestClient.instance.apiCall(Request.Method.GET, "connection", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Utils.toggleLoading(null);
                // Any response counts here, whatever its success flag; reaching the server is
                // enough.
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.toggleLoading(null);
                Toast.makeText(context, getResources().getString(R.string.common_toast_connection_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

}

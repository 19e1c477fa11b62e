/*
 * Price-list screen. On creation it calls the "pricelist" endpoint, turns each entry into a name
 * and price pair and, if any were parsed, shows them in a ListView through an inline BaseAdapter.
 * The loading overlay is switched on before the request and off in both callbacks. A separate
 * button opens the full price list in a browser, whether or not the request succeeded.
 */
package sk.dorravio.vbtaxi.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.data.Settings;
import sk.dorravio.vbtaxi.utils.RestClient;
import sk.dorravio.vbtaxi.utils.Utils;

public class PricelistActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pricelist);
        getSupportActionBar().setTitle(getResources().getString(R.string.pricelist_app_bar_title));
        Utils.toggleLoading(this);
        RestClient.instance.apiCall(Request.Method.GET, "pricelist", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                RestClient.processResult(PricelistActivity.this, response);
                Utils.toggleLoading(null);
                // The list is built fresh for each response and captured by the adapter below;
                // nothing changes it after the adapter is set.
                final ArrayList<Pair<String, String>> dataSource = new ArrayList<>();
                if(response.optBoolean("success")){
                    JSONArray pricelist = response.optJSONArray("pricelist");
                    // Each entry is expected to be a two-element array. For example, ["item",
                    // "2.50"] becomes a Pair with first "item" and second "2.50". An entry whose
                    // elements cannot be read as strings throws JSONException and is skipped.
                    if(pricelist != null && pricelist.length() > 0){
                        for(int i = 0; i < pricelist.length(); i++){
                            JSONArray pricelistItem = pricelist.optJSONArray(i);
                            try {
                                String name = pricelistItem.getString(0);
                                String price = pricelistItem.getString(1);
                                Pair<String, String> item = new Pair<>(name, price);
                                dataSource.add(item);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // When nothing was parsed, no adapter is set and the list stays empty; only a
                // network failure produces a toast.
                if(!dataSource.isEmpty()){
                    ListView listView = findViewById(R.id.list_pricelist);
                    listView.setAdapter(new BaseAdapter() {
                        @Override
                        public int getCount() {
                            return dataSource.size();
                        }

                        @Override
                        public Object getItem(int position) {
                            return dataSource.get(position);
                        }

                        @Override
                        public long getItemId(int position) {
                            // Positions double as ids because the list never changes once set.
                            return position;
                        }

                        @Override
                        public View getView(final int position, View view, ViewGroup parent) {
                            // Recycled row views are reused with only their texts replaced; a new
                            // row is inflated only when none is supplied.
                            if(view == null){
                                view = LayoutInflater.from(PricelistActivity.this).inflate(R.layout.list_item_price, parent, false);
                            }
                            Pair<String, String> pair = (Pair<String, String>) getItem(position);
                            TextView item = view.findViewById(R.id.pricelist_item);
                            item.setText(pair.first);
                            TextView price = view.findViewById(R.id.pricelist_price);
                            price.setText(pair.second);
                            return view;
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.toggleLoading(null);
                Toast.makeText(PricelistActivity.this, getResources().getString(R.string.common_toast_connection_error), Toast.LENGTH_LONG).show();
            }
        });
        Button fullPricelistButton = findViewById(R.id.pricelist_button_full);
        fullPricelistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL is built at click time from Settings.baseUrl and Settings.langCode, so
                // it uses their current values; whatever app handles ACTION_VIEW opens it.
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(Settings.baseUrl + "/cennik?lang=" + Settings.langCode));
                startActivity(browser);
            }
        });
    }

}
